/*
 * Builds a Swing panel for choosing how a task is scheduled: run it manually, run it every N
 * seconds, minutes, hours or days, or run it at a set time of day. Further options cover a
 * validity period, skipping missed runs, and limiting runs to some weekdays or one day of the
 * month. The constructor reads the task's existing IntervalSchedule and TimeSchedule to fill in
 * starting values. One shared listener then re-runs checkFormularFields on every relevant click to
 * enable or disable dependent controls. Callers should run validate before reading the getters,
 * which turn the widget state back into seconds, dates, a weekday bitmask and a day-of-month
 * number.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.UIUtil;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractRestrictedTimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.util.ui.JPanelUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.UIManager;

/**
 * Holds no schedule objects of its own; the widgets are the only state, and the getters derive
 * every result from them when called.
 */
public class ScheduleConfigurationPanel {

	private JRadioButton intervalButton;
	private JRadioButton timeButton;
	private JRadioButton taskManualExecutionButton;
	private JCheckBox intervalLimitationButton;
	private JCheckBox scheduleValidFromButton;
	private JCheckBox scheduleValidUntilButton;
	private JTextField taskIntervalTextField;
	private JLabel taskIntervalBetween1Label;
	private JLabel taskIntervalBetween2Label;
	private JLabel taskIntervalBetween3Label;
	private JLabel dayOfMonthLabel;
	private JComboBox<String> intervalFactorComboBox;
	private JComboBox<String> timeFrameDayOfMonthComboBox;
	private JCheckBox mondayButton;
	private JCheckBox tuesdayButton;
	private JCheckBox wednesdayButton;
	private JCheckBox thursdayButton;
	private JCheckBox fridayButton;
	private JCheckBox saturdayButton;
	private JCheckBox sundayButton;
	private JCheckBox skipIfMissedButton;
	private JCheckBox executionTimeFrameButton;
	private JRadioButton timeFrameWeekdaysButton;
	private JRadioButton timeFrameDayOfMonthButton;
	private JSpinner taskTimeSpinner;
	private JSpinner taskIntervalBetweenStartSpinner;
	private JSpinner taskIntervalBetweenEndSpinner;
	private JSpinner scheduleValidFromSpinner;
	private JSpinner scheduleValidUntilSpinner;
	private JPanel mainPanel;

	/**
	 * Used only as the owner window for the error dialogs that validate shows.
	 */
	private JFrame parent;
	private ApplicationContext<?> applicationContext;
	/**
	 * Read during construction to pre-fill the widgets; nothing in this panel writes back to it.
	 */
	private Task task;

	/**
	 * The order matters: initUI creates every component, addActionListeners then dereferences
	 * those fields, and checkFormularFields sets the first enabled state so the panel is
	 * consistent before any click happens.
	 */
	public ScheduleConfigurationPanel(JFrame parent, ApplicationContext<?> applicationContext, Task task) {
		this.parent = parent;
		this.applicationContext = applicationContext;
		this.task = task;
		initUI();
		addActionListeners();
		checkFormularFields();
	}

	/**
	 * Returns false after showing one error dialog for the first problem found, and true when the
	 * interval text and validity dates are acceptable. Call it before getIntervalInSeconds, which
	 * does no checking of its own.
	 */
	public boolean validate() {
		// validate interval
		if (isIntervalScheduleSelected()) {
			try {
				// Non-numeric or empty text makes Integer.valueOf throw NumberFormatException,
				// which lands in the catch below as a format error.
				int intervalInSeconds = Integer.valueOf(taskIntervalTextField.getText());
				if (intervalInSeconds < 1) {
					JExtendedDialog errorMessage = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.intervalMustBeLargerThanZero"), JOptionPane.ERROR_MESSAGE);
					errorMessage.showDialog(parent);
					taskIntervalTextField.requestFocus();
					return false;
				}
				// converting the interval in factor (e.g. 10 minutes * 60 = 600 seconds)
				intervalInSeconds = intervalInSeconds * getIntervalFactor();
				// With a time frame ticked, the interval may be at most 86340 seconds (23 h 59
				// min). For example, 2 days gives 2 * 86400 = 172800, which is rejected here,
				// while 23 hours gives 82800, which passes.
				if (executionTimeFrameButton.isSelected() && intervalInSeconds > 60 * 60 * 24 - 60) {
					JExtendedDialog errorMessage = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.intervalNotPossibleWithTimeFrame"), JOptionPane.ERROR_MESSAGE);
					errorMessage.showDialog(parent);
					return false;
				}
			} catch (Exception e) {
				JExtendedDialog errorMessage = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.wrongIntervalFormat"), JOptionPane.ERROR_MESSAGE);
				errorMessage.showDialog(parent);
				taskIntervalTextField.requestFocus();
				return false;
			}
		}
		// check if validFrom is before validUntil
		if (scheduleValidFromButton.isEnabled() && scheduleValidFromButton.isSelected() && scheduleValidUntilButton.isEnabled() && scheduleValidUntilButton.isSelected()) {
			Date validFrom = getScheduleValidFrom();
			Date validUntil = getScheduleValidUntil();
			if (validFrom.after(validUntil) || validFrom.equals(validUntil)) {
				JExtendedDialog errorMessage = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.fromMustBeBeforeUntil"), JOptionPane.ERROR_MESSAGE);
				errorMessage.showDialog(parent);
				return false;
			}
		}
		return true;
	}

	public boolean isIntervalScheduleSelected() {
		return intervalButton.isSelected();
	}

	public boolean isTimeScheduleSelected() {
		return timeButton.isSelected();
	}

	public boolean isSkipIfMissedSelected() {
		return skipIfMissedButton.isSelected();
	}

	/**
	 * Returns null unless the checkbox is ticked; whether the checkbox is enabled is not
	 * considered. commitEdit pushes any typed text into the model first. A ParseException is
	 * ignored, so the last valid value in the model is returned instead.
	 */
	public Date getScheduleValidFrom() {
		if (scheduleValidFromButton.isSelected()) {
			try {
				scheduleValidFromSpinner.commitEdit();
			} catch (ParseException e) {
			}
			return (Date) scheduleValidFromSpinner.getValue();
		}
		return null;
	}

	public Date getScheduleValidUntil() {
		if (scheduleValidUntilButton.isSelected()) {
			try {
				scheduleValidUntilSpinner.commitEdit();
			} catch (ParseException e) {
			}
			return (Date) scheduleValidUntilSpinner.getValue();
		}
		return null;
	}

	/**
	 * Yields a value only when interval execution is chosen and the limitation checkbox is ticked;
	 * otherwise it returns null even if the spinner holds a time. The spinner shows only HH:mm,
	 * but the Date it returns also carries a calendar date.
	 */
	public Date getIntervalLimitationStart() {
		if (intervalButton.isSelected() && intervalLimitationButton.isSelected()) {
			try {
				taskIntervalBetweenStartSpinner.commitEdit();
			} catch (ParseException e) {
			}
			return (Date) taskIntervalBetweenStartSpinner.getValue();
		}
		return null;
	}

	public Date getIntervalLimitationEnd() {
		if (intervalButton.isSelected() && intervalLimitationButton.isSelected()) {
			try {
				taskIntervalBetweenEndSpinner.commitEdit();
			} catch (ParseException e) {
			}
			return (Date) taskIntervalBetweenEndSpinner.getValue();
		}
		return null;
	}

	/**
	 * Has no validation, so non-numeric text throws NumberFormatException. For example, "3" with
	 * hours selected gives 3 * 3600 = 10800.
	 */
	public int getIntervalInSeconds() {
		return Integer.valueOf(taskIntervalTextField.getText()) * getIntervalFactor();
	}

	/**
	 * Returns the spinner value whether or not the time radio button is selected; callers decide
	 * if it applies.
	 */
	public Date getSpecifiedTime() {
		try {
			taskTimeSpinner.commitEdit();
		} catch (ParseException e) {
		}
		return (Date) taskTimeSpinner.getValue();
	}

	/**
	 * Maps combo index to day number by adding 1, so the 31 numbered entries become 1..31 and the
	 * trailing "last" entry at index 31 becomes 32. Returns 0 when no day-of-month frame is
	 * active.
	 */
	public int getDayOfMonth() {
		if (executionTimeFrameButton.isSelected() && timeFrameDayOfMonthButton.isSelected()) {
			return timeFrameDayOfMonthComboBox.getSelectedIndex() + 1;
		}
		return 0;
	}

	/**
	 * Encodes the ticked days as a bitmask: Monday 1, Tuesday 2, Wednesday 4, Thursday 8, Friday
	 * 16, Saturday 32, Sunday 64. For example, Monday to Friday gives 31. With the time frame off
	 * it returns 127, meaning all seven days. With the frame on and no day ticked, the result is
	 * 0.
	 */
	public int getWeekdays() {
		if (executionTimeFrameButton.isSelected()) {
			int weekdays = 0;

			if (mondayButton.isSelected()) {
				weekdays += 1;
			}
			if (tuesdayButton.isSelected()) {
				weekdays += 2;
			}
			if (wednesdayButton.isSelected()) {
				weekdays += 4;
			}
			if (thursdayButton.isSelected()) {
				weekdays += 8;
			}
			if (fridayButton.isSelected()) {
				weekdays += 16;
			}
			if (saturdayButton.isSelected()) {
				weekdays += 32;
			}
			if (sundayButton.isSelected()) {
				weekdays += 64;
			}
			return weekdays;
		}
		return 127;
	}

	/**
	 * The index order must match the unit entries added in addTaskIntervalInput: seconds, minutes,
	 * hours, days. Any other index, including -1 for no selection, counts as seconds.
	 */
	public int getIntervalFactor() {
		switch (intervalFactorComboBox.getSelectedIndex()) {
		case 1:
			return 60;
		case 2:
			return 60 * 60;
		case 3:
			return 60 * 60 * 24;
		default:
			return 1;
		}
	}

	public Component getComponent() {
		return mainPanel;
	}

	/**
	 * Rows appear top to bottom in call order. addExecuteManuallyCheckbox must run before
	 * addScheduleValidityPeriodOptions, which reads taskManualExecutionButton. The single
	 * ButtonGroup makes the manual, interval and time radio buttons mutually exclusive.
	 */
	private void initUI() {
		mainPanel = new JPanel(new VerticalFlowLayout());
		mainPanel.setOpaque(false);
		ButtonGroup buttonGroup = new ButtonGroup();

		addExecuteManuallyCheckbox(buttonGroup);
		addEmptyPanel();
		addTaskIntervalInput(buttonGroup);
		addEmptyPanel();
		addSpecifyTimeInput(buttonGroup);
		addEmptyPanel();
		mainPanel.add(new JSeparator());
		addEmptyPanel();
		addScheduleValidityPeriodOptions();
		addTaskSkipIfMissedOption();
		addTimeFrameOptions();
	}

	/**
	 * One listener serves every control whose state checkFormularFields reads. A radio button that
	 * loses its selection fires no event, but the newly selected one does, so one refresh per
	 * click covers both.
	 */
	private void addActionListeners() {
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkFormularFields();
			}
		};
		intervalButton.addActionListener(actionListener);
		intervalLimitationButton.addActionListener(actionListener);
		timeButton.addActionListener(actionListener);
		taskManualExecutionButton.addActionListener(actionListener);
		scheduleValidFromButton.addActionListener(actionListener);
		scheduleValidUntilButton.addActionListener(actionListener);
		executionTimeFrameButton.addActionListener(actionListener);
		timeFrameWeekdaysButton.addActionListener(actionListener);
		timeFrameDayOfMonthButton.addActionListener(actionListener);
	}

	/**
	 * Recomputes the enabled state of all dependent widgets from the current selections; it
	 * changes no selection or value. The day checkboxes are enabled only when the time frame is
	 * ticked, manual mode is off and the weekdays radio button is chosen.
	 */
	private void checkFormularFields() {
		if (intervalButton.isSelected()) {
			taskIntervalTextField.setEnabled(true);
			intervalFactorComboBox.setEnabled(true);
			taskIntervalBetween1Label.setEnabled(true);
			taskIntervalBetween2Label.setEnabled(true);
			taskIntervalBetween3Label.setEnabled(true);
			intervalLimitationButton.setEnabled(true);
			taskIntervalBetweenStartSpinner.setEnabled(intervalLimitationButton.isSelected());
			taskIntervalBetweenEndSpinner.setEnabled(intervalLimitationButton.isSelected());
		} else {
			taskIntervalTextField.setEnabled(false);
			intervalFactorComboBox.setEnabled(false);
			intervalLimitationButton.setEnabled(false);
			taskIntervalBetween1Label.setEnabled(false);
			taskIntervalBetween2Label.setEnabled(false);
			taskIntervalBetween3Label.setEnabled(false);
			taskIntervalBetweenStartSpinner.setEnabled(false);
			taskIntervalBetweenEndSpinner.setEnabled(false);
		}
		if (timeButton.isSelected()) {
			taskTimeSpinner.setEnabled(true);
		} else {
			taskTimeSpinner.setEnabled(false);
		}

		boolean isTimeFrameEnabled = false;
		// Manual execution has no timing, so the time-frame and skip-if-missed options are
		// disabled in that mode. Their ticked state stays as it was.
		if (taskManualExecutionButton.isSelected()) {
			executionTimeFrameButton.setEnabled(false);
			skipIfMissedButton.setEnabled(false);
		} else {
			executionTimeFrameButton.setEnabled(true);
			skipIfMissedButton.setEnabled(true);
		}

		if (executionTimeFrameButton.isSelected() && !taskManualExecutionButton.isSelected()) {
			timeFrameWeekdaysButton.setEnabled(true);
			timeFrameDayOfMonthButton.setEnabled(true);
			dayOfMonthLabel.setEnabled(true);
			if (timeFrameWeekdaysButton.isSelected()) {
				isTimeFrameEnabled = true;
				timeFrameDayOfMonthComboBox.setEnabled(false);
			} else if (executionTimeFrameButton.isSelected()) {
				timeFrameDayOfMonthComboBox.setEnabled(true);
			}
		} else {
			timeFrameWeekdaysButton.setEnabled(false);
			timeFrameDayOfMonthButton.setEnabled(false);
			timeFrameDayOfMonthComboBox.setEnabled(false);
			dayOfMonthLabel.setEnabled(false);
		}
		if (isTimeFrameEnabled) {
			mondayButton.setEnabled(true);
			tuesdayButton.setEnabled(true);
			wednesdayButton.setEnabled(true);
			thursdayButton.setEnabled(true);
			fridayButton.setEnabled(true);
			saturdayButton.setEnabled(true);
			sundayButton.setEnabled(true);
		} else {
			mondayButton.setEnabled(false);
			tuesdayButton.setEnabled(false);
			wednesdayButton.setEnabled(false);
			thursdayButton.setEnabled(false);
			fridayButton.setEnabled(false);
			saturdayButton.setEnabled(false);
			sundayButton.setEnabled(false);
		}

		// Each validity spinner needs its checkbox to be both enabled and ticked. So switching to
		// manual mode greys out the spinners without clearing the checkboxes.
		scheduleValidFromButton.setEnabled(!taskManualExecutionButton.isSelected());
		scheduleValidUntilButton.setEnabled(!taskManualExecutionButton.isSelected());
		scheduleValidFromSpinner.setEnabled(scheduleValidFromButton.isEnabled() && scheduleValidFromButton.isSelected());
		scheduleValidUntilSpinner.setEnabled(scheduleValidUntilButton.isEnabled() && scheduleValidUntilButton.isSelected());
	}

	private String getLocalizedString(String key) {
		return applicationContext.getLocalizationProvider().getLocalizedString(key);

	}

	/**
	 * Matches the exact runtime class with ==, so a subclass of the requested type is not found.
	 * Returns the first match in the task's schedule list, or null if none matches.
	 */
	private AbstractSchedule getScheduleForType(Class<? extends AbstractSchedule> scheduleType) {
		for (AbstractSchedule schedule : task.getSchedules()) {
			if (schedule.getClass() == scheduleType) {
				return schedule;
			}
		}
		return null;
	}

	/**
	 * A label holding a single space adds a blank row about one text line high between sections.
	 */
	private void addEmptyPanel() {
		JLabel emptyPanel = new JLabel(" ");
		emptyPanel.setOpaque(false);
		mainPanel.add(emptyPanel);
	}

	private void addExecuteManuallyCheckbox(ButtonGroup buttonGroup) {
		JPanel executeManuallyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		executeManuallyPanel.setOpaque(false);
		taskManualExecutionButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.executeManually"));
		taskManualExecutionButton.setOpaque(false);
		buttonGroup.add(taskManualExecutionButton);
		// Manual execution is pre-selected only when the task has neither an IntervalSchedule nor
		// a TimeSchedule.
		TimeSchedule timeSchedule = (TimeSchedule) getScheduleForType(TimeSchedule.class);
		IntervalSchedule intervalSchedule = (IntervalSchedule) getScheduleForType(IntervalSchedule.class);
		if (timeSchedule == null && intervalSchedule == null) {
			taskManualExecutionButton.setSelected(true);
		}
		executeManuallyPanel.add(taskManualExecutionButton);
		mainPanel.add(executeManuallyPanel);
	}

	/**
	 * Starts from defaults of 300 seconds, no limitation and a start time of now. These defaults
	 * are replaced by the task's IntervalSchedule when one exists.
	 */
	private void addTaskIntervalInput(ButtonGroup buttonGroup) {
		boolean intervalSelected = false;
		int intervalInSeconds = 60 * 5;
		boolean intervalLimitationSelected = false;
		Date intervalLimitationStart = null;
		Date intervalLimitationEnd = null;

		IntervalSchedule intervalSchedule = (IntervalSchedule) getScheduleForType(IntervalSchedule.class);
		if (intervalSchedule != null) {
			intervalInSeconds = intervalSchedule.getIntervalInSeconds();
			// The limitation checkbox is pre-ticked only if both bounds are stored. A single
			// stored bound is still loaded into its spinner.
			intervalLimitationSelected = intervalSchedule.getIntervalStart() != null && intervalSchedule.getIntervalEnd() != null;
			if (intervalSchedule.getIntervalStart() != null) {
				intervalLimitationStart = intervalSchedule.getIntervalStart();
			}
			if (intervalSchedule.getIntervalEnd() != null) {
				intervalLimitationEnd = intervalSchedule.getIntervalEnd();
			}
			intervalSelected = true;
		}

		if (intervalLimitationStart == null) {
			intervalLimitationStart = new Date();
		}

		// With no stored end, the end defaults to one hour after the start. For example, a start
		// of 09:15 gives an end of 10:15.
		if (intervalLimitationEnd == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(intervalLimitationStart);
			cal.add(Calendar.HOUR_OF_DAY, 1);
			intervalLimitationEnd = cal.getTime();
		}

		JPanel intervalInputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalInputPanel.setOpaque(false);
		intervalFactorComboBox = new JComboBox<String>();
		DefaultComboBoxModel<String> selectionModel = new DefaultComboBoxModel<String>();
		intervalFactorComboBox.setModel(selectionModel);

		selectionModel.addElement(getLocalizedString("common.timeunit.seconds"));
		selectionModel.addElement(getLocalizedString("common.timeunit.minutes"));
		selectionModel.addElement(getLocalizedString("common.timeunit.hours"));
		selectionModel.addElement(getLocalizedString("common.timeunit.days"));
		intervalFactorComboBox.setSelectedIndex(0);
		// Picks the largest unit that divides the stored seconds evenly. For example, 7200 is not
		// a multiple of 86400 but is a multiple of 3600, so the panel shows "2" hours. The default
		// 300 becomes "5" minutes, while 90 stays 90 seconds. A value of 0 stays 0 seconds.
		if (intervalInSeconds != 0) {
			if (intervalInSeconds % (60 * 60 * 24) == 0) {
				// day factor
				intervalInSeconds /= (60 * 60 * 24);
				intervalFactorComboBox.setSelectedIndex(3);
			} else if (intervalInSeconds % (60 * 60) == 0) {
				// hour factor
				intervalInSeconds /= (60 * 60);
				intervalFactorComboBox.setSelectedIndex(2);
			} else if (intervalInSeconds % 60 == 0) {
				// minute factor
				intervalInSeconds /= 60;
				intervalFactorComboBox.setSelectedIndex(1);
			}
		}
		intervalButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.intervalExecution"));
		intervalButton.setOpaque(false);
		// The button is selected before it is added to the group. If the group already has a
		// selection, ButtonGroup.add clears the incoming selection. So when a task has both
		// schedule types, the interval button added first keeps the selection and the later time
		// button loses it.
		intervalButton.setSelected(intervalSelected);
		buttonGroup.add(intervalButton);

		taskIntervalTextField = new JTextField(String.valueOf(intervalInSeconds));
		taskIntervalTextField.setBackground(Color.WHITE);
		// Only the width is set, scaled through the application's UI manager; the height keeps the
		// field's own preferred height.
		taskIntervalTextField.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(50), (int) taskIntervalTextField.getPreferredSize().getHeight()));

		intervalInputPanel.add(intervalButton);
		intervalInputPanel.add(taskIntervalTextField);
		intervalInputPanel.add(intervalFactorComboBox);

		mainPanel.add(intervalInputPanel);

		JPanel intervalLimitationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalLimitationPanel.setOpaque(false);

		JPanel intervalLimitationFirstRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalLimitationFirstRow.setOpaque(false);
		Insets margin = UIManager.getInsets("RadioButton.margin");
		// Copies the look-and-feel radio margin, then replaces the left inset with 30 to indent
		// the checkbox under the interval option.
		Insets newMargin = new Insets(margin.top, margin.left, margin.bottom, margin.right);

		intervalLimitationButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.intervalBetween"));
		intervalLimitationButton.setOpaque(false);
		intervalLimitationButton.setMargin(new Insets(newMargin.top, 30, newMargin.bottom, newMargin.right));
		taskIntervalBetween1Label = new JLabel(getLocalizedString("window.TaskConfigurationFrame.label.intervalBetween1"));
		taskIntervalBetween2Label = new JLabel(getLocalizedString("window.TaskConfigurationFrame.label.intervalBetween2"));
		taskIntervalBetween3Label = new JLabel(getLocalizedString("window.TaskConfigurationFrame.label.intervalBetween3"));

		taskIntervalBetweenStartSpinner = new JSpinner(new SpinnerDateModel());
		JSpinner.DateEditor dateEditorStart = new JSpinner.DateEditor(taskIntervalBetweenStartSpinner, "HH:mm");
		taskIntervalBetweenStartSpinner.setEditor(dateEditorStart);

		taskIntervalBetweenStartSpinner.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(70), (int) taskIntervalBetweenStartSpinner.getPreferredSize().getHeight()));
		UIUtil.makeComponentTransparent(taskIntervalBetweenStartSpinner);

		taskIntervalBetweenEndSpinner = new JSpinner(new SpinnerDateModel());
		JSpinner.DateEditor dateEditorEnd = new JSpinner.DateEditor(taskIntervalBetweenEndSpinner, "HH:mm");
		taskIntervalBetweenEndSpinner.setEditor(dateEditorEnd);

		taskIntervalBetweenEndSpinner.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(70), (int) taskIntervalBetweenEndSpinner.getPreferredSize().getHeight()));
		UIUtil.makeComponentTransparent(taskIntervalBetweenEndSpinner);

		intervalLimitationFirstRow.add(intervalLimitationButton);
		intervalLimitationFirstRow.add(taskIntervalBetween1Label);
		intervalLimitationFirstRow.add(taskIntervalBetweenStartSpinner);
		intervalLimitationFirstRow.add(taskIntervalBetween2Label);
		intervalLimitationFirstRow.add(taskIntervalBetweenEndSpinner);
		intervalLimitationFirstRow.add(taskIntervalBetween3Label);

		intervalLimitationButton.setSelected(intervalLimitationSelected);
		// Values are set after the rows are built. The enabled state is left for
		// checkFormularFields to apply after construction.
		taskIntervalBetweenStartSpinner.setValue(intervalLimitationStart);
		taskIntervalBetweenEndSpinner.setValue(intervalLimitationEnd);
		mainPanel.add(intervalLimitationFirstRow);
		mainPanel.add(intervalLimitationPanel);
	}

	/**
	 * Defaults to the current time when the task has no TimeSchedule, or when its specified time
	 * is null.
	 */
	private void addSpecifyTimeInput(ButtonGroup buttonGroup) {
		boolean timeSelected = false;
		Date times = new Date();

		TimeSchedule timeSchedule = (TimeSchedule) getScheduleForType(TimeSchedule.class);
		if (timeSchedule != null) {
			times = timeSchedule.getSpecifiedTime() == null ? times : timeSchedule.getSpecifiedTime();
			timeSelected = true;
		}
		JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		timePanel.setOpaque(false);
		timeButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.executeAtSpecifiedTime") + " ");
		timeButton.setOpaque(false);
		timeButton.setSelected(timeSelected);
		buttonGroup.add(timeButton);
		timePanel.add(timeButton);
		taskTimeSpinner = new JSpinner(new SpinnerDateModel());
		// The editor shows hours, minutes and seconds only, but the model holds a full Date, so
		// the calendar part comes from the loaded or default value.
		JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(taskTimeSpinner, "HH:mm:ss");
		taskTimeSpinner.setEditor(dateEditor);
		taskTimeSpinner.setValue(times);
		taskTimeSpinner.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(90), (int) taskTimeSpinner.getPreferredSize().getHeight()));
		UIUtil.makeComponentTransparent(taskTimeSpinner);
		timePanel.add(taskTimeSpinner);
		mainPanel.add(timePanel);
	}

	/**
	 * When both schedule types exist, the TimeSchedule's validity dates take precedence over the
	 * IntervalSchedule's.
	 */
	private void addScheduleValidityPeriodOptions() {
		TimeSchedule timeSchedule = (TimeSchedule) getScheduleForType(TimeSchedule.class);
		IntervalSchedule intervalSchedule = (IntervalSchedule) getScheduleForType(IntervalSchedule.class);
		Date validFrom = null;
		Date validUntil = null;
		if (timeSchedule != null) {
			validFrom = timeSchedule.getValidFrom();
			validUntil = timeSchedule.getValidUntil();
		} else if (intervalSchedule != null) {
			validFrom = intervalSchedule.getValidFrom();
			validUntil = intervalSchedule.getValidUntil();
		}

		// The date part of both spinner patterns follows the default locale's short date format,
		// and a fixed time pattern is appended.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

		scheduleValidFromButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.scheduleValidFrom"));
		scheduleValidFromButton.setOpaque(false);
		scheduleValidFromButton.setSelected(validFrom != null);
		scheduleValidFromButton.setEnabled(!taskManualExecutionButton.isSelected());
		scheduleValidUntilButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.scheduleValidUntil"));
		scheduleValidUntilButton.setOpaque(false);
		scheduleValidUntilButton.setSelected(validUntil != null);
		scheduleValidUntilButton.setEnabled(!taskManualExecutionButton.isSelected());

		scheduleValidFromSpinner = new JSpinner(new SpinnerDateModel());
		JSpinner.DateEditor dateEditorStart = new JSpinner.DateEditor(scheduleValidFromSpinner, ((SimpleDateFormat) dateFormat).toPattern() + " HH:mm:ss");
		scheduleValidFromSpinner.setEditor(dateEditorStart);
		scheduleValidFromSpinner.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(170), (int) scheduleValidFromSpinner.getPreferredSize().getHeight()));
		// Without a stored date, the spinner keeps the SpinnerDateModel's default value, which is
		// the time the model was created.
		if (validFrom != null) {
			scheduleValidFromSpinner.setValue(validFrom);
		}
		UIUtil.makeComponentTransparent(scheduleValidFromSpinner);

		scheduleValidUntilSpinner = new JSpinner(new SpinnerDateModel());
		JSpinner.DateEditor dateEditorEnd = new JSpinner.DateEditor(scheduleValidUntilSpinner, ((SimpleDateFormat) dateFormat).toPattern() + " HH:mm:ss");
		scheduleValidUntilSpinner.setEditor(dateEditorEnd);
		scheduleValidUntilSpinner.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(170), (int) scheduleValidUntilSpinner.getPreferredSize().getHeight()));
		if (validUntil != null) {
			scheduleValidUntilSpinner.setValue(validUntil);
		}
		UIUtil.makeComponentTransparent(scheduleValidUntilSpinner);

		// This sets the initial enabled state without considering manual mode. The constructor's
		// later call to checkFormularFields then applies that rule.
		scheduleValidFromSpinner.setEnabled(scheduleValidFromButton.isSelected());
		scheduleValidUntilSpinner.setEnabled(scheduleValidUntilButton.isSelected());

		mainPanel.add(JPanelUtil.createWithComponents(scheduleValidFromButton, scheduleValidFromSpinner));
		mainPanel.add(JPanelUtil.createWithComponents(scheduleValidUntilButton, scheduleValidUntilSpinner));
	}

	private void addTaskSkipIfMissedOption() {
		// Defaults to ticked when the task has no restricted schedule. As with validity, a
		// TimeSchedule is preferred over an IntervalSchedule.
		boolean isSkipIfMissed = true;

		TimeSchedule timeSchedule = (TimeSchedule) getScheduleForType(TimeSchedule.class);
		IntervalSchedule intervalSchedule = (IntervalSchedule) getScheduleForType(IntervalSchedule.class);
		AbstractRestrictedTimeSchedule restrictedTimeSchedule = null;
		if (timeSchedule != null) {
			restrictedTimeSchedule = timeSchedule;
		} else if (intervalSchedule != null) {
			restrictedTimeSchedule = intervalSchedule;
		}
		if (restrictedTimeSchedule != null) {
			isSkipIfMissed = restrictedTimeSchedule.isSkipIfMissed();
		}

		JPanel skipIfMissedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		skipIfMissedPanel.setOpaque(false);
		skipIfMissedButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.skipIfMissed"));
		skipIfMissedButton.setOpaque(false);
		skipIfMissedButton.setSelected(isSkipIfMissed);

		skipIfMissedPanel.add(skipIfMissedButton);
		mainPanel.add(skipIfMissedPanel);

	}

	/**
	 * Loads the weekday mask and day of month from the preferred schedule, defaulting to all days
	 * (127) and no day of month (0). It then builds the checkbox, the two mutually exclusive radio
	 * buttons, the day checkboxes and the day combo.
	 */
	private void addTimeFrameOptions() {
		boolean isTimeFrameAvailable = false;
		int weekdays = 127;
		int dayOfMonth = 0;

		TimeSchedule timeSchedule = (TimeSchedule) getScheduleForType(TimeSchedule.class);
		IntervalSchedule intervalSchedule = (IntervalSchedule) getScheduleForType(IntervalSchedule.class);
		AbstractRestrictedTimeSchedule restrictedTimeSchedule = null;
		if (timeSchedule != null) {
			restrictedTimeSchedule = timeSchedule;
		} else if (intervalSchedule != null) {
			restrictedTimeSchedule = intervalSchedule;
		}
		if (restrictedTimeSchedule != null) {
			// The time-frame checkbox is ticked if either restriction is present: a mask with at
			// least one day missing, or any nonzero day of month. For example, mask 31 (Monday to
			// Friday) counts as restricted, while 127 with day 0 does not.
			isTimeFrameAvailable = (restrictedTimeSchedule.getWeekdays() < 127 || restrictedTimeSchedule.getDayOfMonth() != 0);
			weekdays = restrictedTimeSchedule.getWeekdays();
			dayOfMonth = restrictedTimeSchedule.getDayOfMonth();
		}

		JPanel executionTimeFramePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		executionTimeFramePanel.setOpaque(false);
		executionTimeFrameButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.onlyExecuteOn") + "...");
		executionTimeFrameButton.setOpaque(false);
		executionTimeFrameButton.setSelected(isTimeFrameAvailable);
		executionTimeFramePanel.add(executionTimeFrameButton);
		mainPanel.add(executionTimeFramePanel);

		timeFrameWeekdaysButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.specificDays") + ":");
		timeFrameWeekdaysButton.setOpaque(false);
		timeFrameDayOfMonthButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.everyXthDay"));
		timeFrameDayOfMonthButton.setOpaque(false);
		// A nonzero day of month selects the day-of-month option; otherwise the weekdays option is
		// selected, even when no time frame is active.
		if (dayOfMonth != 0) {
			timeFrameDayOfMonthButton.setSelected(true);
		} else {
			timeFrameWeekdaysButton.setSelected(true);
		}

		Insets margin = UIManager.getInsets("RadioButton.margin");
		Insets newMargin = new Insets(margin.top, margin.left, margin.bottom, margin.right);

		timeFrameWeekdaysButton.setMargin(new Insets(newMargin.top, 30, newMargin.bottom, newMargin.right));
		timeFrameDayOfMonthButton.setMargin(new Insets(newMargin.top, 30, newMargin.bottom, newMargin.right));

		// This separate group keeps the weekdays and day-of-month choices exclusive without
		// affecting the main schedule-type group.
		ButtonGroup onlyExecuteGroup = new ButtonGroup();
		onlyExecuteGroup.add(timeFrameDayOfMonthButton);
		onlyExecuteGroup.add(timeFrameWeekdaysButton);

		JPanel weekdaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		weekdaysPanel.setOpaque(false);
		weekdaysPanel.add(timeFrameWeekdaysButton);
		mondayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.monday"));
		weekdaysPanel.add(mondayButton);
		tuesdayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.tuesday"));
		weekdaysPanel.add(tuesdayButton);
		wednesdayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.wednesday"));
		weekdaysPanel.add(wednesdayButton);
		thursdayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.thursday"));
		weekdaysPanel.add(thursdayButton);
		fridayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.friday"));
		weekdaysPanel.add(fridayButton);
		saturdayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.saturday"));
		weekdaysPanel.add(saturdayButton);
		sundayButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.sunday"));
		weekdaysPanel.add(sundayButton);

		mondayButton.setOpaque(false);
		tuesdayButton.setOpaque(false);
		wednesdayButton.setOpaque(false);
		thursdayButton.setOpaque(false);
		fridayButton.setOpaque(false);
		saturdayButton.setOpaque(false);
		sundayButton.setOpaque(false);

		// Each checkbox tests its own bit of the mask, using the same bit values that getWeekdays
		// adds back up.
		mondayButton.setSelected((weekdays & 1) > 0);
		tuesdayButton.setSelected((weekdays & 2) > 0);
		wednesdayButton.setSelected((weekdays & 4) > 0);
		thursdayButton.setSelected((weekdays & 8) > 0);
		fridayButton.setSelected((weekdays & 16) > 0);
		saturdayButton.setSelected((weekdays & 32) > 0);
		sundayButton.setSelected((weekdays & 64) > 0);

		JPanel dayOfTheMonthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dayOfTheMonthPanel.setOpaque(false);

		timeFrameDayOfMonthComboBox = new JComboBox<String>();
		dayOfTheMonthPanel.add(timeFrameDayOfMonthButton);

		DefaultComboBoxModel<String> simpleComboBoxModel2 = new DefaultComboBoxModel<String>();
		timeFrameDayOfMonthComboBox.setModel(simpleComboBoxModel2);
		// Builds a localization key per day by appending an English ordinal suffix to the day
		// number. For example, 1 gives "1st", 2 gives "2nd", 11 to 13 get "th", 21 gives "21st"
		// and 23 gives "23rd".
		for (int i = 1; i < 32; i++) {
			// the ordinal suffix is part of the localization key
			String dayRomanNumber = "window.TaskConfigurationFrame.label.dayOfMonth." + i;
			if (i % 10 == 1 && i != 11) {
				dayRomanNumber += "st";
			} else if (i % 10 == 2 && i != 12) {
				dayRomanNumber += "nd";
			} else if (i % 10 == 3 && i != 13) {
				dayRomanNumber += "rd";
			} else {
				dayRomanNumber += "th";
			}
			simpleComboBoxModel2.addElement(getLocalizedString(dayRomanNumber));
		}

		// The entry after the 31 numbered days sits at index 31. getDayOfMonth reports it as 32.
		simpleComboBoxModel2.addElement(getLocalizedString("window.TaskConfigurationFrame.label.dayOfMonth.last"));

		// Converts the stored day back to an index. For example, 5 gives index 4 and 32 gives
		// index 31, the last entry. A value of 0 gives -1, and anything above 32 gives more than
		// 31, so both fall back to index 31.
		int index = dayOfMonth - 1;
		if (index < 0 || index > 31) {
			index = 31;
		}

		timeFrameDayOfMonthComboBox.setSelectedIndex(index);
		dayOfTheMonthPanel.add(timeFrameDayOfMonthComboBox);
		// The label is kept in a field so checkFormularFields can enable it together with the
		// day-of-month controls.
		dayOfTheMonthPanel.add(dayOfMonthLabel = new JLabel(getLocalizedString("window.TaskConfigurationFrame.label.XthDayOfTheMonth")));
		mainPanel.add(weekdaysPanel);
		mainPanel.add(dayOfTheMonthPanel);
	}
}
