/*
 * Hosts a window for creating or editing one task. The constructor prepares the task and its
 * metadata, and it builds four tab panels (metadata, actions, schedules, triggers) that share the
 * same task. The tab buttons swap one panel at a time into the window's centre. Cancel and window
 * close both ask before discarding. Save checks every panel and then builds an updated Task from
 * their values, with its actions, a manual schedule, the selected time or interval schedule and
 * the selected triggers. In edit mode that task updates the stored one in place; otherwise it is
 * added to the repository, and to a group if one was given.
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.button.JTabButton;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.UIUtil;
import de.welribex.ttd.action.UnknownAction;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.manager.TaskGroupManager;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.ApplicationStartedTrigger;
import de.welribex.ttd.scheduler.task.trigger.ScreenAboutToSleepTrigger;
import de.welribex.ttd.scheduler.task.trigger.ScreenAwokeTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemAwokeTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemLockedTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemUnlockedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionStartedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionStoppedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;
import de.welribex.ttd.scheduler.task.trigger.UserSessionActivatedTrigger;
import de.welribex.ttd.scheduler.task.trigger.UserSessionDeactivatedTrigger;
import de.welribex.ttd.ui.model.ActionConfiguratorContainer;
import de.welribex.ttd.ui.panel.ActionConfigurationPanel;
import de.welribex.ttd.ui.panel.ScheduleConfigurationPanel;
import de.welribex.ttd.ui.panel.TaskMetadataConfigurationPanel;
import de.welribex.ttd.ui.panel.TriggerConfigurationPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TaskConfigurationFrame extends AbstractApplicationWindow {
	private JButton saveButton;
	private JButton cancelButton;

	/**
	 * Tab buttons in toolbar order; their listeners map them to tab indices 0 to 3, which
	 * switchToTab turns into groupPanel1 to groupPanel4.
	 */
	private JTabButton metadataButton;
	private JTabButton actionsButton;
	private JTabButton schedulesButton;
	private JTabButton triggersButton;

	private TaskMetadataConfigurationPanel taskMetadataConfigurationPanel;
	private ActionConfigurationPanel actionConfigurationPanel;
	private ScheduleConfigurationPanel scheduleConfigurationPanel;
	private TriggerConfigurationPanel triggerConfigurationPanel;
	private JPanel mainPanel;
	/**
	 * The group panel shown in mainPanel's centre. It is null only until the first tab click in
	 * initUI, and validateButtonsAndMenus compares it to groupPanel4 to detect the triggers tab.
	 */
	private JPanel currentPanel;
	private JPanel groupPanel1;
	private JPanel groupPanel2;
	private JPanel groupPanel3;
	private JPanel groupPanel4;

	/**
	 * Chooses the window title, the save button label, the first tab shown and, in
	 * validateAndStoreTask, whether the stored task is updated or a new one is added.
	 */
	private boolean editMode;

	/**
	 * The task being edited, or in new mode the placeholder built by the constructor. Its
	 * schedules are the source that getScheduleForTask reuses when saving.
	 */
	private final Task task;
	/**
	 * Never null once the constructor finishes: it is either the stored metadata or a new enabled
	 * one.
	 */
	private final TaskMetadata taskMetadata;
	private final TaskRepository repository;
	private final TaskGroupManager taskGroupManager;
	private TaskTillDawnApplicationContext applicationContext;

	/**
	 * Group name handed in by the caller. A new task is added to it on save unless it is null,
	 * equals "All tasks" or the group no longer exists.
	 */
	private String group;

	public TaskConfigurationFrame(TaskTillDawnApplicationContext applicationContext, String group) {
		// Creates the window in new-task mode; passing a null task makes the main constructor
		// build a placeholder task.
		this(applicationContext, null, group, false);
	}

	public TaskConfigurationFrame(TaskTillDawnApplicationContext applicationContext, Task task, String group, boolean editMode) {
		this.applicationContext = applicationContext;
		this.repository = applicationContext.getApplication().getTaskRepository();
		this.taskGroupManager = applicationContext.getApplication().getTaskGroupManager();

		// Without a task, a placeholder is built so that the panels have something to show. It
		// gets its own repository id and a single TaskTrigger created and changed at the same
		// instant. Because nextId is called twice here, the trigger and the task receive different
		// ids.
		if (task == null) {
			Date now = new Date();
			List<AbstractSchedule> tt = new ArrayList<>();
			tt.add(new TaskTrigger(applicationContext.getApplication().getTaskRepository().nextId(), now, now, null, null));

			task = new Task.TaskBuilder()
					.withId(applicationContext.getApplication().getTaskRepository().nextId())
					.withSchedules(new ImmutableArrayList<>(tt))
					.build();
		}
		this.task = task;

		this.group = group;

		// For a placeholder task the repository probably has no metadata under the new id, so the
		// null branch gives an enabled default.
		TaskMetadata tmd = repository.getTaskMetadata(task.getId());
		if (tmd == null) {
			this.taskMetadata = new TaskMetadata.TaskMetadataBuilder().withTaskEnabled(true).build();
		} else {
			this.taskMetadata = tmd;
		}

		this.editMode = editMode;

		// Closing must go through the windowClosing listener, which asks before discarding, so
		// Swing itself is told not to hide or dispose the window.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setWindowCanFullScreen(true);

		// initUI reads editMode, task and taskMetadata, so all three must be set before this call.
		this.initUI();

		// Sets the modified flag on every open, new or edit. This also makes sure the client
		// property exists before isDirty unboxes it.
		this.setDirty(true);
	}

	public Task getTask() {
		return task;
	}

	private void initUI() {
		this.setMinimumSize(new Dimension(700, 600));
		this.setPreferredSize(new Dimension(900, 700));
		this.setSize(new Dimension(900, 700));

		// In edit mode the task's name is passed as an argument to the localized title string.
		if (this.editMode) {
			this.setTitle(this.getLocalizedString("window.TaskConfigurationFrame.title.edit",
					new Object[] {this.task.getName()}));
		} else {
			this.setTitle(this.getLocalizedString("window.TaskConfigurationFrame.title.new"));
		}

		this.setLayout(new BorderLayout());

		{
			metadataButton = new JTabButton();
			metadataButton.setText(getLocalizedString("window.TaskConfigurationFrame.tab.metadata"));
			metadataButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_metadata.png"));
			metadataButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_metadata_pressed.png"));
			metadataButton.setPressedActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_metadata_active_pressed.png"));
			metadataButton.setActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_metadata_active.png"));
		}
		{
			actionsButton = new JTabButton();
			actionsButton.setText(this.getLocalizedString("window.TaskConfigurationFrame.tab.actions"));
			actionsButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_actions.png"));
			actionsButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_actions_pressed.png"));
			actionsButton.setPressedActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_actions_active_pressed.png"));
			actionsButton.setActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_actions_active.png"));
		}
		{
			schedulesButton = new JTabButton();
			schedulesButton.setText(this.getLocalizedString("window.TaskConfigurationFrame.tab.schedule"));
			schedulesButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_schedules.png"));
			schedulesButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_schedules_pressed.png"));
			schedulesButton.setPressedActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_schedules_active_pressed.png"));
			schedulesButton.setActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_schedules_active.png"));
		}
		{
			triggersButton = new JTabButton();
			triggersButton.setText(this.getLocalizedString("window.TaskConfigurationFrame.tab.triggers"));
			triggersButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_triggers.png"));
			triggersButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_triggers_pressed.png"));
			triggersButton.setPressedActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_triggers_active_pressed.png"));
			triggersButton.setActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_triggers_active.png"));
		}

		// The four buttons are placed in this order in the window's tab toolbar; that order
		// matches the indices their listeners pass to switchToTab.
		UIUtil.addTabToolBar(this, new JTabButton[] {metadataButton, actionsButton, schedulesButton, triggersButton});

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(null);
		mainPanel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);

		// Only the actions panel uses BorderLayout with no border, so it fills the whole area. The
		// other three stack their content vertically.
		groupPanel1 = new JPanel(new VerticalFlowLayout());
		groupPanel2 = new JPanel(new BorderLayout());
		groupPanel3 = new JPanel(new VerticalFlowLayout());
		groupPanel4 = new JPanel(new VerticalFlowLayout());

		groupPanel1.setOpaque(false);
		groupPanel2.setOpaque(false);
		groupPanel3.setOpaque(false);
		groupPanel4.setOpaque(false);

		// Insets are 10 dots at the top and 20 on the other sides, converted to pixels by the UI
		// manager so they scale with screen density.
		groupPanel1.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10),
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(20)));
		groupPanel2.setBorder(null);
		groupPanel3.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10),
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(20)));
		groupPanel4.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10),
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(20)));

		// The four configuration panels are created here and kept in fields, because
		// validateAndStoreTask reads values from them later. Each gets the same task instance.
		groupPanel1.add((taskMetadataConfigurationPanel =
								 new TaskMetadataConfigurationPanel(this, editMode, applicationContext, task, taskMetadata)).getComponent(),
				BorderLayout.CENTER);
		groupPanel2.add((actionConfigurationPanel =
								 new ActionConfigurationPanel(this, applicationContext, task)).getComponent(),
				BorderLayout.CENTER);
		groupPanel3.add((scheduleConfigurationPanel =
								 new ScheduleConfigurationPanel(this, applicationContext, task)).getComponent(),
				BorderLayout.CENTER);
		groupPanel4.add((triggerConfigurationPanel =
								 new TriggerConfigurationPanel(applicationContext, task)).getComponent(),
				BorderLayout.CENTER);

		// The buttons must exist before addActionListeners, which registers on them. The listeners
		// must exist before the doClick below, or the first tab would never be shown.
		this.addButtons(mainPanel);
		this.add(mainPanel, BorderLayout.CENTER);
		this.addActionListeners();

		cancelButton.setFocusable(false);
		saveButton.setFocusable(false);

		// doClick runs the button's listener, which calls switchToTab. An edit opens on the
		// actions tab, and a new task opens on the metadata tab.
		if (this.editMode) {
			actionsButton.doClick();
		} else {
			metadataButton.doClick();
		}

		// Runs once more after the first tab is shown, so the Edit menu matches the opening tab.
		this.validateButtonsAndMenus();
	}

	/**
	 * Stores the flag as the root pane client property "Window.documentModified", which the macOS
	 * look and feel reads to mark the window as having unsaved changes.
	 */
	public void setDirty(boolean dirty) {
		this.getRootPane().putClientProperty("Window.documentModified", dirty);
	}

	public boolean isDirty() {
		// The unboxing cast depends on setDirty having stored a Boolean first; the constructor
		// does this for every instance.
		return (boolean)this.getRootPane().getClientProperty("Window.documentModified");
	}

	/**
	 * Edit menu items are only enabled on tabs other than the triggers tab.
	 */
	private void validateButtonsAndMenus() {
		// A null currentPanel, before any tab has been chosen, also disables the items.
		boolean enabled = currentPanel != null && currentPanel != groupPanel4;

		this.getUIManager().setMenuItemEnabled(this, "menu.edit.cut", enabled);
		this.getUIManager().setMenuItemEnabled(this, "menu.edit.copy", enabled);
		this.getUIManager().setMenuItemEnabled(this, "menu.edit.paste", enabled);
		this.getUIManager().setMenuItemEnabled(this, "menu.edit.selectAll", enabled);
	}

	/**
	 * Shows a warning with OK and Cancel, with Cancel preselected. Returns true only when the
	 * returned value equals the localized OK text, so dismissing the dialog (a null result) or
	 * choosing Cancel both keep the window open.
	 */
	private boolean showDiscardChangesDialog() {
		String ok = this.getLocalizedString("common.button.ok");
		JExtendedDialog dialog = new JExtendedDialog(
				this.getLocalizedString("common.title.discardChanges"),
				this.getLocalizedString("common.message.discardChanges"),
				JOptionPane.WARNING_MESSAGE);

		Object options[] = {
				this.getLocalizedString("common.button.ok"),
				this.getLocalizedString("common.button.cancel")
		};

		dialog.setOptions(options);
		dialog.setInitialValue(options[1]);
		Object result = dialog.showDialog(this);

		if (result != null && result.equals(this.getLocalizedString("common.button.ok"))) {
			return true;
		} else {
			return false;
		}
	}

	private void addActionListeners() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (TaskConfigurationFrame.this.showDiscardChangesDialog()) {
					TaskConfigurationFrame.this.dispose();
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				actionConfigurationPanel.dispose();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (TaskConfigurationFrame.this.showDiscardChangesDialog()) {
					TaskConfigurationFrame.this.dispose();
				}
			}
		});

		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (TaskConfigurationFrame.this.validateAndStoreTask()) {
					TaskConfigurationFrame.this.dispose();
				}
			}
		});

		metadataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TaskConfigurationFrame.this.switchToTab(0);
			}
		});

		actionsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TaskConfigurationFrame.this.switchToTab(1);
			}
		});

		schedulesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TaskConfigurationFrame.this.switchToTab(2);
			}
		});

		triggersButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TaskConfigurationFrame.this.switchToTab(3);
			}
		});
	}

	/**
	 * Removes the previous panel first so that only one panel occupies the centre slot. An index
	 * outside 0 to 3 falls back to the metadata panel. For example, index 3 selects groupPanel4,
	 * and validateButtonsAndMenus then disables cut, copy, paste and select all.
	 */
	private void switchToTab(int index) {
		if (currentPanel != null) {
			mainPanel.remove(currentPanel);
		}

		switch (index) {
			case 0:
				currentPanel = groupPanel1;
				break;
			case 1:
				currentPanel = groupPanel2;
				break;
			case 2:
				currentPanel = groupPanel3;
				break;
			case 3:
				currentPanel = groupPanel4;
				break;
			default:
				currentPanel = groupPanel1;
				break;
		}

		mainPanel.add(currentPanel, BorderLayout.CENTER);
		// Refreshes the panel after its child was swapped so that the new tab is laid out and
		// painted.
		mainPanel.updateUI();

		this.validateButtonsAndMenus();
	}

	/**
	 * Builds a right-aligned row placed at the bottom of container. Cancel is added first, so it
	 * sits to the left of the save button.
	 */
	private void addButtons(JPanel container) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.setOpaque(false);

		cancelButton = new JButton(getLocalizedString("common.button.cancel"));

		if (this.editMode) {
			saveButton = new JButton(this.getLocalizedString("common.button.saveChanges"));
		} else {
			saveButton = new JButton(this.getLocalizedString("window.TaskConfigurationFrame.button.createTask"));
		}

		panel.add(cancelButton);
		panel.add(saveButton);
		container.add(panel, BorderLayout.SOUTH);
	}

	/**
	 * Matches the exact runtime class rather than using instanceof, so an instance of a subclass
	 * of clazz is not found. Returns the first match in the original task's schedules, or null
	 * when there is none.
	 */
	private AbstractSchedule getScheduleForTask(Class<? extends AbstractSchedule> clazz) {
		for (AbstractSchedule sched : task.getSchedules()) {
			if (sched.getClass() == clazz) {
				return sched;
			}
		}
		return null;
	}

	/**
	 * Returns false, leaving the window open, when a panel fails validation or the user declines
	 * to continue. Returns true after the task has been updated or added.
	 */
	private boolean validateAndStoreTask() {
		// Panels are checked in tab order, and the first failure switches to its tab and stops, so
		// later panels are not validated on that attempt. The metadata panel receives the
		// currently stored metadata for this task id.
		if (!taskMetadataConfigurationPanel.validate(repository.getTaskMetadata(task.getId()))) {
			metadataButton.doClick();
			taskMetadataConfigurationPanel.setTaskNameFocused();
			return false;
		}

		if (!actionConfigurationPanel.validate()) {
			actionsButton.doClick();
			return false;
		}

		if (!scheduleConfigurationPanel.validate()) {
			schedulesButton.doClick();
			return false;
		}

		if (!triggerConfigurationPanel.validate()) {
			triggersButton.doClick();
			return false;
		}

		// The task being edited was removed from the repository while the window was open. Only an
		// explicit OK continues, and then the check near the end finds no stored task, so the else
		// branch adds the result as a new task.
		if (editMode && repository.getTask(task.getId()) == null) {
			JExtendedDialog dialog = new JExtendedDialog(
					getLocalizedString("common.title.error"),
					getLocalizedString("window.TaskConfigurationFrame.message.taskNoLongerExists"),
					JOptionPane.ERROR_MESSAGE);

			Object options[] = {
					getLocalizedString("common.button.ok"),
					getLocalizedString("common.button.cancel")
			};

			dialog.setOptions(options);
			dialog.setInitialValue(options[1]);
			Object result = dialog.showDialog(this);

			if (result == null ||
					result.equals(getLocalizedString("common.button.ok")) == false) {
				return false;
			}
		}

		Date now = new Date();

		// A fresh id is drawn on every save, but it becomes the stored id only when a new task is
		// added. The edit path copies fields onto the original task and keeps its id.
		String newTaskId = repository.nextId();

		Task.TaskBuilder updatedTaskBuilder = new Task.TaskBuilder(task).withId(newTaskId);
		TaskMetadata.TaskMetadataBuilder taskMetadataBuilder = null;
		// taskMetadata is always set by the constructor, so the copy branch is the one that runs.
		if (taskMetadata != null) {
			taskMetadataBuilder = new TaskMetadata.TaskMetadataBuilder(taskMetadata);
		} else {
			taskMetadataBuilder = new TaskMetadata.TaskMetadataBuilder().withTaskId(newTaskId);
		}

		TimeSchedule.TimeScheduleBuilder timeScheduleBuilder = null;
		IntervalSchedule.IntervalScheduleBuilder intervalScheduleBuilder = null;

		// Both schedule builders are always prepared. Each reuses the task's existing schedule,
		// keeping its id and creation date and only updating the change date, or starts a new one
		// with a fresh id. Only the builder for the selected kind is built further down.
		TimeSchedule timeSchedule = (TimeSchedule)this.getScheduleForTask(TimeSchedule.class);
		if (timeSchedule != null) {
			timeScheduleBuilder = new TimeSchedule.TimeScheduleBuilder(timeSchedule).withChanged(now);
		} else {
			timeScheduleBuilder = new TimeSchedule.TimeScheduleBuilder().withId(repository.nextId()).withCreated(now).withChanged(now);
		}
		IntervalSchedule intervalSchedule = (IntervalSchedule)this.getScheduleForTask(IntervalSchedule.class);
		if (intervalSchedule != null) {
			intervalScheduleBuilder = new IntervalSchedule.IntervalScheduleBuilder(intervalSchedule).withChangeDate(now);
		} else {
			intervalScheduleBuilder = new IntervalSchedule.IntervalScheduleBuilder().withId(repository.nextId()).withCreationDate(now).withChangeDate(now);
		}

		// Only the selected schedule kind receives its timing and validity fields. Because the
		// interval check comes first, a panel that reported both kinds as selected would fill only
		// the interval builder here.
		if (scheduleConfigurationPanel.isIntervalScheduleSelected()) {
			intervalScheduleBuilder.withIntervalStart(scheduleConfigurationPanel.getIntervalLimitationStart()).
					withIntervalEnd(scheduleConfigurationPanel.getIntervalLimitationEnd());
			intervalScheduleBuilder.withIntervalInSeconds(scheduleConfigurationPanel.getIntervalInSeconds());
			intervalScheduleBuilder.withValidFrom(scheduleConfigurationPanel.getScheduleValidFrom());
			intervalScheduleBuilder.withValidUntil(scheduleConfigurationPanel.getScheduleValidUntil());
		} else if (scheduleConfigurationPanel.isTimeScheduleSelected()) {
			timeScheduleBuilder.withSpecifiedTime(scheduleConfigurationPanel.getSpecifiedTime());
			timeScheduleBuilder.withValidFrom(scheduleConfigurationPanel.getScheduleValidFrom());
			timeScheduleBuilder.withValidUntil(scheduleConfigurationPanel.getScheduleValidUntil());
		}

		// Skip-if-missed, weekdays and day of month are copied into both builders, so whichever
		// schedule is built carries them.
		timeScheduleBuilder.withSkipIfMissed(scheduleConfigurationPanel.isSkipIfMissedSelected());
		intervalScheduleBuilder.withSkipIfMissed(scheduleConfigurationPanel.isSkipIfMissedSelected());
		timeScheduleBuilder.withWeekdays(scheduleConfigurationPanel.getWeekdays());
		intervalScheduleBuilder.withWeekdays(scheduleConfigurationPanel.getWeekdays());
		timeScheduleBuilder.withDayOfMonth(scheduleConfigurationPanel.getDayOfMonth());
		intervalScheduleBuilder.withDayOfMonth(scheduleConfigurationPanel.getDayOfMonth());

		updatedTaskBuilder.withMaximumExecutionCount(taskMetadataConfigurationPanel.getMaximumExecutionCount());
		updatedTaskBuilder.withDeleteAfterMaximumExecutionsReached(taskMetadataConfigurationPanel.isDeleteAfterMaximumExecutionsReached());

		// Rebuilds every action from its configurator on each save. Each action receives a new
		// repository id and the canonical name of its action class as its type.
		List<Action> actions = new ArrayList<>();
		for (ActionConfiguratorContainer container : actionConfigurationPanel.getActionConfiguratorContainers()) {
			ActionConfigurator configurator = container.getActionConfigurator();
			Class<?> actionClass = null;
			try {
				actionClass = this.applicationContext.getActionPackPluginManager().getActionClassForConfiguratorClass(configurator.getClass());
			} catch (UnknownActionException e) {
				actionClass = UnknownAction.class;
			}

			ImmutableHashMap<String, Object> immutableConfig;
			// The configuration is copied into an immutable map, and a null configuration becomes
			// an empty map.
			if (configurator.getConfiguration() != null) {
				immutableConfig = new ImmutableHashMap<>(configurator.getConfiguration());
			} else {
				immutableConfig = new ImmutableHashMap<>();
			}

			Action.ActionBuilder actionBuilder = new Action.ActionBuilder().withId(repository.nextId()).
					withType(actionClass.getCanonicalName());

			// label actions only carry their trimmed label, no configuration or connections
			if (configurator.getClass().getCanonicalName().equals("de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
				// A missing "label" entry is treated as an empty string, so trim never sees null.
				String label = (String)immutableConfig.get("label");
				if (label == null) {
					label = "";
				}

				actionBuilder.withLabel(label.trim()).
						withConfiguration(new ImmutableHashMap<>());
			} else {
				actionBuilder.withConfiguration(immutableConfig).
						withInput1(container.getInput1()).
						withInput2(container.getInput2()).
						withOutput(container.getOutput());
			}

			actions.add(actionBuilder.build());
		}

		// All actions, in panel order, are stored under the single key "Start".
		Map<String, List<Action>> aMap = new HashMap<>();
		aMap.put("Start", new ImmutableArrayList<>(actions));

		updatedTaskBuilder.withActions(new ImmutableHashMap<>(aMap));

		updatedTaskBuilder.withName(taskMetadataConfigurationPanel.getTaskName());
		updatedTaskBuilder.withDescription(taskMetadataConfigurationPanel.getTaskDescription());
		// Created and changed are both set to now, but the edit path below copies only the changed
		// date, so an edited task keeps its original creation date.
		updatedTaskBuilder.withCreated(now);
		updatedTaskBuilder.withChanged(now);

		// Each stored task gets a manual schedule as the first entry of its schedule list. An
		// existing one keeps its id and gets a new change date.
		ManualSchedule manualSchedule = (ManualSchedule)this.getScheduleForTask(ManualSchedule.class);
		if (manualSchedule != null) {
			manualSchedule = new ManualSchedule.ManualScheduleBuilder(manualSchedule).withChangeDate(now).build();
		} else {
			manualSchedule = new ManualSchedule.ManualScheduleBuilder().
					withId(repository.nextId()).
					withCreationDate(now).
					withChangeDate(now).
					build();
		}

		// The schedule list is rebuilt from scratch, so any schedule or trigger that is not
		// selected now is dropped from the task.
		List<AbstractSchedule> schedules = new ArrayList<>();
		schedules.add(manualSchedule);

		if (scheduleConfigurationPanel.isTimeScheduleSelected()) {
			schedules.add(timeScheduleBuilder.build());
		}
		if (scheduleConfigurationPanel.isIntervalScheduleSelected()) {
			schedules.add(intervalScheduleBuilder.build());
		}

		// Each selected trigger reuses the task's existing instance of that exact class, keeping
		// its id, or is created with a fresh id. For example, the placeholder TaskTrigger made by
		// the constructor is reused when "triggered by other task" is selected.
		if (triggerConfigurationPanel.isOnApplicationStartupSelected()) {
			if (this.getScheduleForTask(ApplicationStartedTrigger.class) != null) {
				schedules
						.add(this.getScheduleForTask(ApplicationStartedTrigger.class));
			} else {
				schedules.add(new ApplicationStartedTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnTriggeredByOtherTaskSelected()) {
			if (this.getScheduleForTask(TaskTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(TaskTrigger.class));
			} else {
				schedules.add(new TaskTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnTaskExecutionStartedSelected()) {
			if (this.getScheduleForTask(TaskExecutionStartedTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(TaskExecutionStartedTrigger.class));
			} else {
				schedules.add(new TaskExecutionStartedTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnTaskExecutionStoppedSelected()) {
			if (this.getScheduleForTask(TaskExecutionStoppedTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(TaskExecutionStoppedTrigger.class));
			} else {
				schedules.add(new TaskExecutionStoppedTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnSystemWakeSelected()) {
			if (this.getScheduleForTask(SystemAwokeTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(SystemAwokeTrigger.class));
			} else {
				schedules.add(new SystemAwokeTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnUserSessionActivatedSelected()) {
			if (this.getScheduleForTask(UserSessionActivatedTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(UserSessionActivatedTrigger.class));
			} else {
				schedules.add(new UserSessionActivatedTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnUserSessionDeactivatedSelected()) {
			if (this.getScheduleForTask(UserSessionDeactivatedTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(UserSessionDeactivatedTrigger.class));
			} else {
				schedules.add(new UserSessionDeactivatedTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnScreenSleepSelected()) {
			if (this.getScheduleForTask(ScreenAboutToSleepTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(ScreenAboutToSleepTrigger.class));
			} else {
				schedules.add(new ScreenAboutToSleepTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnScreenWakeSelected()) {
			if (this.getScheduleForTask(ScreenAwokeTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(ScreenAwokeTrigger.class));
			} else {
				schedules.add(new ScreenAwokeTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnSystemLockedSelected()) {
			if (this.getScheduleForTask(SystemLockedTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(SystemLockedTrigger.class));
			} else {
				schedules.add(new SystemLockedTrigger(repository.nextId(), now, now, null, null));
			}
		}
		if (triggerConfigurationPanel.isOnSystemUnlockedSelected()) {
			if (this.getScheduleForTask(SystemUnlockedTrigger.class) != null) {
				schedules.add(this.getScheduleForTask(SystemUnlockedTrigger.class));
			} else {
				schedules.add(new SystemUnlockedTrigger(repository.nextId(), now, now, null, null));
			}
		}

		updatedTaskBuilder.withSchedules(new ImmutableArrayList<>(schedules));

		// Built once here and captured by the updater callbacks below, which is why it is final.
		final Task updatedTask = updatedTaskBuilder.build();
		// This is re-checked after the dialog above, because the task may be missing even in edit
		// mode. A stored task is updated in place; any other case is added as new.
		if (editMode && repository.getTask(task.getId()) != null) {
			repository.updateTaskMetadata(task.getId(), new TaskRepository.TaskMetadataUpdater() {
				@Override
				public TaskMetadata updateTaskMetadata(TaskMetadata original) {
					return new TaskMetadata.TaskMetadataBuilder(original).withTaskEnabled(taskMetadataConfigurationPanel.isTaskEnabled()).build();
				}
			});
			repository.updateTask(task.getId(), new TaskRepository.TaskUpdater() {
				@Override
				public Task updateTask(Task original) {
					return new Task.TaskBuilder(original).
							withName(updatedTask.getName()).
							withDescription(updatedTask.getDescription()).
							withChanged(updatedTask.getChanged()).
							withMaximumExecutionCount(updatedTask.getMaximumExecutionCount()).
							withDeleteAfterMaximumExecutionsReached(updatedTask.isDeleteAfterMaximumExecutionsReached()).
							withActions(updatedTask.getActions()).
							withSchedules(updatedTask.getSchedules()).
							build();
				}
			});

			// Clears the stored next fire time of every schedule in the new list, so no previously
			// computed time carries over to the edited schedules.
			for (AbstractSchedule s : schedules) {
				repository.updateScheduleMetadata(s.getId(), new TaskRepository.ScheduleMetadataUpdater() {
					@Override
					public ScheduleMetadata updateScheduleMetadata(ScheduleMetadata original) {
						return new ScheduleMetadata.ScheduleMetadataBuilder(original).withNextFireTime(null).build();
					}
				});
			}
		} else {
			// The new task's metadata is bound to the task's new id and to the enabled state
			// chosen in the panel.
			taskMetadataBuilder.withTaskId(updatedTask.getId()).withTaskEnabled(taskMetadataConfigurationPanel.isTaskEnabled());

			repository.addTask(updatedTask, taskMetadataBuilder.build());
			// "All tasks" is excluded by comparing names, and a group that was removed while the
			// window was open (index -1) is skipped without an error.
			if (this.group != null && this.group.equals("All tasks") == false) {
				if (taskGroupManager.indexOfGroup(this.group) != -1) { // only add to groups that still exist
					taskGroupManager.addTask(this.group, updatedTask.getId());
				}
			}
		}

		return true;
	}

}
