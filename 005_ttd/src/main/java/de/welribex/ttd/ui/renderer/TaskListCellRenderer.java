/*
 * Draws each row of the task list as one reusable Swing panel: schedule-type icons and a status
 * icon on the left, the task name and a column of text lines on the right.
 * getListCellRendererComponent reads the TaskContainer at the row index, clears a fixed pool of
 * labels, then calls the display helpers in a set order; each helper takes labels from one shared
 * iterator and adds them to the text panel. The viewOptions bit flags, fixed when the renderer is
 * built, decide both the layout made in the constructor and which lines are written. One animated
 * progress icon is shared by all rows and linked to the list on the first render.
 */
package de.welribex.ttd.ui.renderer;

import de.welribex.base.Starter;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.UIManager.FontSize;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.system.Platform;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractPredictableSchedule;
import de.welribex.ttd.scheduler.task.schedule.AbstractRestrictedTimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultType;
import de.welribex.ttd.scheduler.task.trigger.Trigger;
import de.welribex.ttd.ui.imaging.AnimatedImage;
import de.welribex.ttd.ui.model.TaskContainer;
import de.welribex.ttd.ui.model.TaskListModel;
import de.welribex.ttd.util.TaskResultUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.image.ImageObserver;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

/**
 * Renders a Task as a list cell, showing its schedule icons, its status and, depending on the view options,
 * its description, execution counts and schedule information.
 */
public class TaskListCellRenderer extends JPanel implements ListCellRenderer<TaskContainer>, ImageObserver {

	/**
	 * Bit set of ViewOption flags; the constructor reads LARGE_ICONS to build the layout and the
	 * render path reads the other flags per row.
	 */
	private int viewOptions;

	private final JLabel titleLabel = new JLabel();
	/**
	 * Right-hand part of the cell: the title on top, the pooled text lines below.
	 */
	private final JPanel informationPane = new JPanel(new BorderLayout());
	private final JPanel iconPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
	/**
	 * Three fixed slots for the interval, time and trigger schedule icons, in that order;
	 * setScheduleIcon hides any slot whose schedule type the task lacks.
	 */
	private final JLabel taskIconLabel1 = new JLabel("", SwingConstants.CENTER);
	private final JLabel taskIconLabel2 = new JLabel("", SwingConstants.CENTER);
	private final JLabel taskIconLabel3 = new JLabel("", SwingConstants.CENTER);
	/**
	 * Cleared and filled anew on every render with labels taken from labelsList.
	 */
	private final JPanel informationTextPanel = new JPanel(new VerticalFlowLayout());

	/**
	 * Left column holding the icon row and, depending on LARGE_ICONS, either the big status label
	 * or the small status text.
	 */
	private final JPanel leftPane = new JPanel(new VerticalFlowLayout());
	private final JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	/**
	 * Used only in small-icon mode, where statusLabel sits inline in the icon row and has no room
	 * for text under it.
	 */
	private final JLabel smallStatusTextLabel = new JLabel("", SwingConstants.CENTER);

	// icons for different states
	private AnimatedImage progressIcon;

	/**
	 * Error icons are the same in both icon sizes, so they are built here and not in setupImages.
	 */
	private final ImageIcon errorIcon = ImageBuilder.buildFor("/resources/task_status_error.png");
	private final ImageIcon errorIconDisabled = ImageBuilder.buildFor("/resources/task_status_error_disabled.png");
	/**
	 * Stays null until setupImages picks the large or small variant.
	 */
	private ImageIcon noScheduleIcon;
	private ImageIcon intervalScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_interval.png");
	private ImageIcon intervalScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_interval_disabled.png");
	private ImageIcon timeScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_time.png");
	private ImageIcon timeScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_time_disabled.png");
	private ImageIcon triggerScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_trigger.png");
	private ImageIcon triggerScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_trigger_disabled.png");

	/**
	 * Pool of 150 labels reused for every cell; helpers skip their line once the pool's iterator
	 * runs out, so a cell shows at most 150 text lines.
	 */
	private List<JLabel> labelsList;
	private LocalizationProvider localizationProvider;
	private UIManager uiManager;
	private ActionPackPluginManager actionPackPluginManager;

	/**
	 * @param viewOptions combination of the flags in ViewOption
	 */
	public TaskListCellRenderer(ActionPackPluginManager actionPackPluginManager, LocalizationProvider localizationProvider, UIManager uiManager, int viewOptions) {
		this.actionPackPluginManager = actionPackPluginManager;
		this.uiManager = uiManager;
		this.localizationProvider = localizationProvider;
		this.viewOptions = viewOptions;
		// The pool is filled once here so rendering a row never creates labels, only resets and
		// reuses them.
		this.labelsList = new ArrayList<JLabel>();

		// create label list
		for (int i = 0; i < 150; i++) {
			// Each pooled label gets the medium font and a transparent background so the row color
			// of informationPane shows through.
			JLabel label = new JLabel();
			label.setFont(uiManager.getFont(FontSize.MEDIUM));
			label.setOpaque(false);
			labelsList.add(label);
		}

		// In small-icon mode the status icon is the first item in the icon row, before the
		// schedule icons.
		if ((this.viewOptions & ViewOption.LARGE_ICONS) == 0) {
			iconPane.add(statusLabel);
		}
		iconPane.add(taskIconLabel1);
		iconPane.add(taskIconLabel2);
		iconPane.add(taskIconLabel3);

		iconPane.setOpaque(true);

		leftPane.add(iconPane);

		// In large-icon mode the status label goes below the icon row after a one-space spacer
		// label, and its text is drawn under the icon.
		if ((this.viewOptions & ViewOption.LARGE_ICONS) > 0) {
			leftPane.add(new JLabel(" "));
			leftPane.add(statusLabel);
		} else {
			JPanel smallStatusTextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			smallStatusTextPanel.setOpaque(false);
			smallStatusTextPanel.setBorder(null);
			smallStatusTextPanel.add(smallStatusTextLabel);
			leftPane.add(smallStatusTextPanel);
		}

		// style columns appropriately
		leftPane.setOpaque(true);

		// BorderLayout uses the WEST width as given, and its preferred height feeds the cell
		// height: 120 keeps large-icon rows at least that tall, while 1 lets the information pane
		// alone set the height.
		if ((this.viewOptions & ViewOption.LARGE_ICONS) > 0) {
			leftPane.setPreferredSize(new Dimension(uiManager.getPixelsForDots(100), 120));
		} else {
			leftPane.setPreferredSize(new Dimension(uiManager.getPixelsForDots(100), 1));
		}

		titleLabel.setFont(uiManager.getFont(FontSize.LARGE, Font.BOLD));
		titleLabel.setOpaque(false);

		statusLabel.setFont(uiManager.getFont(FontSize.MEDIUM));
		statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		statusLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		statusLabel.setOpaque(false);

		smallStatusTextLabel.setFont(uiManager.getFont(FontSize.MEDIUM));
		smallStatusTextLabel.setOpaque(false);

		this.informationTextPanel.setOpaque(false);

		// Four dots of empty space on every side keep the text off the row border.
		informationPane.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(4), uiManager.getPixelsForDots(4), uiManager.getPixelsForDots(4), uiManager
				.getPixelsForDots(4)));
		informationPane.setOpaque(true);
		informationPane.add(titleLabel, BorderLayout.NORTH);
		informationPane.add(informationTextPanel, BorderLayout.CENTER);

		// The renderer itself is the returned cell component, so the same panel is stamped for
		// every row and all state must be reset on each call.
		this.setLayout(new BorderLayout());
		this.add(leftPane, BorderLayout.WEST);
		this.add(informationPane, BorderLayout.CENTER);

		// must be called, so that progressIcon is properly initialized
		this.setupImages();
		// setupImages must run first, since it creates progressIcon; calling startAnimation before
		// it would dereference null.
		this.progressIcon.startAnimation();
	}

	/**
	 * Initialize images (depending on whether we display large icons or small icons
	 * See view options LARGE_ICONS
	 */
	private void setupImages() {
		// Both branches set the same fields; only the image resources differ between large and
		// small size.
		if ((this.viewOptions & ViewOption.LARGE_ICONS) > 0) {
			this.progressIcon = new AnimatedImage("/resources/images/progress/ProgressIndicator.1.png", "/resources/images/progress/ProgressIndicator.2.png",
					"/resources/images/progress/ProgressIndicator.3.png", "/resources/images/progress/ProgressIndicator.4.png",
					"/resources/images/progress/ProgressIndicator.5.png", "/resources/images/progress/ProgressIndicator.6.png",
					"/resources/images/progress/ProgressIndicator.7.png", "/resources/images/progress/ProgressIndicator.8.png");
			this.noScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_none.png");
			this.intervalScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_interval.png");
			this.intervalScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_interval_disabled.png");
			this.timeScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_time.png");
			this.timeScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_time_disabled.png");
			this.triggerScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_trigger.png");
			this.triggerScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_trigger_disabled.png");
		} else {
			this.progressIcon = new AnimatedImage("/resources/images/progress/ProgressIndicator_small.1.png", "/resources/images/progress/ProgressIndicator_small.2.png",
					"/resources/images/progress/ProgressIndicator_small.3.png", "/resources/images/progress/ProgressIndicator_small.4.png",
					"/resources/images/progress/ProgressIndicator_small.5.png", "/resources/images/progress/ProgressIndicator_small.6.png",
					"/resources/images/progress/ProgressIndicator_small.7.png", "/resources/images/progress/ProgressIndicator_small.8.png");
			this.noScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_none_small.png");
			this.intervalScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_interval_small.png");
			this.intervalScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_interval_small_disabled.png");
			this.timeScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_time_small.png");
			this.timeScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_time_small_disabled.png");
			this.triggerScheduleIcon = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_trigger_small.png");
			this.triggerScheduleIconDisabled = ImageBuilder.buildFor("/resources/images/scheduleTypes/schedule_type_trigger_small_disabled.png");
		}
	}

	/**
	 * Detaches the list and stops the shared animation; a later render relinks the list, because
	 * getListCellRendererComponent sets the observer whenever it is null.
	 */
	public void dispose() {
		this.progressIcon.setImageObserver(null);
		this.progressIcon.stopAnimation();
	}

	/**
	 * Links the progressIcon with the specified list (/ observer).
	 */
	@Override
	public Component getListCellRendererComponent(JList<? extends TaskContainer> list, TaskContainer value, int index, boolean isSelected, boolean cellHasFocus) {

		// nothing is rendered for index -1
		if (index > -1) {

			// mark list as an image observer for the progressIcon
			if (this.progressIcon.getImageObserver() == null) {
				// Done only once, on the first rendered row, since every row shares the one
				// progressIcon.
				this.progressIcon.setImageObserver(list);
			}

			// get properties from TaskContainer
			TaskContainer container = ((TaskListModel) list.getModel()).getElementAt(index);
			Task task = container.getTask();
			TaskMetadata metadata = container.getTaskMetadata();
			List<ScheduleMetadata> scheduleMetadatas = container.getScheduleMetadatas();

			// generate new textLabel
			{
				// The panel may still hold labels from the previous row rendered with this shared
				// component.
				this.informationTextPanel.removeAll();

				// clean up
				{
					// All 150 labels are reset, not only those used last time, because the number
					// used varies from row to row.
					for (JLabel label : labelsList) {
						label.setIcon(null);
						label.setDisabledIcon(null);
						label.setText("");
						// Schedule title lines are made bold further down; without this reset a
						// reused label would stay bold in the next row.
						label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
					}
				}

				// One iterator is passed through every helper below, so the order of these calls
				// is the order of lines in the cell.
				Iterator<JLabel> labelIterator = labelsList.iterator();

				this.titleLabel.setText(task.getName());

				if ((this.viewOptions & ViewOption.DESCRIPTION) > 0) {
					addDescription(task, labelIterator);
				}

				setScheduleIcon(container);

				// animate status symbol (depending on whether this task is currently working (it has a Schedule set)
				// or whether we show the standard "not working" status symbol
				setStatusIcon(container, list);

				// display execution count
				boolean wasLastLabelUsed = false;
				// wasLastLabelUsed records whether the previous block ended with written text, so
				// the next block knows whether a blank spacer line is needed.
				if ((this.viewOptions & ViewOption.EXECUTION_COUNT) > 0) {
					wasLastLabelUsed = displayExecutionCount(metadata, labelIterator);
				}

				// show maximum execution count only if it is greater than 0
				if (task.getMaximumExecutionCount().compareTo(BigInteger.ZERO) > 0) {
					// Example: with EXECUTION_COUNT set the counts block already began with a
					// blank line, so the maximum line follows it directly; with EXECUTION_COUNT
					// clear a blank line is added first.
					if ((this.viewOptions & ViewOption.MAXIMUM_EXECUTION_COUNT) > 0) {

						// only add empty label if nothing has been written to the last label
						if (wasLastLabelUsed == false) {
							addEmptyLabel(labelIterator);
						}

						displayMaximumExecutionCount(task, labelIterator);
						wasLastLabelUsed = true;
					}
				}

				// show aggregated schedule information (across all uses Schedules) at top
				if ((this.viewOptions & ViewOption.SCHEDULES) == 0) {

					// only add empty label if nothing has been written to the last label
					if (wasLastLabelUsed == false) {
						// The summary over all schedules is shown only when per-schedule details
						// are switched off.
						addEmptyLabel(labelIterator);
					}

					displayAggregatedScheduleInformation(container, metadata, labelIterator);

				}

				// display information to each Schedule
				for (AbstractSchedule schedule : task.getSchedules()) {
					// The inner loop pairs each schedule with its metadata by id; the break after
					// a match means only the first matching metadata is shown per schedule.
					for (ScheduleMetadata scheduleMetadata : scheduleMetadatas) {
						if (scheduleMetadata.getScheduleId().equals(schedule.getId())) {
							// should this Schedule be displayed
							if ((this.viewOptions & ViewOption.SCHEDULES) != 0 || schedule instanceof Trigger) {
								// Together with the enclosing test, a non-Trigger schedule is
								// shown only with SCHEDULES set and a Trigger only with TRIGGERS
								// set; SCHEDULES alone never shows triggers.
								if ((this.viewOptions & ViewOption.TRIGGERS) != 0 || !(schedule instanceof Trigger)) {
									// add empty line
									addEmptyLabel(labelIterator);

									// show schedule type
									if (labelIterator.hasNext()) {
										// Every Trigger subclass shares one title key built from
										// the Trigger name, while other schedules use their own
										// class name.
										String scheduleName = schedule.getClass().getSimpleName();
										if (schedule instanceof Trigger) {
											scheduleName = Trigger.class.getSimpleName();
										}

										JLabel label = labelIterator.next();
										label.setText(localizationProvider.getLocalizedString("schedule." + scheduleName + ".title") + ":");
										// Bold marks the schedule heading; the cleanup step resets
										// it to plain on the next render.
										label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
										this.informationTextPanel.add(label);
									}

									// validity period
									if (this.displayScheduleValidityPeriod(schedule, this.informationTextPanel, labelIterator)) {
										// A blank line separates the validity period from the
										// details only when a period line was written.
										addEmptyLabel(labelIterator);
									}

									// occurrence with exact values
									displayOccurrence(schedule, this.informationTextPanel, labelIterator);
									displayTriggers(schedule, this.informationTextPanel, labelIterator);
									displayLastSuccessfulStartTime(scheduleMetadata, labelIterator);
									displayLastExecutionStatus(scheduleMetadata, this.informationTextPanel, metadata.isTaskEnabled(), labelIterator);
									displayNextFireTime(container, schedule, scheduleMetadata, labelIterator);
									// Leaves the metadata loop after the first match, so one
									// schedule yields at most one block.
									break;
								}
							}
						}
					}
				}
			}

			// set row colors and styles
			setRowColorsAndStyles(list, index, isSelected, metadata.isTaskEnabled());
		}

		// Returned even for index -1, in which case the panel keeps whatever the last render left
		// in it.
		return this;
	}

	private void displayAggregatedScheduleInformation(TaskContainer container, TaskMetadata taskMetadata, Iterator<JLabel> labelIterator) {
		// Four picks over all schedule metadata: latest successful start, latest result, earliest
		// next fire time (or the executing schedule) and the first entry as fallback.
		ScheduleMetadata lastSuccessfulStart = null;
		ScheduleMetadata lastExecutionResult = null;
		ScheduleMetadata aggregatedScheduleMetadata = null;
		ScheduleMetadata firstScheduleMetadata = null;

		// first initialize values from related ScheduleMetadatas
		for (ScheduleMetadata metadata : container.getScheduleMetadatas()) {

			if (firstScheduleMetadata == null) {
				firstScheduleMetadata = metadata;
			}

			// set last successful start if not set or if more current
			if (metadata.getSuccessfulStart() != null) {
				// Example: starts at 09:00 and 11:00 on two schedules leave the 11:00 entry as
				// lastSuccessfulStart.
				if (lastSuccessfulStart == null || lastSuccessfulStart.getSuccessfulStart().before(metadata.getSuccessfulStart())) {
					lastSuccessfulStart = metadata;
				}
			}

			// maintain aggregatedScheduleMetadata
			if (metadata.getNextFireTime() != null) {

				// if any one is set at all
				if (aggregatedScheduleMetadata == null) {
					// The first entry with a next fire time is taken as is; later ones replace it
					// only if they fire earlier.
					aggregatedScheduleMetadata = metadata;
				} else {

					// is the new one earlier
					if (aggregatedScheduleMetadata.getNextFireTime() != null && aggregatedScheduleMetadata.getNextFireTime().after(metadata.getNextFireTime())) {
						// The null guard matters once the executing schedule's entry, which may
						// have no fire time, has been chosen: later entries cannot replace it.
						aggregatedScheduleMetadata = metadata;
					}
				}

			} else if (container.getCurrentSchedule() != null) {

				// is currently executed Schedule ?
				if (container.getCurrentSchedule().getId().equals(metadata.getScheduleId())) {
					// An entry without a fire time is picked only if it belongs to the schedule
					// now running, so the summary can show its current action.
					aggregatedScheduleMetadata = metadata;
				}
			}

			// maintain lastExecutionResultReason
			if (metadata.getResultTime() != null) {

				// if any one is set at all
				if (lastExecutionResult == null) {
					// Keeps the entry with the newest result time across all schedules.
					lastExecutionResult = metadata;
				} else {

					// is the new one newer
					if (metadata.getResultTime().after(lastExecutionResult.getResultTime())) {
						lastExecutionResult = metadata;
					}
				}
			}
		}

		// With no successful start anywhere, the first entry is used so
		// displayLastSuccessfulStartTime can still print its "never executed" line when that entry
		// has no start.
		if (lastSuccessfulStart == null) {
			lastSuccessfulStart = firstScheduleMetadata;
		} else {

			// a result older than the last successful start is not shown
			if (lastExecutionResult != null) {
				// Example: last success at 10:00 and an error at 09:00 hides the error; an error
				// at 11:00 is still shown.
				if (lastExecutionResult.getResultTime().before(lastSuccessfulStart.getSuccessfulStart())) {
					lastExecutionResult = null;
				}
			}
		}

		// build display information
		if (lastSuccessfulStart != null) {
			// Null only when the container has no schedule metadata at all.
			displayLastSuccessfulStartTime(lastSuccessfulStart, labelIterator);
		}

		if (lastExecutionResult != null) {
			displayLastExecutionStatus(lastExecutionResult, this.informationTextPanel, taskMetadata.isTaskEnabled(), labelIterator);
		}

		if (aggregatedScheduleMetadata != null) {

			// find corresponding schedule and display its nextFireTime
			for (AbstractSchedule schedule : container.getTask().getSchedules()) {
				// Looks up the schedule object by id because displayNextFireTime needs the
				// schedule's type and id, not only its metadata.
				if (schedule.getId().equals(aggregatedScheduleMetadata.getScheduleId())) {
					displayNextFireTime(container, schedule, aggregatedScheduleMetadata, labelIterator);
					break;
				}
			}
		} else {
			if (labelIterator.hasNext()) {
				final JLabel label = labelIterator.next();
				// With no usable fire time the line reads "calculating ..." while any schedule
				// awaits recalculation.
				if (container.getRecalculateSchedules() != null && !container.getRecalculateSchedules().isEmpty()) {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.calculating") + " ...");
				} else {
					if (labelIterator.hasNext()) {
						// The label is added to the panel in both branches; here it gets a single
						// space only if another pooled label remains, else it keeps the empty text
						// from the cleanup step.
						label.setText(" ");
					}
				}
				this.informationTextPanel.add(label);
			}
		}
	}

	/**
	 * Adds the description to the panel.
	 * Longer descriptions are cut off after 11 lines.
	 * 
	 * @param task
	 * @param labelIterator
	 */
	private void addDescription(Task task, Iterator<JLabel> labelIterator) {
		// The pattern splits on both Windows and Unix line endings, so "a\r\nb" gives two lines.
		String[] descriptionLines = task.getDescription().split("\\r?\\n");
		int addedLines = 0;
		for (String line : descriptionLines) {

			if (labelIterator.hasNext()) {

				// if the line is blank, replace it with " " so that at least the height is preserved
				if (line.equals("") && descriptionLines.length > 1) {
					// An empty label has no height, so blank lines inside a multi-line description
					// become one space; a single empty description stays empty.
					line = " ";
				}

				final JLabel label = labelIterator.next();
				label.setText(line);
				this.informationTextPanel.add(label);
				addedLines++;
			}

			// stop after 11 lines and show "..."
			if (addedLines > 10) {
				// The check runs after each added line, so the ellipsis follows the eleventh line
				// whether or not more lines exist, and the loop then stops.
				if (labelIterator.hasNext()) {
					final JLabel label = labelIterator.next();
					label.setText("...");
					this.informationTextPanel.add(label);
				}
				break;
			}
		}
	}

	private void setRowColorsAndStyles(JList<? extends TaskContainer> list, int index, boolean isSelected, boolean taskIsEnabled) {
		// All rows but the last have no bottom border, so the three-dot top border of the next row
		// acts as the divider and no double line appears; the last row gets a bottom border.
		if (index < list.getModel().getSize() - 1) {
			this.setBorder(BorderFactory.createMatteBorder(uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(0), uiManager
					.getPixelsForDots(3), Color.WHITE));
		} else {
			this.setBorder(BorderFactory.createMatteBorder(uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(3), uiManager
					.getPixelsForDots(3), Color.WHITE));
		}

		// Selected rows take the list's selection colors; unselected rows take one of two fixed
		// backgrounds, depending on whether the task is enabled.
		if (isSelected) {
			this.informationPane.setBackground(list.getSelectionBackground());
			this.iconPane.setBackground(list.getSelectionBackground());
			this.leftPane.setBackground(list.getSelectionBackground());
			this.titleLabel.setForeground(list.getSelectionForeground());
			this.statusLabel.setForeground(list.getSelectionForeground());
			this.smallStatusTextLabel.setForeground(list.getSelectionForeground());
		} else {

			// The enabled state picks the background only when the row is not selected; a selected
			// disabled row still uses the selection background.
			if (taskIsEnabled) {
				this.informationPane.setBackground(TaskTillDawnConstants.BRIGHT_AND_SHINY);
				this.iconPane.setBackground(TaskTillDawnConstants.BRIGHT_AND_SHINY);
				this.leftPane.setBackground(TaskTillDawnConstants.BRIGHT_AND_SHINY);
			} else {
				this.informationPane.setBackground(TaskTillDawnConstants.BRIGHTER_AND_SHINY);
				this.iconPane.setBackground(TaskTillDawnConstants.BRIGHTER_AND_SHINY);
				this.leftPane.setBackground(TaskTillDawnConstants.BRIGHTER_AND_SHINY);
			}
			this.titleLabel.setForeground(list.getForeground());
			this.statusLabel.setForeground(list.getForeground());
			this.smallStatusTextLabel.setForeground(list.getForeground());
		}

		// On Windows a disabled task is drawn by setting light gray text; on other platforms the
		// labels are disabled so the look and feel draws them and their disabled icons.
		if (Starter.getApplication().getPlatform() == Platform.WINDOWS) {
			if (taskIsEnabled == false) {
				this.titleLabel.setForeground(Color.LIGHT_GRAY);
				this.statusLabel.setForeground(Color.LIGHT_GRAY);
				this.smallStatusTextLabel.setForeground(Color.LIGHT_GRAY);
			}
		} else {
			this.titleLabel.setEnabled(taskIsEnabled);
			this.statusLabel.setEnabled(taskIsEnabled);
			this.smallStatusTextLabel.setEnabled(taskIsEnabled);
		}

		// The same color and enabled rules are applied to every pooled label, used or not, so a
		// label reused in the next row starts from this row's state.
		for (JLabel label : labelsList) {
			if (isSelected) {
				label.setForeground(list.getSelectionForeground());
			} else {
				label.setForeground(list.getForeground());
			}

			if (Starter.getApplication().getPlatform() == Platform.WINDOWS) {
				if (taskIsEnabled == false) {
					label.setForeground(Color.LIGHT_GRAY);
				}
			} else {
				label.setEnabled(taskIsEnabled);
			}
		}

	}

	/**
	 * Shows the current action of an executing schedule, otherwise its next fire time.
	 * 
	 * @param container
	 * @param schedule
	 * @param scheduleMetadata
	 * @param labelIterator
	 */
	private void displayNextFireTime(TaskContainer container, AbstractSchedule schedule, ScheduleMetadata scheduleMetadata, Iterator<JLabel> labelIterator) {
		// only display if there are labels left
		if (labelIterator.hasNext()) {
			Date nextFireTime = null;

			// The running schedule is matched by id; for it the line shows what is being executed
			// instead of a fire time.
			if (container.getCurrentSchedule() != null && container.getCurrentSchedule().getId().equals(schedule.getId())) {

				// currently executing: show the current action (if any) instead of the next fire time
				final JLabel label = labelIterator.next();
				if (container.getCurrentAction() == null) {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.taskIsBeingExecuted") + " ...");
				} else {
					try {

						// The current action's type name is resolved to its action class to fetch
						// that class's localized title.
						Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass = actionPackPluginManager.getActionClassForName(container.getCurrentAction().getType());
						label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.currentAction") + ": "
								+ actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "title", null));
					} catch (UnknownActionException e) {
						// An action type the plugin manager does not know leaves the line empty
						// rather than failing the render.
						label.setText("");
					}
				}
				this.informationTextPanel.add(label);

			} else {

				// A disabled task gets no next-fire-time line at all.
				if (container.getTaskMetadata().isTaskEnabled()) {

					if (scheduleMetadata.getNextFireTime() != null) {
						nextFireTime = scheduleMetadata.getNextFireTime();

						final JLabel label = labelIterator.next();
						// Example: a fire time is passed as a short date and a medium time string,
						// the two arguments of the localized pattern.
						label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.nextPlannedExecution", new Object[] {
								DateFormat.getDateInstance(DateFormat.SHORT).format(nextFireTime), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(nextFireTime) }));
						this.informationTextPanel.add(label);
					} else {

						if (schedule instanceof AbstractPredictableSchedule) {
							// Only predictable schedules without a fire time get a line; for
							// others nothing is written.
							if (container.getRecalculateSchedules() != null && !container.getRecalculateSchedules().isEmpty()) {

								// show "calculating" only if this schedule is among those being recalculated
								for (AbstractSchedule recalculatingSchedule : container.getRecalculateSchedules()) {

									// If other schedules of the task await recalculation but this
									// one does not, no line is written.
									if (recalculatingSchedule.getId().equals(schedule.getId())) {
										final JLabel label = labelIterator.next();
										label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.calculating") + " ...");
										this.informationTextPanel.add(label);
										break;
									}
								}
							} else {

								// no next fire time and not marked for recalculation: show an empty line
								final JLabel label = labelIterator.next();
								// A single space keeps the line's height when nothing is pending.
								label.setText(" ");
								this.informationTextPanel.add(label);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the progress icon while the task is executing, otherwise the "no schedule" icon.
	 * The animation is stopped only if no task in the list is executing.
	 * 
	 * @param taskContainer
	 * @param list
	 */
	private void setStatusIcon(TaskContainer taskContainer, JList<? extends TaskContainer> list) {
		// A non-null current schedule marks the task as executing; the shared progress icon is
		// shown for normal and disabled state alike.
		if (taskContainer.getCurrentSchedule() != null) {
			this.statusLabel.setText("");
			this.statusLabel.setIcon(this.progressIcon);
			this.statusLabel.setDisabledIcon(this.progressIcon);
			this.smallStatusTextLabel.setText("");
			// Starting is done on every render of a running row, so rendering any running row
			// brings the animation back after it was stopped.
			this.progressIcon.startAnimation();

			// The status text goes under the icon in large-icon mode and into the separate small
			// label otherwise.
			if (taskContainer.getCurrentStatusText() != null) {
				if ((this.viewOptions & ViewOption.LARGE_ICONS) > 0) {
					this.statusLabel.setText(taskContainer.getCurrentStatusText());
				} else {
					this.smallStatusTextLabel.setText(taskContainer.getCurrentStatusText());
				}
			}
		} else {
			// Both status texts are cleared so text from a running row rendered earlier does not
			// remain.
			this.statusLabel.setText("");
			this.statusLabel.setIcon(this.noScheduleIcon);
			this.statusLabel.setDisabledIcon(this.noScheduleIcon);
			this.smallStatusTextLabel.setText("");

			// if there is an element that is running, dont' stop the progressIcon
			boolean stopIcon = true;

			ListModel<?> model = list.getModel();
			int size = model.getSize();

			// Because every row shares one progressIcon, stopping it while rendering an idle row
			// would freeze the spinner of any running row; so the whole model is scanned first,
			// which costs one pass per idle row.
			for (int i = 0; i < size; i++) {

				if (((TaskContainer) model.getElementAt(i)).getCurrentSchedule() != null) {
					stopIcon = false;
					break;
				}
			}

			// Reached only when no row in the model has a current schedule.
			if (stopIcon) {
				this.progressIcon.stopAnimation();
			}
		}
	}

	/**
	 * Shows time and reason of the last execution if it ended with an error or a warning.
	 * 
	 * @param scheduleMetadata
	 * @param textLabel
	 * @param taskIsEnabled
	 * @param labelIterator
	 */
	private void displayLastExecutionStatus(ScheduleMetadata scheduleMetadata, JPanel textLabel, boolean taskIsEnabled, Iterator<JLabel> labelIterator) {

		// Only ERROR and WARNING results produce lines; any other result type, or a missing result
		// time, writes nothing.
		ResultType resultType = scheduleMetadata.getResultType();

		// display some execution status text
		if (ResultType.ERROR.equals(resultType) || ResultType.WARNING.equals(resultType)) {

			Date date = scheduleMetadata.getResultTime();

			if (date != null) {
				// info if something went wrong
				if (labelIterator.hasNext()) {
					final JLabel label = labelIterator.next();
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.lastExecutionFailure",
							new Object[] { DateFormat.getDateInstance(DateFormat.SHORT).format(date), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date) }));
					textLabel.add(label);
				}

				if (labelIterator.hasNext()) {
					final JLabel label = labelIterator.next();
					// An enabled task shows the normal error icon with a disabled variant for when
					// the label is disabled; a disabled task gets the disabled icon in both cases,
					// which matters on Windows where labels stay enabled.
					if (taskIsEnabled) {
						label.setIcon(this.errorIcon);
						label.setDisabledIcon(this.errorIconDisabled);
					} else {
						label.setIcon(this.errorIconDisabled);
						label.setDisabledIcon(this.errorIconDisabled);
					}

					// The second line shows the localized reason text, with the error icon in
					// front of it.
					label.setText(TaskResultUtil.getLocalizedTextForResult(localizationProvider, scheduleMetadata.getResultReason(), scheduleMetadata.getResultDescription()));
					textLabel.add(label);
				}
			}
		}
	}

	/**
	 * Shows one icon per schedule type used by the task.
	 * 
	 * @param taskContainer
	 */
	private void setScheduleIcon(TaskContainer taskContainer) {

		// The labels are re-enabled first because the shared renderer may still carry the disabled
		// state of the previous row.
		this.taskIconLabel1.setEnabled(true);
		this.taskIconLabel2.setEnabled(true);
		this.taskIconLabel3.setEnabled(true);

		boolean timedSchedules = false;
		boolean intervalSchedules = false;
		boolean triggerSchedules = false;
		// Each flag is set at most once, so a task with two interval schedules still shows one
		// interval icon.
		for (AbstractSchedule schedule : taskContainer.getTask().getSchedules()) {
			if (schedule instanceof IntervalSchedule) {
				intervalSchedules = true;
			} else if (schedule instanceof TimeSchedule) {
				timedSchedules = true;
			} else if (schedule instanceof Trigger) {
				triggerSchedules = true;
			}
		}

		// All three slots are cleared and hidden so the FlowLayout leaves no gap for a missing
		// schedule type.
		this.taskIconLabel1.setIcon(null);
		this.taskIconLabel1.setDisabledIcon(null);
		this.taskIconLabel1.setVisible(false);

		this.taskIconLabel2.setIcon(null);
		this.taskIconLabel2.setDisabledIcon(null);
		this.taskIconLabel2.setVisible(false);

		this.taskIconLabel3.setIcon(null);
		this.taskIconLabel3.setDisabledIcon(null);
		this.taskIconLabel3.setVisible(false);

		// set first icon
		if (intervalSchedules) {
			// Slot order is fixed: interval, then time, then trigger, whatever the order of the
			// task's schedules.
			this.taskIconLabel1.setIcon(this.intervalScheduleIcon);
			this.taskIconLabel1.setDisabledIcon(this.intervalScheduleIconDisabled);
			this.taskIconLabel1.setVisible(true);
		}

		// set second icon
		if (timedSchedules) {
			this.taskIconLabel2.setIcon(this.timeScheduleIcon);
			this.taskIconLabel2.setDisabledIcon(this.timeScheduleIconDisabled);
			this.taskIconLabel2.setVisible(true);
		}

		// set (optional) third icon
		if (triggerSchedules) {
			this.taskIconLabel3.setIcon(this.triggerScheduleIcon);
			this.taskIconLabel3.setDisabledIcon(this.triggerScheduleIconDisabled);
			this.taskIconLabel3.setVisible(true);
		}

		// Disabling the labels makes them draw the disabled icons set above.
		if (!taskContainer.getTaskMetadata().isTaskEnabled()) {
			taskIconLabel1.setEnabled(false);
			taskIconLabel2.setEnabled(false);
			taskIconLabel3.setEnabled(false);
		}
	}


	/**
	 * @param taskMetadata
	 * @param labelIterator
	 */
	private boolean displayExecutionCount(TaskMetadata taskMetadata, Iterator<JLabel> labelIterator) {
		// Always starts with a blank spacer line if a label is left; returns true only if the
		// count line itself was written.
		boolean wasLabelUsed = false;
		addEmptyLabel(labelIterator);
		if (labelIterator.hasNext()) {

			final JLabel label = labelIterator.next();

			String successLabelKey = "renderer.TaskListCellRenderer.label.successfulExecutions";
			String totalLabelKey = "renderer.TaskListCellRenderer.label.totalTries";

			// use singular for text label when appropriate
			if (taskMetadata.getSuccessfulExecutionCount().compareTo(BigInteger.ONE) == 0) {
				// Singular keys are chosen only for a count of exactly one; example: 1 success of
				// 3 tries uses the singular success key and the plural tries key.
				successLabelKey = "renderer.TaskListCellRenderer.label.successfulExecution";
			}
			if (taskMetadata.getTotalExecutionCount().compareTo(BigInteger.ONE) == 0) {
				totalLabelKey = "renderer.TaskListCellRenderer.label.totalTry";
			}

			// Both counts go on one line, joined by a comma.
			label.setText(localizationProvider.getLocalizedString(successLabelKey, new Object[] { String.valueOf(taskMetadata.getSuccessfulExecutionCount()) }) + ", "
					+ localizationProvider.getLocalizedString(totalLabelKey, new Object[] { String.valueOf(taskMetadata.getTotalExecutionCount()) }));
			this.informationTextPanel.add(label);

			wasLabelUsed = true;
		}

		return wasLabelUsed;
	}

	/**
	 * @param labelIterator
	 */
	private void addEmptyLabel(Iterator<JLabel> labelIterator) {
		// A single space rather than an empty string keeps the spacer line at full height.
		if (labelIterator.hasNext()) {
			final JLabel label = labelIterator.next();
			label.setText(" ");
			this.informationTextPanel.add(label);
		}
	}

	/**
	 * @param task
	 * @param labelIterator
	 */
	private void displayMaximumExecutionCount(Task task, Iterator<JLabel> labelIterator) {
		if (task.getMaximumExecutionCount().compareTo(BigInteger.ZERO) > 0) {
			// show maximum execution count only if it is greater than 0
			if (labelIterator.hasNext()) {
				final JLabel label = labelIterator.next();

				// The text differs by what happens once the maximum is reached: the task is
				// deleted or disabled.
				if (task.isDeleteAfterMaximumExecutionsReached()) {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.deleteAfterMaximumExecutionsReached",
							new Object[] { String.valueOf(task.getMaximumExecutionCount()) }));
				} else {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.disableAfterMaximumExecutionsReached",
							new Object[] { String.valueOf(task.getMaximumExecutionCount()) }));
				}
				this.informationTextPanel.add(label);
			}
		}
	}

	/**
	 * @param schedule
	 * @param textLabel
	 * @param labelIterator
	 */
	private boolean displayScheduleValidityPeriod(AbstractSchedule schedule, JPanel textLabel, Iterator<JLabel> labelIterator) {
		// Returns true only when a line was written, so the caller adds its spacer only then.
		boolean wasLabelUsed = false;

		if (schedule.getValidFrom() != null || schedule.getValidUntil() != null) {
			if (labelIterator.hasNext()) {
				final JLabel label = labelIterator.next();
				// Three texts cover both bounds, only a start or only an end; the dates are passed
				// as they are to the localized pattern.
				if (schedule.getValidFrom() != null && schedule.getValidUntil() != null) {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.scheduleValidFromUntil", new Object[] { schedule.getValidFrom(),
							schedule.getValidUntil() }));
				} else if (schedule.getValidFrom() != null) {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.scheduleValidFrom", new Object[] { schedule.getValidFrom() }));
				} else if (schedule.getValidUntil() != null) {
					label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.scheduleValidUntil", new Object[] { schedule.getValidUntil() }));
				}
				textLabel.add(label);

				wasLabelUsed = true;
			}
		}

		return wasLabelUsed;
	}

	/**
	 * @param schedule
	 * @param textLabel
	 * @param labelIterator
	 */
	private void displayOccurrence(AbstractSchedule schedule, JPanel textLabel, Iterator<JLabel> labelIterator) {
		// The label is taken from the pool before the schedule type is tested; only restricted
		// time schedules, and of those only interval and time schedules, write text.
		if (labelIterator.hasNext()) {
			final JLabel label = labelIterator.next();

			if (schedule instanceof AbstractRestrictedTimeSchedule) {

				// describes on which days the schedule occurs
				StringBuilder sb = new StringBuilder(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.onEveryDay"));

				// The default text is "on every day", used when neither weekdays nor a day of
				// month restrict the schedule.
				AbstractRestrictedTimeSchedule restrictedTimeSchedule = (AbstractRestrictedTimeSchedule) schedule;

				// handle weekdays (bit 1 = monday ... bit 64 = sunday)
				if (restrictedTimeSchedule.getWeekdays() < 127) {
					// A value below 127 means not all seven weekday bits are set; example: 5 sets
					// bits 1 and 4 and gives "Monday, Wednesday".
					boolean firstWeekday = true;
					// firstWeekday puts a space before the first day name and a comma before each
					// later one.
					sb = new StringBuilder(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.onTheFollowingDays")).append(":");

					if ((restrictedTimeSchedule.getWeekdays() & 1) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.monday"));
						firstWeekday = false;
					}
					if ((restrictedTimeSchedule.getWeekdays() & 2) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.tuesday"));
						firstWeekday = false;
					}
					if ((restrictedTimeSchedule.getWeekdays() & 4) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.wednesday"));
						firstWeekday = false;
					}
					if ((restrictedTimeSchedule.getWeekdays() & 8) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.thursday"));
						firstWeekday = false;
					}
					if ((restrictedTimeSchedule.getWeekdays() & 0x10) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.friday"));
						firstWeekday = false;
					}
					if ((restrictedTimeSchedule.getWeekdays() & 0x20) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.saturday"));
						firstWeekday = false;
					}
					if ((restrictedTimeSchedule.getWeekdays() & 0x40) != 0) {
						sb.append(firstWeekday ? " " : ", ").append(localizationProvider.getLocalizedString("common.day.sunday"));
					}
				}

				// handle day of month
				if (restrictedTimeSchedule.getDayOfMonth() > 0) {
					// A day of month above zero replaces the weekday text entirely, so the weekday
					// list is not shown alongside it.
					sb = new StringBuilder(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.every")).append(" ");
					// Values 1 to 31 give a numbered day; anything above uses the "last day" text.
					if (restrictedTimeSchedule.getDayOfMonth() < 32) {
						int dayOfMonth = restrictedTimeSchedule.getDayOfMonth();
						// The key ends in an English ordinal suffix: 1, 21, 31 take "st", 2, 22
						// "nd", 3, 23 "rd", and 11, 12, 13 and all others "th", so 22 looks up
						// "dayOfMonth.22nd".
						sb.append(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.dayOfMonth." + dayOfMonth
								+ (dayOfMonth % 10 == 1 && dayOfMonth != 11
										? "st"
										: (dayOfMonth % 10 == 2 && dayOfMonth != 12
												? "nd"
												: (dayOfMonth % 10 == 3 && dayOfMonth != 13
														? "rd"
														: "th")))));
					} else {
						sb.append(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.dayOfMonth.last"));
					}
					sb.append(" ").append(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.XthDayOfTheMonth"));

				}

				// handle time
				if (restrictedTimeSchedule instanceof IntervalSchedule) {

					IntervalSchedule intervalSchedule = (IntervalSchedule) restrictedTimeSchedule;

					String timeUnit = localizationProvider.getLocalizedString("common.timeunit.seconds");
					// The interval is shown in the largest whole unit: 172800 seconds gives 2
					// days, 7200 gives 2 hours, 90 stays 90 seconds.
					int value = intervalSchedule.getIntervalInSeconds();

					// if the interval schedule can be displayed in a bigger time unit - then use that
					if (value % 86400 == 0) {
						value = value / 86400;
						timeUnit = localizationProvider.getLocalizedString("common.timeunit.days");
					} else if (value % 3600 == 0) {
						value = value / 3600;
						timeUnit = localizationProvider.getLocalizedString("common.timeunit.hours");
					} else if (value % 60 == 0) {
						value = value / 60;
						timeUnit = localizationProvider.getLocalizedString("common.timeunit.minutes");
					}

					// The day text built above is passed as the third argument, after value and
					// unit.
					StringBuilder sb2 = new StringBuilder(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.intervalScheduleOccurrence", new Object[] {
							value, timeUnit, sb }));

					// handle interval start and end
					if (intervalSchedule.getIntervalStart() != null && intervalSchedule.getIntervalEnd() != null) {
						// The time window is added only when both its start and its end are set.
						sb2.append(" ").append(
								localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.intervalBetween", new Object[] {
										DateFormat.getTimeInstance(DateFormat.SHORT).format(intervalSchedule.getIntervalStart()),
										DateFormat.getTimeInstance(DateFormat.SHORT).format(intervalSchedule.getIntervalEnd()) }));
					}

					label.setText(sb2.toString());
					textLabel.add(label);

				} else if (restrictedTimeSchedule instanceof TimeSchedule) {
					// A time schedule shows its fixed time as a medium time string together with
					// the day text.
					TimeSchedule timeSchedule = (TimeSchedule) restrictedTimeSchedule;

					StringBuilder sb2 = new StringBuilder(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.timeScheduleOccurrence", new Object[] {
							DateFormat.getTimeInstance(DateFormat.MEDIUM).format(timeSchedule.getSpecifiedTime()), sb }));
					label.setText(sb2.toString());
					textLabel.add(label);
				}

			}
		}
	}

	/**
	 * @param schedule
	 * @param textLabel
	 * @param labelIterator
	 */
	private void displayTriggers(AbstractSchedule schedule, JPanel textLabel, Iterator<JLabel> labelIterator) {

		if (schedule instanceof Trigger) {
			if (labelIterator.hasNext()) {
				final JLabel label = labelIterator.next();
				// The trigger's own class name selects its title, unlike the heading line, which
				// uses the shared Trigger key.
				label.setText(localizationProvider.getLocalizedString("trigger." + schedule.getClass().getSimpleName() + ".title"));
				textLabel.add(label);
			}
		}

	}

	/**
	 * @param scheduleMetadata
	 * @param labelIterator
	 */
	private void displayLastSuccessfulStartTime(ScheduleMetadata scheduleMetadata, Iterator<JLabel> labelIterator) {
		if (labelIterator.hasNext()) {
			Date starttime;

			// A successful start is shown with date and time; without it, "never executed" appears
			// only if no start is recorded at all.
			if (scheduleMetadata.getSuccessfulStart() != null) {
				starttime = scheduleMetadata.getSuccessfulStart();

				final JLabel label = labelIterator.next();
				label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.lastSuccessfulExecution",
						new Object[] { DateFormat.getDateInstance(DateFormat.SHORT).format(starttime), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(starttime) }));
				this.informationTextPanel.add(label);

			} else if (scheduleMetadata.getStart() == null) {
				// task has never been executed before
				final JLabel label = labelIterator.next();
				// A schedule that started but never succeeded matches neither branch and writes no
				// line.
				label.setText(localizationProvider.getLocalizedString("renderer.TaskListCellRenderer.label.neverExecuted"));
				this.informationTextPanel.add(label);
			}
		}
	}

	/**
	 * Describes the possible options that can be applied to change how this renderer shows the different
	 * Task and Schedule metadata values.
	 */
	public static class ViewOption {

		/**
		 * The flags are distinct powers of two, to be combined with bitwise OR; example:
		 * DESCRIPTION | SCHEDULES gives 18.
		 */
		public final static int LARGE_ICONS = 1;

		public final static int DESCRIPTION = 2;

		public final static int EXECUTION_COUNT = 4;

		public final static int MAXIMUM_EXECUTION_COUNT = 8;

		public final static int SCHEDULES = 16;

		public final static int TRIGGERS = 32;
	}
}
