package de.welribex.ttd.ui.frame;

import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.list.JExtendedList;
import de.welribex.base.ui.splitpane.JExtendedSplitPane;
import de.welribex.base.util.UIUtil;
import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.group.exception.NameTooLongException;
import de.welribex.ttd.group.listener.TaskGroupEventListener;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.TaskScheduler;
import de.welribex.ttd.scheduler.listener.TaskEventListener;
import de.welribex.ttd.scheduler.listener.TaskSchedulerEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.UnknownSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.Trigger;
import de.welribex.ttd.ui.model.TaskContainer;
import de.welribex.ttd.ui.model.TaskListModel;
import de.welribex.ttd.ui.renderer.GroupListCellRenderer;
import de.welribex.ttd.ui.renderer.TaskListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window of the application (task-list). Can also be opened for a specific group. The task list
 * allows the creation, removal and configuration of tasks.
 *
 */
public class TaskListFrame extends AbstractApplicationWindow<TaskTillDawnApplicationContext> {

	private final Logger logger = Logger.getLogger(TaskListFrame.class.getName());

	// UI - Main tool bar:
	private JButton runButton, stopButton, addButton, editButton, duplicateButton, viewLogButton,
	removeButton, donateButton;

	// UI - Side tool bar:
	private JButton addGroupButton, editGroupButton, openInWindowButton, removeGroupButton;

	// UI - Task or group list:
	private JList<String> groupList;
	/**
	 * Rows of the currently selected group only; the custom list type adds the drop hint text
	 * shown in groupSelectionChanged.
	 */
	private JExtendedList<TaskContainer> taskList;
	/**
	 * The same scroll pane is placed either inside splitPane or directly in the frame, and
	 * setSidebarVisible moves it between the two.
	 */
	protected JScrollPane taskScrollPane;

	/**
	 * These three services are read once from the application context in the constructor; all
	 * listeners registered on them are removed again in windowClosed.
	 */
	private final TaskScheduler scheduler;
	private final TaskRepository repository;
	private final TaskGroupManager taskGroupManager;

	/**
	 * Holds the sidebar panel on the left and taskScrollPane on the right; it is added to the
	 * frame only in the main window while showSidebar is true.
	 */
	private JExtendedSplitPane splitPane;

	/**
	 * Group names in the group manager's order; the group listener inserts, moves and removes
	 * entries by index instead of reloading the list.
	 */
	private DefaultListModel<String> groupListModel;
	/**
	 * Cleared and refilled by groupSelectionChanged, then patched row by row by the event
	 * listeners below.
	 */
	private TaskListModel taskListModel;

	// Selected group:
	private String selectedGroup = "All tasks";

	/**
	 * Bit mask of the display options: 1 large symbols, 2 description, 4 execution count, 8
	 * maximum execution count, 16 schedules, 32 triggers. For example the default 59 is
	 * 32+16+8+2+1, so every option except the execution count starts switched on.
	 */
	private int viewOptions;
	/**
	 * Read from the "showSidebar" preference; it only changes the layout of the main window, since
	 * group windows never add splitPane.
	 */
	private boolean showSidebar;

	// UI - Pop-up menu:
	private JPopupMenu taskPopupMenu;

	// UI - Pop-up menu items:
	private JMenuItem runMenuItem, stopMenuItem, addMenuItem, editMenuItem, duplicateMenuItem,
	viewLogMenuItem, resetCountersMenuItem, disableMenuItem, enableMenuItem, removeMenuItem,
	exportMenuItem, exportSelectedMenuItem, importMenuItem;

	// UI - Menus:
	private JMenu viewOptionsMenu, exportMenu, importMenu;

	// UI - Menu items:
	private JMenuItem viewAllMenuItem, viewNoneMenuItem;
	/**
	 * These check boxes only mirror bits of viewOptions; validateButtonsAndMenus sets their
	 * checked state from the mask after every change.
	 */
	private JCheckBoxMenuItem showLargeSymbolsMenuItem, showDescriptionMenuItem,
	showExecutionCountMenuItem, showMaximumExecutionCountMenuItem, showSchedulesMenuItem,
	showTriggersMenuItem, showSidebarMenuItem;

	// UI - Bottom bar:
	private JLabel bottomBarStatusLabel;

	// Task events:
	private TaskEventListener taskEventListener = new TaskEventListener() {

		// Every callback here that refreshes the row does so because the row shows the current
		// schedule, action and status text, which change with these events.
		public void executionStarted(String taskId, String actionPackId) {
			updateModel(taskId);
		}
		// Left empty, so a cancellation by itself does not redraw the row.
		public void executionCanceled(String taskId, String actionPackId,
				ScheduleMetadata.ResultType resultType, ScheduleMetadata.ResultReason resultReason, String message) {
		}
		public void executionEnded(String taskId, String actionPackId) {
			updateModel(taskId);
		}
		public void actionStarted(String taskId, Action action) {
			updateModel(taskId);
		}
		public void statusTextUpdated(String taskId, Action action, String newStatusText) {
			updateModel(taskId);
		}
		public void actionStopped(String taskId, Action action) {
			updateModel(taskId);
		}
		public void scheduleRecalculationStarted(String taskId, String scheduleId) {
			updateModel(taskId);
		}
		public void scheduleMissed(String taskId, String scheduleId, Date expectedRun) {
			// Ignore in task list.
		}
		public void scheduleRecalculationStopped(String taskId, String scheduleId) {
			updateModel(taskId);
		}

		// Helper method to refresh the model of the task list:
		private void updateModel(final String taskId) {
			// The repository and scheduler are queried inside the runnable, so the row shows the
			// state at the time the event thread runs rather than when the event fired.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					Task task = repository.getTask(taskId);

					// A task outside the visible group (index -1) or already deleted (null) is
					// skipped, so events for other groups cost only the lookup.
					if (taskListModel.indexOf(taskId) != -1 && task != null) {
						TaskMetadata taskMetadata = repository.getTaskMetadata(taskId);

						if (taskMetadata != null) {
							// Replaces the row's data with fresh metadata, schedule metadata,
							// scheduler state and the set of schedules being recalculated.
							taskListModel.updateTask(task, taskMetadata,
									repository.listScheduleMetadata(taskId),
									scheduler.getCurrentSchedule(taskId),
									scheduler.getCurrentAction(taskId),
									scheduler.getCurrentStatusText(taskId),
									getRecalculateSchedules(task));

							// Run and stop buttons depend on whether selected tasks are executing,
							// so they are rechecked after each execution event.
							validateButtonsAndMenus();
							updateBottomBar();
						}
					}
				}
			});
		}
	};

	// Task repository events:
	private TaskRepositoryEventListener taskRepositoryEventListener = new TaskRepositoryEventListener() {

		// Task definition, task metadata and schedule metadata changes all lead to the same full
		// row refresh.
		public void taskUpdated(Task task) {
			updateModel(task);
		}
		public void taskMetadataUpdated(Task task, TaskMetadata taskMetadata) {
			updateModel(task);
		}
		public void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata) {
			updateModel(task);
		}
		// Insertion into the visible list is handled by the group listener's taskAdded below,
		// which also knows the target index.
		public void taskAdded(Task task) {
			// Ignore.
		}
		// Removal from the visible list is likewise handled by the group listener's taskRemoved.
		public void taskRemoved(Task task) {
			// Ignore.
		}

		// Helper method to refresh the model of the task list:
		private void updateModel(final Task task) {
			// Unlike the scheduler listener, the metadata is read before the hand-off and the Task
			// object from the event is used as it is.
			final TaskMetadata taskMetadata = repository.getTaskMetadata(task.getId());

			// Without metadata the row cannot be rendered, so nothing is queued.
			if (taskMetadata != null) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						// The row count does not change here, so only the buttons are revalidated
						// and the bottom bar is left as it is.
						if (taskListModel.indexOf(task.getId()) != -1) {
							taskListModel.updateTask(task, taskMetadata,
									repository.listScheduleMetadata(task.getId()),
									scheduler.getCurrentSchedule(task.getId()),
									scheduler.getCurrentAction(task.getId()),
									scheduler.getCurrentStatusText(task.getId()),
									getRecalculateSchedules(task));

							// Enabled state of the enable and disable items depends on the
							// metadata just changed.
							validateButtonsAndMenus();
						}
					}
				});
			}
		}
	};

	// Task scheduler:
	private TaskSchedulerEventListener taskSchedulerListener = new TaskSchedulerEventListener() {

		// Pausing or resuming switches the warning icon and text in the bottom bar.
		public void schedulingPaused() {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					updateBottomBar();
					validateButtonsAndMenus();
				}
			});
		}
		public void schedulingResumed() {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					updateBottomBar();
					validateButtonsAndMenus();
				}
			});
		}
	};

	// Task group manager listener:
	private TaskGroupEventListener taskGroupEventListener = new TaskGroupEventListener() {

		// Adds a row only when the group shown is the group that changed, and clamps the index
		// into 0..size. For example, index 7 with 3 rows inserts at 3, and -1 inserts at 0.
		public void taskAdded(final String group, final String taskId, final int index) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Only update the model if the task has been added to the currently selected group:
					if (group.equals(getSelectedGroup())) {
						Task task = repository.getTask(taskId);

						if (task != null) {
							TaskMetadata taskMetadata = repository.getTaskMetadata(task.getId());

							if (taskMetadata != null) {
								// Selection is saved as Task objects, not as row numbers, because
								// the insert shifts every index after it.
								List<Task> selectedTasks = getSelectedTasks();

								int taskIndex = index;

								// Clamping keeps insertTaskAt inside the model's bounds even when
								// the group manager reports an index beyond the rows currently
								// shown.
								if (index > taskListModel.getSize()) {
									taskIndex = taskListModel.getSize();
								} else if (index < 0) {
									taskIndex = 0;
								}
								// Live scheduler state is passed in so a newly shown task that is
								// already running displays its current action at once.
								taskListModel.insertTaskAt(task, taskMetadata,
										repository.listScheduleMetadata(taskId),
										scheduler.getCurrentSchedule(taskId),
										scheduler.getCurrentAction(taskId),
										scheduler.getCurrentStatusText(taskId),
										getRecalculateSchedules(task), taskIndex);

								// The saved tasks are selected again at their new positions.
								restoreSelectedTasks(selectedTasks);
								updateBottomBar();
							}
						}
					}
				}
			});
		}
		// Moves a row by removing it and inserting it again, after clamping the target index the
		// same way taskAdded does.
		public void taskMoved(final String group, final String taskId, int previousIndex, final int index) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Only update the model if the task belongs to the currently selected group:
					if (group.equals(getSelectedGroup())) {
						Task task = repository.getTask(taskId);

						if (task != null) {
							TaskMetadata taskMetadata = repository.getTaskMetadata(task.getId());

							if (taskMetadata != null) {
								List<Task> selectedTasks = getSelectedTasks();

								// The index is taken as a position in the list before removal, so
								// it is translated below into a position in the list after
								// removal.
								int taskIndex = index;

								if (index > taskListModel.getSize()) {
									taskIndex = taskListModel.getSize();
								} else if (index < 0) {
									taskIndex = 0;
								}
								// Find the actual index:
								if (taskIndex > taskListModel.indexOf(taskId)) {
									// After removal every row after the old position moves up by
									// one. Example: with 5 rows, moving the row at 1 to index 4
									// gives 3, and after removal it lands just before the row that
									// was at 4.
									taskIndex -= 1;
								}

								// A task that is not shown yet is not inserted here; the move only
								// reorders rows that are already present.
								if (taskListModel.indexOf(taskId) != -1) {
									taskListModel.removeTask(taskId);
									taskListModel.insertTaskAt(task, taskMetadata,
											repository.listScheduleMetadata(taskId),
											scheduler.getCurrentSchedule(taskId),
											scheduler.getCurrentAction(taskId),
											scheduler.getCurrentStatusText(taskId),
											getRecalculateSchedules(task), taskIndex);
								}

								restoreSelectedTasks(selectedTasks);
								updateBottomBar();
								// Revalidation is needed because the selection was rebuilt.
								validateButtonsAndMenus();
							}
						}
					}
				}
			});
		}
		// The group manager's index is ignored; the row is found by task id in the model.
		public void taskRemoved(final String group, final String taskId, int index) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Only update the model if the task has been removed from the currently selected group:
					if (group.equals(getSelectedGroup())) {
						// Selection is captured first so that the other selected rows stay
						// selected after the indices shift.
						List<Task> selectedTasks = getSelectedTasks();

						taskListModel.removeTask(taskId);

						restoreSelectedTasks(selectedTasks);
						updateBottomBar();
						validateButtonsAndMenus();
					}
				}
			});
		}

		// Helper method to restore any previously selected tasks/rows in the taskList:
		private void restoreSelectedTasks(List<Task> selectedTasks) {
			// Translates each saved task into its current row by id and drops tasks that are no
			// longer in the model, so a removed task simply falls out of the selection.
			List<Integer> selectedIndices = new ArrayList<Integer>(selectedTasks.size());

			for (Task task : selectedTasks) {
				int index = taskListModel.indexOf(task.getId());

				if (index != -1) {
					selectedIndices.add(index);
				}
			}
			int[] selectedIndicesArray = new int[selectedIndices.size()];

			for (int ii = 0; ii < selectedIndices.size(); ii++) {
				selectedIndicesArray[ii] = selectedIndices.get(ii);
			}
			// Replaces the whole selection; an empty array clears it, which fires the task list
			// selection listener and updates buttons and bottom bar.
			taskList.setSelectedIndices(selectedIndicesArray);
		}
		// Group windows have no sidebar, so the group list is maintained only in the main window.
		public void groupAdded(final String group, final int index) {
			if (!isGroupWindow()) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						// The current group is read before the insert so it can be selected again
						// at its shifted position.
						String selectedGroup = getSelectedGroup();

						int groupIndex = index;

						// The same clamping as for tasks: an index past the end appends and a
						// negative index prepends.
						if (index > groupListModel.size()) {
							groupIndex = groupListModel.size();
						} else if (index < 0) {
							groupIndex = 0;
						}
						groupListModel.add(groupIndex, group);

						// Maintain the selected group if possible:
						if (selectedGroup != null) {
							// Selecting the same group again makes groupSelectionChanged a no-op,
							// since the name matches and no forced update is requested.
							groupList.setSelectedIndex(groupListModel.indexOf(selectedGroup));
						} else {
							groupList.setSelectedIndex(groupListModel.indexOf("All tasks"));
						}
					}
				});
			}
		}
		// Reorders the sidebar entry with the same before-removal index rule as taskMoved.
		public void groupMoved(final String group, int previousIndex, final int index) {
			if (!isGroupWindow()) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						int groupIndex = index;

						if (index > groupListModel.size()) {
							groupIndex = groupListModel.size();
						} else if (index < 0) {
							groupIndex = 0;
						}
						// Find the actual index:
						if (groupIndex > groupListModel.indexOf(group)) {
							groupIndex -= 1;
						}
						// Remove and add the item:
						groupListModel.removeElement(group);
						groupListModel.add(groupIndex, group);
						// ... and mark it as selected:
						groupList.setSelectedIndex(groupIndex);
					}
				});
			}
		}
		// If the removed group was the shown one, the selection falls back to "All tasks";
		// otherwise the previous group is selected again at its new index.
		public void groupRemoved(final String group, int groupIndex) {
			if (!isGroupWindow()) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						String selectedGroup = getSelectedGroup();

						// removeElement looks the entry up by name, so the reported index is not
						// needed.
						groupListModel.removeElement(group);

						if (selectedGroup != null && !selectedGroup.equals(group)) {
							groupList.setSelectedIndex(groupListModel.indexOf(selectedGroup));
						} else {
							groupList.setSelectedIndex(groupListModel.indexOf("All tasks"));
						}
					}
				});
			}
		}
	};

	/**
	 * Constructor for the task-list (not bound to a specific group).
	 *
	 * @param applicationContext
	 *            Context this frame will be used in.
	 */
	public TaskListFrame(TaskTillDawnApplicationContext applicationContext) {
		// A null group lets the main window restore its last group from the preferences.
		this(applicationContext, null);
	}

	/**
	 * Constructor: initializes fields.
	 *
	 * @param applicationContext
	 *            Context this frame will be used in.
	 * @param selectedGroup
	 *            Group to be selected; used for group-windows only.
	 */
	protected TaskListFrame(TaskTillDawnApplicationContext applicationContext, String selectedGroup) {
		// The superclass is created first; the service fields below must be set before any code
		// that reads the repository or group manager.
		super(applicationContext);

		// Disposing rather than hiding is what makes windowClosed fire, and that is where the
		// listeners are removed and the preferences saved.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setWindowCanFullScreen(true);

		this.scheduler = applicationContext.getApplication().getTaskScheduler();
		this.repository = applicationContext.getApplication().getTaskRepository();
		this.taskGroupManager = applicationContext.getApplication().getTaskGroupManager();

		// Initialize the selected group:
		if (selectedGroup != null) {
			// An explicit group is used as given; this is the path by which a group window
			// receives its group.
			this.selectedGroup = selectedGroup;
		} else if (!isGroupWindow()) {
			// Only the main window restores its last group; a group window created without a group
			// keeps "All tasks".
			this.selectedGroup = getApplication().getPreferences().get("taskListSelectedGroup",
					"All tasks");
		}
		// Validate the selected group:
		if (!applicationContext.getApplication().getTaskGroupManager().listGroups().contains(this.selectedGroup)) {
			this.selectedGroup = "All tasks";
		}
		// Initial setting for the view options for the selected group:
		if (!isGroupWindow()) {
			// The main window stores one option mask under the "All tasks" key whatever group it
			// shows; a group window keeps its own mask under its group's name. Both default to 59.
			viewOptions = getApplication().getPreferences().getInt(
					"group_viewOptions.All tasks",
					59);
		} else {
			viewOptions = getApplication().getPreferences().getInt(
					"group_viewOptions." + getSelectedGroup(),
					59);
		}
		// The sidebar is shown unless the preference was stored as false.
		showSidebar = getApplication().getPreferences().getBoolean("showSidebar", true);

		// initUI depends on every field set above: the renderer uses viewOptions and the layout
		// uses showSidebar and the group-window check.
		initUI();
	}

	// Initialize the UI elements:
	private void initUI() {
		// Minimum, preferred and initial size are given in pixels without DPI scaling.
		setMinimumSize(new Dimension(600, 250));
		setPreferredSize(new Dimension(800, 550));
		setSize(new Dimension(800, 550));
		setLayout(new BorderLayout());

		taskListModel = new TaskListModel();
		// The list reads its rows directly from taskListModel, so model changes show up without
		// further calls.
		taskList = new JExtendedList<TaskContainer>(taskListModel);

		// Create the (main) task list panel:
		taskScrollPane = new JScrollPane();
		taskScrollPane.setBorder(null);
		// The list goes into the viewport here, but the scroll pane is placed into the layout only
		// further down, depending on window type and sidebar state.
		taskScrollPane.getViewport().add(taskList);

		JScrollPane sidebarScrollPane = new JScrollPane();
		sidebarScrollPane.setBorder(null);

		// Construct the task group list:
		splitPane = new JExtendedSplitPane();
		// Light gray is the default divider color; on macOS it is replaced by the sidebar color.
		splitPane.setDividerColor(Color.LIGHT_GRAY);

		if (getApplication().getPlatform() == Platform.MACOS) {
			splitPane.setDividerColor(TaskTillDawnConstants.SIDEBAR_COLOR_MAC);
		}
		// The saved location is kept in units divided by the DPI multiplier and is multiplied back
		// here, the inverse of what windowClosed and toggleSidebar store.
		splitPane.setDividerLocation((int) (getApplication().getPreferences().getInt(
				"taskListDividerLocation",
						(int) getUIManager().getPixelsForDots(170.0F / getUIManager().getDPIMultiplier()))
				* getUIManager().getDPIMultiplier()));
		// No border on the split pane, matching the borderless scroll panes.
		splitPane.setBorder(null);

		// The left side holds the group list in the center and the small group toolbar at the
		// bottom.
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setBorder(null);
		leftPanel.setOpaque(true);

		leftPanel.add(sidebarScrollPane, BorderLayout.CENTER);

		// Each group button gets separate normal, pressed and disabled icons; the text lives only
		// in the tooltip.
		addGroupButton = new JButton();
		addGroupButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add.png"));
		addGroupButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add_pressed.png"));
		addGroupButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add_disabled.png"));
		addGroupButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.addGroup"));

		editGroupButton = new JButton();
		editGroupButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_edit.png"));
		editGroupButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_edit_pressed.png"));
		editGroupButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_edit_disabled.png"));
		editGroupButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.editGroup"));

		openInWindowButton = new JButton();
		openInWindowButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_window.png"));
		openInWindowButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_window_pressed.png"));
		openInWindowButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_window_disabled.png"));
		openInWindowButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.openInWindow"));

		removeGroupButton = new JButton();
		removeGroupButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
		removeGroupButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_pressed.png"));
		removeGroupButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_disabled.png"));
		removeGroupButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.removeGroup"));

		// Additional task group buttons:
		JToolBar groupButtonToolBar = UIUtil.createMiniToolbar(addGroupButton, editGroupButton,
				openInWindowButton, null, removeGroupButton);

		// On macOS the toolbar takes the same color as the sidebar list.
		if (getApplication().getPlatform() == Platform.MACOS) {
			groupButtonToolBar.setBackground(TaskTillDawnConstants.SIDEBAR_COLOR_MAC);
		}
		leftPanel.add(groupButtonToolBar, BorderLayout.SOUTH);

		// The split pane is always assembled, even in group windows, so toggleSidebar and
		// setSidebarVisible can rely on it existing.
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(taskScrollPane);

		// Starts empty; the groups are added at the end of initUI, after the listeners are in
		// place.
		groupListModel = new DefaultListModel<String>();

		// Add the group list:
		groupList = new JExtendedList<String>(groupListModel);
		sidebarScrollPane.getViewport().add(groupList);
		groupList.setBorder(null);
		// Single selection keeps exactly one current group, which getSelectedGroup and the
		// transfer handlers rely on.
		groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		groupList.setBackground(Color.WHITE);

		if (getApplication().getPlatform() == Platform.MACOS) {
			groupList.setBackground(TaskTillDawnConstants.SIDEBAR_COLOR_MAC);
		}
		// The renderer receives the whole application context, unlike the task renderer.
		groupList.setCellRenderer(new GroupListCellRenderer(getApplicationContext()));

		// Set name of window and add the respective panel to it:
		if (isGroupWindow()) {
			// The reserved name "Last import" is replaced by its localized label in the title
			// only; the field keeps the reserved name.
			String selectedGroup = getSelectedGroup();

			if ("Last import".equals(selectedGroup)) {
				selectedGroup = getLocalizedString("application.importTaskGroup");
			}
			setTitle(getLocalizedString("window.TaskListFrame.label.group", selectedGroup));

			// A group window shows only the task list, so the split pane and the group buttons are
			// never visible there.
			add(taskScrollPane, BorderLayout.CENTER);
		} else {
			setTitle(getLocalizedString("window.TaskListFrame.title"));

			// The main window shows either the split pane or the bare task list, depending on the
			// saved sidebar flag.
			if (showSidebar) {
				add(splitPane, BorderLayout.CENTER);
			} else {
				add(taskScrollPane);
			}
		}
		// The renderer takes viewOptions when it is created, so any change of options has to
		// install a new renderer, which viewOptionsUpdated does.
		taskList.setCellRenderer(new TaskListCellRenderer(getApplicationContext().getActionPackPluginManager(),
				getApplication(), getUIManager(), viewOptions));

		// Main buttons:
		runButton = new JButton(getLocalizedString("window.TaskListFrame.button.runSelectedTasks"));
		runButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_run.png"));
		runButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_run_pressed.png"));
		runButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_run_disabled.png"));

		stopButton = new JButton(getLocalizedString("window.TaskListFrame.button.stopSelectedTasks"));
		stopButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_stop.png"));
		stopButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_stop_pressed.png"));
		stopButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_stop_disabled.png"));

		addButton = new JButton(getLocalizedString("window.TaskListFrame.button.addTask"));
		addButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_add.png"));
		addButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_add_pressed.png"));
		addButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_add_disabled.png"));

		editButton = new JButton(getLocalizedString("window.TaskListFrame.button.editSelectedTasks"));
		editButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_edit.png"));
		editButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_edit_pressed.png"));
		editButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_edit_disabled.png"));

		duplicateButton = new JButton(getLocalizedString("window.TaskListFrame.button.duplicateSelectedTasks"));
		duplicateButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_duplicate.png"));
		duplicateButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_duplicate_pressed.png"));
		duplicateButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_duplicate_disabled.png"));

		viewLogButton = new JButton(getLocalizedString("window.TaskListFrame.button.viewLog"));
		viewLogButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_view_log.png"));
		viewLogButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_view_log_pressed.png"));
		viewLogButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_view_log_disabled.png"));

		removeButton = new JButton(getLocalizedString("window.TaskListFrame.button.removeSelectedTasks"));
		removeButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_remove.png"));
		removeButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_remove_pressed.png"));
		removeButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_remove_disabled.png"));

		donateButton = new JButton(getLocalizedString("window.TaskListFrame.button.donate"));
		donateButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_donate.png"));
		donateButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_donate_pressed.png"));
		donateButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_donate_disabled.png"));

		// A "Last import" window gets a reduced toolbar without add, duplicate and remove, in line
		// with the rules in validateButtonsAndMenus.
		if (isGroupWindow() && getSelectedGroup().equals("Last import")) {
			// The horizontal glue pushes the donate button to the far end of the toolbar; null
			// entries act as separators in both layouts.
			UIUtil.addToolBar(this, runButton, stopButton, null, editButton, viewLogButton, Box.createHorizontalGlue(), donateButton);
		} else {
			UIUtil.addToolBar(this, runButton, stopButton, null, addButton, editButton, duplicateButton,
					viewLogButton, null, removeButton, Box.createHorizontalGlue(), donateButton);
		}

		// Tooltips for the main buttons are set only on platforms other than macOS.
		if (getApplication().getPlatform() != Platform.MACOS) {
			runButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.runSelectedTasks.tooltip"));
			stopButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.stopSelectedTasks.tooltip"));
			addButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.addTask.tooltip"));
			editButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.editSelectedTasks.tooltip"));
			duplicateButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.duplicateSelectedTasks.tooltip"));
			viewLogButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.viewLog.tooltip"));
			removeButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.removeSelectedTasks.tooltip"));
			donateButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.donate.tooltip"));
		}

		// Text and icon are filled in by updateBottomBar.
		bottomBarStatusLabel = new JLabel("");
		bottomBarStatusLabel.setFont(getUIManager().getFont(UIManager.FontSize.SMALL));

		// The pop-up menu items must exist before addListeners attaches action listeners to them.
		initPopupMenu();

		// Customize the bottom toolbar:
		JPanel statusbarPanel = new JPanel();

		// The status panel takes part in dragging the window by mouse.
		enableMouseDragging(statusbarPanel);

		// A top border one dot high, converted to pixels, separates the status bar from the list.
		statusbarPanel.setBorder(BorderFactory.createMatteBorder(getUIManager().getPixelsForDots(1), 0, 0, 0,
				Color.LIGHT_GRAY));
		statusbarPanel.add(bottomBarStatusLabel);

		add(statusbarPanel, BorderLayout.SOUTH);

		// Listeners are attached before the group list is filled, so the selection set while
		// filling already passes through the selection listener.
		addListeners();
		// Transfer handlers are installed after the pop-up menu exists, because the task list
		// handler checks whether it is visible.
		addTransferHandlers();

		// Fill the group list:
		for (String group : taskGroupManager.listGroups()) {
			// Groups are appended in the order the group manager lists them.
			groupListModel.addElement(group);

			if (group.equals(getSelectedGroup())) {
				// Selecting the current group fires the selection listener, but with an unchanged
				// name this does not reload the rows.
				groupList.setSelectedIndex(groupListModel.indexOf(group));
			}
		}
		// forceUpdate is needed because selectedGroup already holds this group, so the name
		// comparison alone would leave the list empty; no scroll position is saved since nothing
		// has been shown yet.
		groupSelectionChanged(getSelectedGroup(), true, false);

		// With the rows loaded, the counts and enabled states can be computed for the first time.
		updateBottomBar();
		validateButtonsAndMenus();
	}

	// Initialize the pop-up menu (shown using the right-click) for the task list:
	private void initPopupMenu() {
		// Construct a pop-up menu that will be shown when the user right-clicks the task list:
		taskPopupMenu = new JPopupMenu();

		// Create all required menu items:
		runMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.runSelectedTasks"));
		// All items are created for both layouts, even those that the "Last import" layout does
		// not show, because addListeners and validateButtonsAndMenus use every one of them.
		stopMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.stopSelectedTasks"));
		addMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.addTask"));
		editMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.editSelectedTasks"));
		duplicateMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.duplicateSelectedTasks"));
		viewLogMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewLog"));
		resetCountersMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.resetCounters"));
		removeMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.removeSelectedTasks"));
		disableMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.disableSelectedTasks"));
		enableMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.enableSelectedTasks"));
		exportMenu = new JMenu(getLocalizedString("window.TaskListFrame.popupmenu.export"));
		exportMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.export.archive"));
		exportSelectedMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.export.archiveSelected"));
		importMenu = new JMenu(getLocalizedString("window.TaskListFrame.popupmenu.import"));
		importMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.import.archive"));

		viewOptionsMenu = new JMenu(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions"));
		viewAllMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.all"));
		viewNoneMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.none"));

		showLargeSymbolsMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.largeSymbols"));
		showDescriptionMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showDescription"));
		showExecutionCountMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showExecutionCount"));
		showMaximumExecutionCountMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showMaximumExecutionCount"));
		showSchedulesMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showSchedules"));
		showTriggersMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showTriggers"));
		showSidebarMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showSidebar"));

		// Add all created menu items to the pop-up menu:
		if (isGroupWindow() && getSelectedGroup().equals("Last import")) {
			// The import group menu leaves out add, duplicate and remove.
			taskPopupMenu.add(runMenuItem);
			taskPopupMenu.add(stopMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(editMenuItem);
			taskPopupMenu.add(viewLogMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(resetCountersMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(enableMenuItem);
			taskPopupMenu.add(disableMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(viewOptionsMenu);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(importMenu);
			taskPopupMenu.add(exportMenu);
		} else {
			// The full menu for ordinary groups and "All tasks".
			taskPopupMenu.add(runMenuItem);
			taskPopupMenu.add(stopMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(addMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(editMenuItem);
			taskPopupMenu.add(duplicateMenuItem);
			taskPopupMenu.add(viewLogMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(resetCountersMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(enableMenuItem);
			taskPopupMenu.add(disableMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(removeMenuItem);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(viewOptionsMenu);

			taskPopupMenu.addSeparator();

			taskPopupMenu.add(importMenu);
			taskPopupMenu.add(exportMenu);
		}
		// The view options submenu is the same for every window type except for the sidebar toggle
		// below.
		viewOptionsMenu.add(viewAllMenuItem);
		viewOptionsMenu.add(viewNoneMenuItem);
		viewOptionsMenu.addSeparator();
		viewOptionsMenu.add(showLargeSymbolsMenuItem);
		viewOptionsMenu.add(showDescriptionMenuItem);
		viewOptionsMenu.add(showExecutionCountMenuItem);
		viewOptionsMenu.add(showMaximumExecutionCountMenuItem);
		viewOptionsMenu.add(showSchedulesMenuItem);
		viewOptionsMenu.add(showTriggersMenuItem);

		// The sidebar toggle exists only in the main window, because a group window has no
		// sidebar.
		if (!isGroupWindow()) {
			viewOptionsMenu.addSeparator();

			viewOptionsMenu.add(showSidebarMenuItem);
		}
		// Import and export each form their own submenu.
		importMenu.add(importMenuItem);
		exportMenu.add(exportMenuItem);
		exportMenu.add(exportSelectedMenuItem);
	}

	// Called whenever the selection in the group list changes.
	private void groupSelectionChanged(String group, boolean forceUpdate, boolean saveScrollPosition) {
		// Unless forced, selecting the group already shown does nothing, which lets selection
		// events fire repeatedly without reloading the list.
		if (forceUpdate || !group.equals(getSelectedGroup())) {
			// The message is built from the old and new group before selectedGroup is reassigned.
			logger.log(Level.FINER, "Group selection changed from " + getSelectedGroup() + " to " + group);

			// Must run before selectedGroup changes, because the preference key is built from the
			// current group name; otherwise the old position would be saved under the new group.
			if (saveScrollPosition) {
				storeScrollPosition();
			}
			selectedGroup = group;

			// Rows and selection are discarded first, so the list is rebuilt from scratch for the
			// new group.
			taskListModel.clear();
			taskList.clearSelection();

			// Show a hint in every group except the import group:
			if (!"Last import".equals(getSelectedGroup())) {
				// The empty list shows a hint to drop files and folders, except in the import
				// group, which refuses file drops.
				taskList.setHint(getLocalizedString("window.TaskListFrame.label.dragFilesAndFoldersHere"));
				taskList.setHintBackground(TaskTillDawnConstants.BRIGHT_AND_SHINY);
			} else {
				// An empty hint for the import group.
				taskList.setHint("");
			}
			taskList.repaint();

			// The group manager defines both which tasks appear and in what order.
			List<String> taskIds = taskGroupManager.listTasksOfGroup(getSelectedGroup());

			// A null result leaves the list empty.
			if (taskIds != null) {
				for (String taskId : taskIds) {
					Task task = repository.getTask(taskId);

					// Ids without a task in the repository are skipped.
					if (task != null) {
						TaskMetadata taskMetadata = repository.getTaskMetadata(taskId);
						List<ScheduleMetadata> scheduleMetadata = repository.listScheduleMetadata(taskId);

						// A task is shown only when both its metadata and its schedule metadata
						// are available.
						if (taskMetadata != null && scheduleMetadata != null) {
							taskListModel.addTask(task, taskMetadata, scheduleMetadata,
									scheduler.getCurrentSchedule(taskId), scheduler.getCurrentAction(taskId),
									scheduler.getCurrentStatusText(taskId), getRecalculateSchedules(task));
						}
					}
				}
			}
			// Restoring is queued behind the pending events, so the list is laid out with its new
			// rows before the saved scroll value is applied.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					restoreScrollPosition();
				}
			});
		}
	}

	// Helper method that returns all schedules of the given task that are currently being recalculated:
	private Set<AbstractSchedule> getRecalculateSchedules(Task task) {
		// Asks the scheduler about each schedule id of the task; an empty set means nothing is
		// being recalculated. The renderer receives this set with every row.
		Set<AbstractSchedule> schedules = new HashSet<>();

		for (AbstractSchedule schedule : task.getSchedules()) {
			if (scheduler.isRecalculating(schedule.getId())) {
				schedules.add(schedule);
			}
		}
		return schedules;
	}

	/**
	 * Both handlers share a flavor type that carries TaskContainer objects within one JVM.
	 */
	private void addTransferHandlers() {
		// Add transfer support for the following:
		//  - dragging and dropping of groups within the group list
		//  - dragging and dropping of tasks onto groups in the group list
		//  - dragging and dropping of tasks within the task list
		//  - dragging and dropping of files from another application into the tasklist
		try {
			// Group list:
			groupList.setDragEnabled(true);
			// The group list accepts reordered group names and tasks dropped onto a group.
			groupList.setTransferHandler(getNewGroupListTransferHandler());

			// Task list:
			taskList.setDragEnabled(true);
			// INSERT drop mode shows a line between rows, which matches moving tasks to a
			// position.
			taskList.setDropMode(DropMode.INSERT);
			taskList.setTransferHandler(getNewTaskListTransferHandler());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Group names are dragged as plain strings, and task rows dragged from the task list arrive in
	 * the task container flavor.
	 */
	private TransferHandler getNewGroupListTransferHandler() throws ClassNotFoundException {
		final TaskContainerFlavor taskContainerFlavor = new TaskContainerFlavor();

		// Group list:
		return new TransferHandler() {

			// Return whether the hovered element supports being dropped on:
			public boolean canImport(TransferHandler.TransferSupport support) {
				// Stays null when neither flavor is offered, so the method returns false.
				Object transferData = null;

				Transferable transferable = support.getTransferable();

				// A string means a group is being dragged inside the list.
				if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						transferData = transferable.getTransferData(DataFlavor.stringFlavor);
					} catch (InvalidDnDOperationException | UnsupportedFlavorException | IOException ex) {
						return false;
					}
				} else if (support.isDataFlavorSupported(taskContainerFlavor)) {
					try {
						transferData = transferable.getTransferData(taskContainerFlavor);
					} catch (InvalidDnDOperationException | UnsupportedFlavorException | IOException ex) {
						return false;
					}
				}
				if (transferData != null) {
					if (transferData instanceof List<?>) {
						// For tasks the drop mode is switched to selection, so the hovered group
						// becomes selected and is the target.
						if (groupList.getDropMode() != DropMode.USE_SELECTION) {
							groupList.setDropMode(DropMode.USE_SELECTION);
						}
						return true;
					} else if (transferData instanceof String) {
						// For group names the drop mode is switched to insert, so a line shows the
						// new position.
						if (groupList.getDropMode() != DropMode.INSERT) {
							groupList.setDropMode(DropMode.INSERT);
						}
						return true;
					}
				}
				return false;
			}
			// Handles a group reorder or adds tasks to a group; only real drops are accepted, not
			// paste.
			@SuppressWarnings("unchecked")
			public boolean importData(TransferHandler.TransferSupport support) {
				if (!support.isDrop()) {
					return false;
				}
				if (!support.isDataFlavorSupported(taskContainerFlavor) &&
						!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					return false;
				}
				Transferable transferable = support.getTransferable();
				support.getDataFlavors();

				// The string check comes first, so a transfer offering both flavors is treated as
				// a group move.
				if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
						// The drop location is cast to the JList form, which holds because the
						// handler is installed on a JList.
						int index = ((JList.DropLocation) support.getDropLocation()).getIndex();

						// A negative index is treated as the top of the list.
						if (index < 0) {
							index = 0;
						}
						// Only the group manager is changed here; the sidebar is updated by the
						// groupMoved event.
						taskGroupManager.moveGroup(data, index);
						return true;
					} catch (UnsupportedFlavorException | IOException ex) {
						ex.printStackTrace();
					}
				} else if (support.isDataFlavorSupported(taskContainerFlavor)) {
					// In selection drop mode Swing has already moved the selection to the hovered
					// group, so getSelectedGroup is the target; "Last import" cannot take tasks.
					if (!"Last import".equals(getSelectedGroup())) {
						try {
							List<TaskContainer> taskContainers = (List<TaskContainer>)
									transferable.getTransferData(taskContainerFlavor);
							boolean successful = false;

							for (TaskContainer taskContainer : taskContainers) {
								// Tasks already in the target group are skipped, and a
								// NameTooLongException only means that task is not added.
								if (taskGroupManager.indexOfTask(getSelectedGroup(), taskContainer.getTask().getId()) == -1) {
									try {
										taskGroupManager.addTask(getSelectedGroup(), taskContainer.getTask().getId());
										successful = true;
									} catch (NameTooLongException ex) {
									}
								}
							}
							// True if at least one task was added to the group.
							return successful;
						} catch (UnsupportedFlavorException | IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				return false;
			}
			// Group drags are offered as COPY, so the source list removes nothing by itself when
			// the drop ends.
			public int getSourceActions(JComponent component) {
				return COPY;
			}
			protected Transferable createTransferable(JComponent component) {
				@SuppressWarnings("unchecked")
				JList<String> list = (JList<String>) component;

				// The dragged data is just the selected group's name.
				return new StringSelection(list.getSelectedValue());
			}
		};
	}
	/**
	 * This handler takes dropped files from other applications and task rows moved within the
	 * list.
	 */
	private TransferHandler getNewTaskListTransferHandler() throws ClassNotFoundException {
		final TaskContainerFlavor taskContainerFlavor = new TaskContainerFlavor();

		// Task list:
		return new TransferHandler() {

			// Return whether the hovered element supports being dropped on:
			public boolean canImport(TransferHandler.TransferSupport support) {
				// Drops are refused while the right-click menu is open.
				if (!taskPopupMenu.isVisible() && (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
						support.isDataFlavorSupported(taskContainerFlavor))) {
					return true;
				}
				return false;
			}
			@SuppressWarnings("unchecked")
			public boolean importData(TransferHandler.TransferSupport support) {
				if (!support.isDrop()) {
					return false;
				}
				if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
						!support.isDataFlavorSupported(taskContainerFlavor)) {
					return false;
				}
				// The drop index is resolved once and is used by both branches below.
				int index = ((JList.DropLocation) support.getDropLocation()).getIndex();

				if (index < 0) {
					index = 0;
				}
				if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					// Files cannot be dropped into the import group; the method falls through to
					// false.
					if (!"Last import".equals(getSelectedGroup())) {
						Transferable transferable = support.getTransferable();

						try {
							List<File> data = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

							// The drop index becomes the position of the generated task in the
							// group.
							return importFiles(data, index);
						} catch (IOException | UnsupportedFlavorException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Everything that is not a file list here is the task container flavor, as
					// checked above.
					Transferable transferable = support.getTransferable();

					try {
						List<TaskContainer> taskContainers = (List<TaskContainer>)
								transferable.getTransferData(taskContainerFlavor);

						// Tasks dropped from another window that are not yet in the group are
						// inserted there; tasks already in it are moved.
						return moveTasks(taskContainers, index);
					} catch (IOException | UnsupportedFlavorException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			// Move the tasks to the given index of the selected group:
			private boolean moveTasks(List<TaskContainer> taskContainers, int index) {
				// Tasks are placed one after another at increasing indices, in the order of the
				// drag.
				for (TaskContainer taskContainer : taskContainers) {
					if (taskGroupManager.indexOfTask(getSelectedGroup(), taskContainer.getTask().getId()) == -1) {
						// Adding to the import group ends the whole drop at the first such task;
						// tasks placed before that stay where they are.
						if ("Last import".equals(getSelectedGroup())) {
							// Cannot alter import-group!
							return false;
						} else {
							// A task from another group is inserted at the drop position without
							// leaving its source group.
							taskGroupManager.insertTaskQuietly(getSelectedGroup(), taskContainer.getTask().getId(), index);
						}
					} else {
						// A task already in the group is reordered.
						taskGroupManager.moveTask(getSelectedGroup(), taskContainer.getTask().getId(), index);
					}
					// This is used in case multiple tasks were selected and dropped at the same time;
					// it ensures that we move the tasks in the correct order by increasing the index accordingly:
					if (index <= taskGroupManager.indexOfTask(getSelectedGroup(), taskContainer.getTask().getId())) {
						// Example: dropping two tasks at index 2; if the first ends up at 2, the
						// index becomes 3 and the second lands right after it. If the first ended
						// up above the drop point, the index stays put.
						index++;
					}
				}
				return true;
			}
			public int getSourceActions(JComponent component) {
				// MOVE lets Swing treat the drag as a move; the rows themselves are rearranged
				// only through the group manager events.
				return MOVE;
			}
			@SuppressWarnings("unchecked")
			protected Transferable createTransferable(JComponent component) {
				@SuppressWarnings("rawtypes")
				List selectedTasks = ((JList) component).getSelectedValuesList();

				// The selected TaskContainer objects are handed over as they are, without
				// serialization.
				return new TransferableTaskWrapper(selectedTasks);
			}
		};
	}

	// Helper method for the tasklist transfer handler: import the dropped files by executing a task
	// that will open them!
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean importFiles(List<File> files, int index) {
		// Holds the configuration of the first generated action.
		Map<String, Object> parameters = new HashMap<String, Object>();

		List<File> taskArchiveFiles = new ArrayList<File>();
		List<String> filePaths = new ArrayList<String>();

		for (File file : files) {
			// Files ending in ".ttdta" are handed to the archive import; all other paths go into
			// one generated task that opens them.
			if (file.getName().endsWith(".ttdta")) {
				taskArchiveFiles.add(file);
			} else {
				filePaths.add(file.getPath());
			}
		}
		// Archive import is triggered even if other files were dropped as well; both paths can run
		// for one drop.
		if (!taskArchiveFiles.isEmpty()) {
			((TaskTillDawnApplicationContext) getApplicationContext()).getApplication()
					.handleImportTaskArchives(taskArchiveFiles);
		}
		// When only archives were dropped, no task is generated and the drop counts as handled.
		if (filePaths.isEmpty()) {
			return true;
		}
		// The path strings are stored under "files" in the first action's configuration.
		parameters.put("files", filePaths);

		List<Action> actions = new ArrayList<Action>();

		// The first action produces the file list as an output variable; the second action reads
		// it through the same localized name and the same type string
		// "java.util.List<java.io.File>", which is what links the two.
		actions.add(new Action.ActionBuilder()
		.withType("de.welribex.ttd.plugin.defaultActions.action.SpecifyFilesAction")
		.withOutput(new Action.ActionVariable(getLocalizedString("window.TaskListFrame.label.filesAndFoldersToOpen"),
				List.class.getCanonicalName() + "<" + File.class.getCanonicalName() + ">"))
		.withConfiguration(new ImmutableHashMap<String, Object>(parameters)).build());

		// The second action needs no configuration, so an empty map is passed.
		Map<String, Object> parameters2 = new HashMap<String, Object>();

		actions.add(new Action.ActionBuilder()
		.withType("de.welribex.ttd.plugin.defaultActions.action.OpenFilesAction")
		.withInput1(new Action.ConvertibleVariable(getLocalizedString("window.TaskListFrame.label.filesAndFoldersToOpen"),
				List.class.getCanonicalName() + "<" + File.class.getCanonicalName() + ">"))
		.withConfiguration(new ImmutableHashMap<String, Object>(parameters2)).build());

		// Both actions go into a single action pack named "Start".
		Map actionMap = new HashMap();

		actionMap.put("Start", new ImmutableArrayList<Action>(actions));

		List<AbstractSchedule> schedules = new ArrayList<>();

		// A manual schedule makes the task run only when started explicitly.
		schedules.add(new ManualSchedule.ManualScheduleBuilder().withId(repository.nextId())
				.withCreationDate(new Date()).withChangeDate(new Date()).build());

		// Create the (temporary) task:
		Task task = new Task.TaskBuilder().withId(repository.nextId())
				.withName(getLocalizedString("window.TaskListFrame.label.taskOpeningFiles", files.size()))
				.withActions(new ImmutableHashMap(actionMap)).withCreated(new Date())
				.withChanged(new Date()).withSchedules(new ImmutableArrayList<AbstractSchedule>(schedules)).build();

		// Only the enabled flag and the task id are set on the metadata.
		TaskMetadata taskMetadata = new TaskMetadata.TaskMetadataBuilder().withTaskEnabled(true).withTaskId(task.getId()).build();

		// Create the new task:
		repository.addTask(task, taskMetadata);

		// Counts the polls; at most 10 polls of 50 ms, about 500 ms in total, are made while
		// waiting for the new task to appear in "All tasks".
		int currentTry = 0;

		// Wait until the task has been added to the "All tasks" group:
		while (currentTry < 10) {
			if (taskGroupManager.indexOfTask("All tasks", task.getId()) == -1) {
				try {
					Thread.sleep(50L);
					currentTry++;
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the task is still placed below.
					break;
				}
			} else {
				break;
			}
		}

		// Every task is already in "All tasks", so there it is moved to the drop index; any other
		// group gets a fresh insert at that index.
		if (getSelectedGroup().equals("All tasks")) {
			taskGroupManager.moveTask(getSelectedGroup(), task.getId(), index);
		} else {
			taskGroupManager.insertTaskQuietly(getSelectedGroup(), task.getId(), index);
		}
		// The drop is reported as handled even if the wait above ran out.
		return true;
	}

	// Add "live" listener to elements (buttons, menus, drag-n-dropping) that modifies, creates or removes tasks.
	// In addition, we add scheduler and repository listeners.
	private void addListeners() {
		// Add a scheduler- and task repository listener:
		scheduler.addTaskEventListener(taskEventListener);
		// Each registration here is matched by a removal in windowClosed.
		scheduler.addTaskSchedulerListener(taskSchedulerListener);
		taskGroupManager.addTaskGroupEventListener(taskGroupEventListener);
		repository.addTaskRepositoryEventListener(taskRepositoryEventListener);

		// Remember the scroll-position of the various groups:
		addWindowListener(new WindowAdapter() {
			// The menu bar items are updated only when the window is visible, so validation is
			// repeated once it opens; the scroll position is restored as well.
			public void windowOpened(WindowEvent e) {
				validateButtonsAndMenus();

				restoreScrollPosition();
			}
			// Listeners are removed so that the services no longer call into a disposed window,
			// and the renderer is released.
			public void windowClosed(WindowEvent e) {
				// As the window is closed, make sure to remove the listeners:
				repository.removeTaskRepositoryEventListener(taskRepositoryEventListener);
				scheduler.removeTaskEventListener(taskEventListener);
				scheduler.removeTaskSchedulerListener(taskSchedulerListener);
				taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);
				((TaskListCellRenderer) taskList.getCellRenderer()).dispose();

				// The divider is saved only while the split pane is in use, divided by the DPI
				// multiplier as the constructor expects.
				if (!isGroupWindow() && showSidebar) {
					// Remember the preferred position of the divider between task-list and sidebar:
					getApplication().getPreferences().putInt(
							"taskListDividerLocation",
							(int) (splitPane.getDividerLocation() / getUIManager().getDPIMultiplier()));
				}
				// Saves under the key of the group shown when the window closes.
				storeScrollPosition();

				// Only the main window remembers its group; a group window always opens on its own
				// group.
				if (!isGroupWindow()) {
					storeSelectedGroup();
				}
			}
		});
		// Run tasks:
		final ActionListener runTasks = new ActionListener() {
			// Each of these listeners is shared by a toolbar button and its matching pop-up item,
			// so both act the same way.
			public void actionPerformed(ActionEvent e) {
				runSelectedTasks();
			}
		};
		final ActionListener stopTasks = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopSelectedTasks();
			}
		};
		// Add new task to group:
		final ActionListener addTask = new ActionListener() {
			// Creating a new task is delegated to the application.
			public void actionPerformed(ActionEvent e) {
				((TaskTillDawnApplicationContext) getApplicationContext()).getApplication().handleNewTask();
			}
		};
		// Edit selected task:
		final ActionListener editTask = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks();
			}
		};
		// Duplicate tasks of the current group:
		final ActionListener duplicate = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				duplicateSelectedTasks();
			}
		};
		// Reset counters:
		final ActionListener resetCounters = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetCountersOfSelectedTasks();
			}
		};
		// Enable selected tasks:
		final ActionListener enableTask = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableSelectedTasks();
			}
		};
		// Disable selected tasks:
		final ActionListener disableTask = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disableSelectedTasks();
			}
		};
		// Remove the selected tasks:
		final ActionListener removeTask = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Goes through the confirmation step, which asks only in "All tasks" where removal
				// is permanent.
				showTaskRemovalConfirmationDialog();
			}
		};
		// View the selected tasks logs:
		final ActionListener viewLog = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewLog();
			}
		};
		// Say "thanks!":
		final ActionListener donate = new ActionListener() {
			// The donation action is delegated to the application.
			public void actionPerformed(ActionEvent e) {
				((TaskTillDawnApplicationContext) getApplicationContext()).getApplication().handleDonation();
			}
		};
		// Register the listeners with the respective elements:
		runButton.addActionListener(runTasks);
		// Reset counters, enable and disable have menu items only, no toolbar buttons.
		runMenuItem.addActionListener(runTasks);
		stopButton.addActionListener(stopTasks);
		stopMenuItem.addActionListener(stopTasks);
		addButton.addActionListener(addTask);
		addMenuItem.addActionListener(addTask);
		editButton.addActionListener(editTask);
		editMenuItem.addActionListener(editTask);
		duplicateButton.addActionListener(duplicate);
		duplicateMenuItem.addActionListener(duplicate);
		viewLogButton.addActionListener(viewLog);
		viewLogMenuItem.addActionListener(viewLog);
		donateButton.addActionListener(donate);
		resetCountersMenuItem.addActionListener(resetCounters);
		enableMenuItem.addActionListener(enableTask);
		disableMenuItem.addActionListener(disableTask);
		removeButton.addActionListener(removeTask);
		removeMenuItem.addActionListener(removeTask);
		// Each view option item calls one handler that changes viewOptions and rebuilds the
		// renderer.
		viewAllMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleViewAll();
			}
		});
		viewNoneMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleViewNone();
			}
		});
		showLargeSymbolsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleLargeSymbols();
			}
		});
		showDescriptionMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleShowDescription();
			}
		});
		showExecutionCountMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleShowExecutionCount();
			}
		});
		showMaximumExecutionCountMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleShowMaximumExecutionCount();
			}
		});
		showSchedulesMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleShowSchedules();
			}
		});
		showTriggersMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleShowTriggers();
			}
		});
		showSidebarMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleSidebar();
			}
		});
		// Group buttons act on the group selected in the sidebar.
		addGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addGroup();
			}
		});
		editGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSelectedGroup();
			}
		});
		openInWindowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleOpenSelectedGroupInWindow();
			}
		});
		removeGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelectedGroup();
			}
		});
		// Archive import and full export are delegated to the application; exporting the selection
		// passes the selected tasks.
		importMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((TaskTillDawnApplicationContext) getApplicationContext()).getApplication().handleImportTaskArchive();
			}
		});
		exportMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((TaskTillDawnApplicationContext) getApplicationContext()).getApplication().handleExportTaskArchive();
			}
		});
		exportSelectedMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportSelectedTasks();
			}
		});
		// Selection in group-list:
		groupList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The listener removes itself while it works, so setSelectedIndex calls inside it
				// do not re-enter it; it is added back at the end.
				groupList.removeListSelectionListener(this);

				// A missing group, no selection, an index outside the model or a null value all
				// fall back to "All tasks"; otherwise the selected group is loaded with its old
				// scroll position saved first.
				if (getSelectedGroup() == null || groupList.getSelectedIndex() == -1 ||
						groupList.getSelectedIndex() > groupList.getModel().getSize() ||
						groupList.getSelectedIndex() >= groupList.getModel().getSize() ||
						groupList.getSelectedValue() == null) {
					// Fallback:
					groupSelectionChanged("All tasks", false, false);

					// Searches by name for the "All tasks" entry and selects it without firing
					// this listener again.
					int elementCount = groupList.getModel().getSize();

					for (int ii = 0; ii < elementCount; ii++) {
						if ("All tasks".equals(groupList.getModel().getElementAt(ii))) {
							groupList.setSelectedIndex(ii);
							break;
						}
					}
				} else {
					// Handle group selection change:
					groupSelectionChanged(groupList.getSelectedValue(), false, true);
				}
				// Validation and the bottom bar run in both branches, because the rows and the
				// group buttons may have changed.
				validateButtonsAndMenus();
				updateBottomBar();

				groupList.addListSelectionListener(this);
			}
		});
		groupList.addMouseListener(new JExtendedMouseAdapter(getPlatform()) {
			public void mouseClicked(MouseEvent e) {
				// A double click with the left button opens the selected group in its own window.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					handleOpenSelectedGroupInWindow();
				}
			}
		});
		// Selection in task-list:
		taskList.addListSelectionListener(new ListSelectionListener() {
			// Any change of task selection updates the enabled states and the selection count.
			public void valueChanged(ListSelectionEvent e) {
				validateButtonsAndMenus();
				updateBottomBar();
			}
		});
		taskList.addMouseListener(new JExtendedMouseAdapter(getPlatform()) {
			public void mouseClicked(MouseEvent e) {
				// A right click on an unselected row selects only that row; on an already selected
				// row the multi-selection is kept; on empty space the selection is cleared.
				if (e.getButton() == MouseEvent.BUTTON3) {
					int index = taskList.locationToIndex(e.getPoint());

					if (index != -1) {
						boolean wasSelected = false;
						int[] selectedIndices = taskList.getSelectedIndices();

						// Was the current row selected (or rather, the item beneath the cursor)?
						for (int selectedIndex : selectedIndices) {
							if (selectedIndex == index) {
								wasSelected = true;
								break;
							}
						}
						// If not, we simply deselect the previous items and select our item:
						if (!wasSelected) {
							// Replaces the selection with the clicked row.
							taskList.setSelectedIndex(index);
						}
					} else {
						// Clicking below the last row clears the selection, so the menu opens with
						// task actions disabled.
						taskList.clearSelection();
					}
					// In any case, we show the pop-up menu at the current position:
					taskPopupMenu.show(taskList, e.getX(), e.getY());
				} else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 0 &&
						e.getClickCount() % 2 == 0) {
					// Mouse double-click:
					if (taskList.getSelectedIndices().length > 0) {
						// An even click count of two or more counts as a double click; the
						// "editTaskOnDoubleClick" preference chooses between editing and running
						// the selected tasks.
						boolean editTask = getPreferences().getBoolean(
								"editTaskOnDoubleClick", true);

						if (editTask) {
							editSelectedTasks();
						} else {
							runSelectedTasks();
						}
					}
				}
			}
		});
	}

	// Stores the selected group:
	private void storeSelectedGroup() {
		// Read by the constructor when the main window is opened again.
		getApplication().getPreferences().put("taskListSelectedGroup", getSelectedGroup());
	}

	// Retrieves the scroll-position from the preferences:
	protected void restoreScrollPosition() {
		// Values are stored per group and scaled by the DPI multiplier. Example: with a multiplier
		// of 2.0, a stored 150 becomes a scroll value of 300; storeScrollPosition does the
		// reverse.
		Preferences preferences = getApplication().getPreferences();

		taskScrollPane.getHorizontalScrollBar().setValue((int) (preferences.getInt(
				"taskList_scrollPositionHorizontal." + getSelectedGroup(), 0) *
				getUIManager().getDPIMultiplier()));
		taskScrollPane.getVerticalScrollBar().setValue((int) (preferences.getInt(
				"taskList_scrollPositionVertical." + getSelectedGroup(), 0) *
				getUIManager().getDPIMultiplier()));
	}

	// Stores the current scroll-position in the preferences:
	protected void storeScrollPosition() {
		Preferences preferences = getApplication().getPreferences();

		// Keys include the group name, so every group remembers its own position; a group with no
		// stored value starts at 0.
		preferences.putInt("taskList_scrollPositionHorizontal." + getSelectedGroup(),
				(int) (taskScrollPane.getHorizontalScrollBar().getValue() / getUIManager().getDPIMultiplier()));
		preferences.putInt("taskList_scrollPositionVertical." + getSelectedGroup(),
				(int) (taskScrollPane.getVerticalScrollBar().getValue() / getUIManager().getDPIMultiplier()));
	}

	// Creates a new task-configuration-frame or focuses an existing frame that edits the given task.
	private void showTaskConfigurationWindow(Task pTask, boolean pEditing) {
		// Reuses an open configuration window for the same task id, otherwise opens a new one,
		// cascaded from the last one opened.
		UIManager uiManager = getUIManager();
		@SuppressWarnings("unchecked")
		List<TaskConfigurationFrame> taskConfigurationWindows =
				(List<TaskConfigurationFrame>) (List<?>) uiManager.getRegisteredApplicationWindows(TaskConfigurationFrame.class);

		// Does a task-configuration-window exist for the given task?
		for (TaskConfigurationFrame frame : taskConfigurationWindows) {
			// A duplicate gets a new id, so it always opens a new window.
			if (frame.getTask().getId().equals(pTask.getId())) {
				// Yes, bring it to front.
				uiManager.showWindow(frame);
				return;
			}
		}

		// No task-configuration-window exists, we have to create a new one - first, we will get a
		// reference to the last task-configuration-window that was opened:
		AbstractApplicationWindow<?> lastFrame =
				uiManager.getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);

		// ...then, we create a new task-configuration-window that edits the task:
		TaskConfigurationFrame taskConfigurationFrame = new TaskConfigurationFrame(
				((TaskTillDawnApplicationContext) getApplicationContext()), pTask, getSelectedGroup(), pEditing);

		// Register the window so that the UIManager can manage it:
		uiManager.registerApplicationWindow(taskConfigurationFrame);

		// The first configuration window is shown with default placement.
		if (lastFrame == null) {
			// When no other frame exists, we simply show the new frame:
			uiManager.showWindow(taskConfigurationFrame);
		} else {
			// When another task configuration window already exists, our new frame will inherit the
			// size and location of the old one, but will be moved slightly down and right:
			int x = lastFrame.getX();
			int y = lastFrame.getY();

			int w = lastFrame.getWidth();
			int h = lastFrame.getHeight();

			// The new window is offset by 20 dots right and down from the last one.
			taskConfigurationFrame.setLocation(x + getUIManager().getPixelsForDots(20),
					y + getUIManager().getPixelsForDots(20));
			// Width and height are divided by the DPI multiplier before setSize.
			taskConfigurationFrame.setSize((int) (w / getUIManager().getDPIMultiplier()),
					(int) (h / getUIManager().getDPIMultiplier()));

			// Finally, we show the new frame:
			uiManager.showWindow(taskConfigurationFrame, false);
		}
	}

	// Shows a new group-list-window for the selected group:
	private void handleOpenSelectedGroupInWindow() {
		// Requires a sidebar selection and refuses "All tasks", which has no group window.
		if (groupList.getSelectedIndices().length > 0 && !getSelectedGroup().equals("All tasks")) {
			((TaskTillDawnApplicationContext) getApplicationContext()).getApplication()
					.handleOpenGroupWindow(getSelectedGroup());
		}
	}

	// Ensures all buttons and menu items are enabled/disabled according to the current row selection
	// in the task list:
	private void validateButtonsAndMenus() {
		// Every flag starts in its "nothing selected" state; only adding is allowed without a
		// selection.
		UIManager uiManager = getUIManager();

		List<Task> selectedTasks = getSelectedTasks();

		// Individual button/menu-item/shortcut validation:
		boolean runEnabled = false;
		boolean stopEnabled = false;
		boolean addEnabled = true;
		boolean editEnabled = false;
		boolean duplicateEnabled = false;
		boolean resetCountersEnabled = false;
		boolean enableEnabled = false;
		boolean disableEnabled = false;
		boolean removeEnabled = false;
		boolean viewLogEnabled = false;
		boolean exportSelectedEnabled = false;

		// In "All tasks" edit, open-in-window and remove group are disabled; "Last import" can be
		// opened and removed but not renamed.
		if (getSelectedGroup() != null && !getSelectedGroup().equals("All tasks")) {
			if (getSelectedGroup().equals("Last import")) {
				editGroupButton.setEnabled(false);
				openInWindowButton.setEnabled(true);
				removeGroupButton.setEnabled(true);
			} else {
				editGroupButton.setEnabled(true);
				openInWindowButton.setEnabled(true);
				removeGroupButton.setEnabled(true);
			}
		} else {
			editGroupButton.setEnabled(false);
			openInWindowButton.setEnabled(false);
			removeGroupButton.setEnabled(false);
		}

		// Example: selecting one running and one idle task enables both run and stop; if all are
		// running, run is disabled.
		if (!selectedTasks.isEmpty()) {
			boolean allTasksExecuting = true;
			boolean allTasksEnabled = true;
			boolean anyTaskExecuting = false;
			boolean allTasksDisabled = true;

			for (Task task : selectedTasks) {
				// Retrieve the task metadata to get the value of the enabled-property:
				TaskMetadata taskMetadata = repository.getTaskMetadata(task.getId());

				// Tasks without metadata do not affect the enable and disable flags.
				if (taskMetadata != null) {
					if (taskMetadata.isTaskEnabled()) {
						allTasksDisabled = false;
					} else {
						allTasksEnabled = false;
					}
				}
				// Is the task currently executing?
				if (scheduler.isExecuting(task.getId())) {
					anyTaskExecuting = true;
				} else {
					allTasksExecuting = false;
				}
			}
			if (anyTaskExecuting) {
				stopEnabled = true;
			}
			// Run stays possible as long as at least one selected task is idle.
			runEnabled = !allTasksExecuting;

			// All non-import buttons/menu-items are enabled when at least one task is selected:
			editEnabled = true;
			duplicateEnabled = true;
			resetCountersEnabled = true;
			// Enable is offered when at least one selected task is disabled, and disable when at
			// least one is enabled.
			enableEnabled = !allTasksEnabled;
			disableEnabled = !allTasksDisabled;
			removeEnabled = true;
			viewLogEnabled = true;
			exportSelectedEnabled = true;
		}
		// Applied after the selection checks, so these three stay off in the import group even
		// with tasks selected.
		if (getSelectedGroup().equals("Last import")) {
			// We cannot add new tasks, duplicate them or remove them from the '(last) import'-group:
			addEnabled = false;
			duplicateEnabled = false;
			removeEnabled = false;
		}
		// The application menu bar is updated only while the window is visible; the buttons and
		// pop-up items below are always updated.
		if (this.isVisible()) {
			// Ensure the menu is up-to-date:
			if (!isGroupWindow()) {
				uiManager.setMenuItemEnabled(this, "menu.file.newGroup", true);
			}
			uiManager.setMenuItemEnabled(this, "menu.file.export.archiveSelected", exportSelectedEnabled);
			exportSelectedMenuItem.setEnabled(exportSelectedEnabled);

			uiManager.setMenuItemEnabled(this, "menu.edit.selectAll", true);

			uiManager.setMenuItemEnabled(this, "menu.view.all", true);
			uiManager.setMenuItemEnabled(this, "menu.view.none", true);
			uiManager.setMenuItemEnabled(this, "menu.view.largeSymbols", true);
			uiManager.setMenuItemEnabled(this, "menu.view.showDescription", true);
			uiManager.setMenuItemEnabled(this, "menu.view.showExecutionCount", true);
			uiManager.setMenuItemEnabled(this, "menu.view.showMaximumExecutionCount", true);
			uiManager.setMenuItemEnabled(this, "menu.view.showSchedules", true);
			uiManager.setMenuItemEnabled(this, "menu.view.showTriggers", true);

			// The sidebar toggle is disabled in group windows, which have no sidebar.
			uiManager.setMenuItemEnabled(this, "menu.view.showSidebar", !isGroupWindow());
			showSidebarMenuItem.setEnabled(!isGroupWindow());

			// Each check box reflects one bit of viewOptions; with 59, every box except the
			// execution count is checked.
			showLargeSymbolsMenuItem.setSelected((viewOptions & 1) > 0);
			showDescriptionMenuItem.setSelected((viewOptions & 2) > 0);
			showExecutionCountMenuItem.setSelected((viewOptions & 4) > 0);
			showMaximumExecutionCountMenuItem.setSelected((viewOptions & 8) > 0);
			showSchedulesMenuItem.setSelected((viewOptions & 0x10) > 0);
			showTriggersMenuItem.setSelected((viewOptions & 0x20) > 0);
			showSidebarMenuItem.setSelected(!isGroupWindow() && showSidebar);

			uiManager.setMenuItemChecked(this, "menu.view.largeSymbols",
					(viewOptions & 1) > 0);
			uiManager.setMenuItemChecked(this, "menu.view.showDescription",
					(viewOptions & 2) > 0);
			uiManager.setMenuItemChecked(this, "menu.view.showExecutionCount",
					(viewOptions & 4) > 0);
			uiManager.setMenuItemChecked(this, "menu.view.showMaximumExecutionCount",
					(viewOptions & 8) > 0);
			uiManager.setMenuItemChecked(this, "menu.view.showSchedules",
					(viewOptions & 0x10) > 0);
			uiManager.setMenuItemChecked(this, "menu.view.showTriggers",
					(viewOptions & 0x20) > 0);
			uiManager.setMenuItemChecked(this, "menu.view.showSidebar", !isGroupWindow() && showSidebar);

			uiManager.setMenuItemEnabled(this, "menu.task.runSelectedTasks", runEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.stopSelectedTasks", stopEnabled);
			uiManager.setMenuItemEnabled(this, "menu.file.newTask", addEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.editSelectedTasks", editEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.duplicateSelectedTasks", duplicateEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.viewLog", viewLogEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.resetCountersOfSelectedTasks", resetCountersEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.enableSelectedTasks", enableEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.disableSelectedTasks", disableEnabled);
			uiManager.setMenuItemEnabled(this, "menu.task.removeSelectedTasks", removeEnabled);
		}
		// Buttons:
		runButton.setEnabled(runEnabled);
		// Each flag drives both the toolbar button and its pop-up item, so the two never disagree.
		runMenuItem.setEnabled(runEnabled);

		stopButton.setEnabled(stopEnabled);
		stopMenuItem.setEnabled(stopEnabled);

		addButton.setEnabled(addEnabled);
		addMenuItem.setEnabled(addEnabled);

		editButton.setEnabled(editEnabled);
		editMenuItem.setEnabled(editEnabled);

		duplicateButton.setEnabled(duplicateEnabled);
		duplicateMenuItem.setEnabled(duplicateEnabled);

		viewLogButton.setEnabled(viewLogEnabled);
		viewLogMenuItem.setEnabled(viewLogEnabled);

		resetCountersMenuItem.setEnabled(resetCountersEnabled);

		enableMenuItem.setEnabled(enableEnabled);
		disableMenuItem.setEnabled(disableEnabled);

		removeButton.setEnabled(removeEnabled);
		removeMenuItem.setEnabled(removeEnabled);
	}

	// Updates the label of the bottom-bar (number of tasks - selected tasks):
	private void updateBottomBar() {
		// The total is the number of rows in the shown group, not the number of all tasks.
		int totalCount = taskListModel.getSize();
		int selectedCount = taskList.getSelectedIndices().length;

		StringBuilder message = new StringBuilder();

		// Ensure we add a warning when scheduling is disabled:
		if (scheduler.isPaused()) {
			// A warning icon and text are put in front of the counts while the scheduler is
			// paused.
			bottomBarStatusLabel.setIcon(ImageBuilder.buildFor("/resources/tasklist_warning.png"));

			message.append(getLocalizedString("window.TaskListFrame.bottomBar.schedulerDisabled"));
			message.append(" \u2022 ");
		} else {
			bottomBarStatusLabel.setIcon(ImageBuilder.buildFor("/resources/tasklist_none.png"));
		}
		// Count of tasks:
		if (totalCount == 0) {
			// Singular and plural counts use different localized strings; zero has its own text.
			message.append(getLocalizedString("window.TaskListFrame.bottomBar.noTasks"));
		} else if (totalCount == 1) {
			message.append(getLocalizedString("window.TaskListFrame.bottomBar.oneTask", totalCount));
		} else {
			message.append(getLocalizedString("window.TaskListFrame.bottomBar.multipleTasks", totalCount));
		}
		// Selected tasks:
		if (selectedCount > 0) {
			// The selection count is appended only when something is selected.
			message.append(", ");

			if (selectedCount == 1) {
				message.append(getLocalizedString("window.TaskListFrame.bottomBar.oneTaskSelected", selectedCount));
			} else {
				message.append(getLocalizedString("window.TaskListFrame.bottomBar.multipleTasksSelected", selectedCount));
			}
		}
		bottomBarStatusLabel.setText(message.toString());
	}

	/**
	 * Shows configuration windows for the selected tasks.
	 *
	 */
	public void editSelectedTasks() {
		// Opens or focuses one configuration window per selected task.
		List<Task> selectedTasks = getSelectedTasks();

		for (Task task : selectedTasks) {
			showTaskConfigurationWindow(task, true);
		}
	}

	/**
	 * Resets the successful and total execution count of the selected tasks.
	 *
	 */
	public void resetCountersOfSelectedTasks() {
		// Each task's metadata is rebuilt through the repository's updater, which emits an update
		// event that refreshes the row.
		List<Task> selectedTasks = getSelectedTasks();

		for (Task task : selectedTasks) {
			// The updater receives the stored metadata and returns a copy with both counters set
			// to zero.
			repository.updateTaskMetadata(task.getId(), new TaskRepository.TaskMetadataUpdater() {
				public TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata) {
					// Create a new task-metadata-object with the successful- and total-execution-count zeroed out:
					return new TaskMetadata.TaskMetadataBuilder(taskMetadata)
					.withSuccessfulExecutionCount(BigInteger.ZERO)
					.withTotalExecutionCount(BigInteger.ZERO)
					.build();
				}
			});
		}
	}

	/**
	 * Exports the selected tasks.
	 *
	 */
	public void exportSelectedTasks() {
		((TaskTillDawnApplicationContext) getApplicationContext()).getApplication()
				.handleExportTaskArchive(getSelectedTasks());
	}

	/**
	 * Duplicates the selected tasks.
	 *
	 */
	public void duplicateSelectedTasks() {
		// The duplicates are not stored here; each one is opened in a configuration window in
		// non-editing mode.
		List<Task> selectedTasks = getSelectedTasks();
		// One timestamp is shared by every duplicated task and schedule in this run.
		Date creationDateAndTime = new Date();

		for (Task task : selectedTasks) {
			// We recreate the schedules with new IDs and with the current creation- and change-date/time:
			List<AbstractSchedule> originalSchedules = task.getSchedules();
			List<AbstractSchedule> newSchedules = new ArrayList<AbstractSchedule>();

			for (AbstractSchedule schedule : originalSchedules) {
				// Manual schedules carry only an id and dates, so the copy needs nothing from the
				// original.
				if (schedule instanceof ManualSchedule) {
					// Manual schedule:
					newSchedules.add(new ManualSchedule.ManualScheduleBuilder()
					.withId(repository.nextId())
					.withCreationDate(creationDateAndTime)
					.withChangeDate(creationDateAndTime).build());
				} else if (schedule instanceof IntervalSchedule) {
					// Interval schedule:
					newSchedules.add(new IntervalSchedule.IntervalScheduleBuilder()
					.withId(repository.nextId())
					.withCreationDate(creationDateAndTime)
					.withChangeDate(creationDateAndTime)
					.withDayOfMonth(((IntervalSchedule) schedule).getDayOfMonth())
					.withWeekdays(((IntervalSchedule) schedule).getWeekdays())
					.withIntervalInSeconds(((IntervalSchedule) schedule).getIntervalInSeconds())
					.withIntervalStart(((IntervalSchedule) schedule).getIntervalStart())
					.withIntervalEnd(((IntervalSchedule) schedule).getIntervalEnd())
					.withValidFrom(schedule.getValidFrom())
					.withValidUntil(schedule.getValidUntil())
					.withSkipIfMissed(((IntervalSchedule) schedule).isSkipIfMissed())
					.build());
				} else if (schedule instanceof TimeSchedule) {
					// Time schedule:
					newSchedules.add(new TimeSchedule.TimeScheduleBuilder()
					.withId(repository.nextId())
					.withCreated(creationDateAndTime)
					.withChanged(creationDateAndTime)
					.withDayOfMonth(((TimeSchedule) schedule).getDayOfMonth())
					.withWeekdays(((TimeSchedule) schedule).getWeekdays())
					.withSpecifiedTime(((TimeSchedule) schedule).getSpecifiedTime())
					.withValidFrom(schedule.getValidFrom())
					.withValidUntil(schedule.getValidUntil())
					.withSkipIfMissed(((TimeSchedule) schedule).isSkipIfMissed())
					.build());
				} else if (schedule instanceof Trigger) {
					// Triggers are copied by reflection through a constructor taking id, two dates
					// and two null dates. If it fails, the trigger is left out of the copy.
					try {
						AbstractSchedule newSchedule = schedule.getClass().getConstructor(
								String.class, Date.class, Date.class, Date.class, Date.class).newInstance(
										repository.nextId(), creationDateAndTime, creationDateAndTime, null, null);
						newSchedules.add(newSchedule);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A schedule of an unknown type is copied with its old id and dates instead of
					// a new id.
					logger.log(Level.WARNING, "Schedule with id " + schedule.getId() + " is of an unknown type!");

					// Unknown schedule:
					newSchedules.add(new UnknownSchedule(schedule.getId(),
							schedule.getCreated(),
							schedule.getChanged(),
							schedule.getValidFrom(),
							schedule.getValidUntil()));
				}
			}
			// The copy starts from the original task and replaces id, dates, schedules and name.
			Task newTask = new Task.TaskBuilder(task)
			.withId(repository.nextId())
			.withCreated(creationDateAndTime)
			.withChanged(creationDateAndTime)
			// Update schedules:
			.withSchedules(new ImmutableArrayList<AbstractSchedule>(newSchedules))
			// Append the localized copy title to the name:
			.withName(task.getName() + " " + getLocalizedString("window.TaskListFrame.task.copyTitle"))
			.build();

			// false marks the task as new rather than edited.
			showTaskConfigurationWindow(newTask, false);
		}
	}

	/**
	 * Selects all tasks in the current group.
	 *
	 */
	public void handleSelectAll() {
		int startIndex = 0;
		// For an empty model the end index is -1, so nothing is selected.
		int endIndex = taskList.getModel().getSize() - 1;

		if (endIndex >= 0) {
			taskList.setSelectionInterval(startIndex, endIndex);
		}
	}

	/**
	 * Show a task-removal-confirmation-dialog only when the selected group is 'all tasks', then
	 * removes the tasks.
	 *
	 */
	public void showTaskRemovalConfirmationDialog() {
		// Only "All tasks" asks for confirmation, since removal there deletes tasks from the
		// repository; in other groups they are only taken out of the group.
		if (getSelectedGroup().equals("All tasks")) {
			JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("common.title.warning"),
					getLocalizedString("window.TaskListFrame.message.reallyRemoveSelectedTasks"),
					3);
			Object[] options = new Object[] { getLocalizedString("common.button.ok"),
					getLocalizedString("common.button.cancel") };
			dialog.setOptions(options);
			// Cancel is the preselected option.
			dialog.setInitialValue(options[ 1]);

			Object result = dialog.showDialog(this);

			// Closing the dialog without a choice returns null and removes nothing.
			if (result != null) {
				if (result.equals(getLocalizedString("common.button.ok"))) {
					removeSelectedTasks();
				}
			}
		} else {
			removeSelectedTasks();
		}
	}

	// Helper method that retrieves all selected tasks:
	private List<Task> getSelectedTasks() {
		// Indices outside the model and null rows are skipped, so the result only holds tasks that
		// are currently shown.
		int[] selectionInterval = taskList.getSelectedIndices();
		List<Task> selectedTasks = new ArrayList<Task>(selectionInterval.length);

		for (int selectedIndex : selectionInterval) {
			if (selectedIndex >= 0 && selectedIndex < taskListModel.getSize()) {
				TaskContainer task = taskListModel.getElementAt(selectedIndex);

				if (task != null) {
					selectedTasks.add(task.getTask());
				}
			}
		}
		return selectedTasks;
	}

	/**
	 * Returns whether this window is a group-window.
	 *
	 * @return <code>true</code> if this window is a group-window, <code>false</code> otherwise.
	 */
	public boolean isGroupWindow() {
		// A group window is the GroupListFrame subclass of this class.
		return (this instanceof GroupListFrame);
	}

	/**
	 * Returns the currently selected group.
	 *
	 * @return Name of the current group.
	 */
	public String getSelectedGroup() {
		return selectedGroup;
	}

	/**
	 * Enables all selected tasks.
	 *
	 */
	public void enableSelectedTasks() {
		// Each change goes through the repository, so the row refreshes from the metadata update
		// event.
		setSelectedTasksEnabled(true);
	}

	/**
	 * Disables all selected tasks.
	 *
	 */
	public void disableSelectedTasks() {
		setSelectedTasksEnabled(false);
	}

	/**
	 * Shows the "new group"-dialog and adds a new group, if possible.
	 *
	 */
	public void addGroup() {
		// The new group appears in the sidebar through the groupAdded event rather than here.
		JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("dialog.AddGroupDialog.title"),
				getLocalizedString("dialog.AddGroupDialog.message"),
				-1);
		Object result = dialog.showInputDialog(this);

		// A cancelled or blank entry does nothing; the name is trimmed before use.
		if (result != null && !result.toString().trim().equals("")) {
			try {
				String groupName = result.toString().trim();

				// Do not allow special groups:
				if (groupName.equals("All tasks") ||
						groupName.equals("Last import")) {
					// The reserved names "All tasks" and "Last import" are refused with a beep.
					Toolkit.getDefaultToolkit().beep();
				} else {
					taskGroupManager.addGroup(groupName);
				}
			} catch (NameTooLongException ex) {
				// The group name is too long:
				new JExtendedDialog(getLocalizedString("dialog.GroupNameTooLongDialog.title"),
						getLocalizedString("dialog.GroupNameTooLongDialog.message"),
						0).showDialog(this);
			}
		}
	}

	/**
	 * Shows the "edit group"-dialog and renames the selected group if the user renamed it.
	 *
	 */
	public void editSelectedGroup() {
		// Renames the selected sidebar group; the dialog starts with its current name.
		JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("dialog.EditGroupDialog.title"),
				getLocalizedString("dialog.EditGroupDialog.message"),
				-1);
		String groupName = groupList.getSelectedValue();

		dialog.setInitialSelectionValue(groupName);

		Object result = dialog.showInputDialog(this);

		if (result != null && !result.toString().trim().equals("")) {
			// Names equal to a reserved group are refused in the same way as in addGroup.
			String newGroupName = result.toString().trim();

			// Do not allow special groups:
			if (newGroupName.equals("All tasks") ||
					newGroupName.equals("Last import")) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// Check if the name is already used and warn the user:
			if (taskGroupManager.indexOfGroup(newGroupName) != -1 && !groupName.equals(newGroupName)) {
				// Typing the name of another existing group asks for confirmation; only OK goes on
				// to the rename.
				JExtendedDialog conflictDialog = new JExtendedDialog(
						getLocalizedString("dialog.EditedGroupExistsDialog.title"),
						getLocalizedString("dialog.EditedGroupExistsDialog.message"),
						3);
				Object[] options = new Object[] { getLocalizedString("common.button.ok"),
						getLocalizedString("common.button.cancel") };
				conflictDialog.setOptions(options);
				conflictDialog.setInitialValue(options[1]);

				result = conflictDialog.showDialog(this);

				if (result == null || !result.equals(getLocalizedString("common.button.ok"))) {
					return;
				}
			}
			// Keeping the same name does nothing.
			if (!groupName.equals(newGroupName)) {
				try {
					taskGroupManager.renameGroup(groupName, newGroupName);
				} catch (NameTooLongException ex) {
					// The group name is too long:
					new JExtendedDialog(getLocalizedString("dialog.GroupNameTooLongDialog.title"),
							getLocalizedString("dialog.GroupNameTooLongDialog.message"),
							0).showDialog(this);
				}
			}
		}
	}

	/**
	 * Removes the currently selected group.
	 *
	 */
	public void removeSelectedGroup() {
		// Removes the group selected in the sidebar; the list then updates through the
		// groupRemoved event.
		if (getSelectedGroup() != null) {
			taskGroupManager.removeGroup(groupList.getSelectedValue());
		}
	}

	// Enable or disable the selected tasks:
	private void setSelectedTasksEnabled(final boolean enabled) {
		// Rewrites the metadata of each selected task with the new enabled flag.
		List<Task> tasks = getSelectedTasks();

		for (Task task : tasks) {
			repository.updateTaskMetadata(task.getId(), new TaskRepository.TaskMetadataUpdater() {
				public TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata) {
					// Enable (or disable) the tasks:
					return new TaskMetadata.TaskMetadataBuilder(taskMetadata)
					.withTaskEnabled(enabled)
					.build();
				}
			});
		}
	}

	// Removes all selected tasks from the group or removes them permanently (all-tasks-group).
	private void removeSelectedTasks() {
		// In "All tasks" a task is deleted from the repository; in any other group it is only
		// removed from that group.
		for (Task task : getSelectedTasks()) {
			if (getSelectedGroup().equals("All tasks")) {
				repository.removeTask(task.getId());
			} else {
				taskGroupManager.removeTask(getSelectedGroup(), task.getId());
			}
		}
	}

	/**
	 * Run the selected tasks.
	 *
	 */
	public void runSelectedTasks() {
		// Each selected task is started through the scheduler; the row updates from its execution
		// events.
		for (Task task : getSelectedTasks()) {
			scheduler.executeTask(task.getId());
		}
	}

	/**
	 * Stop the selected tasks.
	 *
	 */
	public void stopSelectedTasks() {
		// Stop requests go to the scheduler per task id.
		for (Task task : getSelectedTasks()) {
			scheduler.cancelTaskExecution(task.getId());
		}
	}

	/**
	 * View the log of the selected tasks.
	 *
	 */
	public void viewLog() {
		// The selection is captured on the event thread before the background thread starts.
		final List<Task> selectedTasks = getSelectedTasks();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (Task task : selectedTasks) {
					// Where is the log?
					File logFile = ((TaskTillDawnApplicationContext) getApplicationContext()).getTaskLogger().getLogFileFor(task);
					// Open the log file with the platform's default handler (Mac vs Windows):
					List<String> commandLine = new ArrayList<String>();

					// On macOS the log is opened with "open"; "-g" keeps the viewer in the
					// background when the application runs as an agent.
					if (getApplication().getPlatform() == Platform.MACOS) {
						commandLine.add("open");
						if (getApplication().isAgent()) {
							commandLine.add("-g");
						}
						commandLine.add(logFile.getPath());
					} else {
						// On other platforms the file is passed to rundll32 so that the shell
						// opens it with its associated program.
						commandLine.add("rundll32");
						commandLine.add("SHELL32.DLL,ShellExec_RunDLL");
						commandLine.add(logFile.getPath());
					}
					ProcessBuilder processBuilder = new ProcessBuilder(commandLine);

					// A null directory makes the child process use the working directory of this
					// process.
					processBuilder.directory(null);
					processBuilder.redirectErrorStream(true);

					try {
						processBuilder.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Daemon status keeps this thread from holding the JVM open.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Views all information in the list.
	 *
	 */
	public void handleViewAll() {
		// 63 sets all six option bits (1+2+4+8+16+32).
		viewOptions = 63;

		viewOptionsUpdated();
	}

	/**
	 * Toggles the visibility of the sidebar component on and off.
	 *
	 */
	public void toggleSidebar() {
		// The divider is saved before the split pane leaves the layout, so its position is not
		// lost.
		showSidebar = !showSidebar;

		if (!showSidebar) {
			getApplication().getPreferences().putInt(
					"taskListDividerLocation",
					(int) (splitPane.getDividerLocation() / getUIManager().getDPIMultiplier()));
		}
		getApplication().getPreferences().putBoolean("showSidebar", showSidebar);

		setSidebarVisible(showSidebar);

		// When the sidebar returns, the divider is set again from the saved, DPI-adjusted value.
		if (showSidebar) {
			splitPane.setDividerLocation((int) (getApplication().getPreferences().getInt(
					"taskListDividerLocation",
					(int) getUIManager().getPixelsForDots(170.0F / getUIManager().getDPIMultiplier()))
					* getUIManager().getDPIMultiplier()));
		}
		validateButtonsAndMenus();
	}

	// Helper method that shows or hides the sidebar:
	private void setSidebarVisible(boolean visible) {
		// Both containers are removed first, so the scroll pane ends up in exactly one place.
		remove(splitPane);
		remove(taskScrollPane);

		if (visible) {
			// Adding the scroll pane straight to the frame takes it out of the split pane, so it
			// must be set as the right component again before the split pane is shown.
			splitPane.setRightComponent(taskScrollPane);
			add(splitPane);
		} else {
			add(taskScrollPane);
		}
		splitPane.revalidate();
		taskScrollPane.revalidate();
		// Revalidation makes the frame lay out the new component tree.
		revalidate();
	}

	/**
	 * Views no information in the list.
	 *
	 */
	public void handleViewNone() {
		// 0 clears all option bits.
		viewOptions = 0;

		viewOptionsUpdated();
	}

	/**
	 * Toggles the large symbols view option.
	 *
	 */
	public void toggleLargeSymbols() {
		// The toggles below each flip one bit of viewOptions: 1, 2, 4, 8, 16 and 32.
		toggleViewOption(1);
	}

	/**
	 * Toggles the show description view option.
	 *
	 */
	public void toggleShowDescription() {
		toggleViewOption(2);
	}

	/**
	 * Toggles the show execution count view option.
	 *
	 */
	public void toggleShowExecutionCount() {
		toggleViewOption(4);
	}

	/**
	 * Toggles the show maximum execution count view option.
	 *
	 */
	public void toggleShowMaximumExecutionCount() {
		toggleViewOption(8);
	}

	/**
	 * Toggles the show schedules view option.
	 *
	 */
	public void toggleShowSchedules() {
		toggleViewOption(16);
	}

	/**
	 * Toggles the show triggers view option.
	 *
	 */
	public void toggleShowTriggers() {
		toggleViewOption(32);
	}

	// Toggles a single view option:
	private void toggleViewOption(int option) {
		// Flips a single bit by addition or subtraction. Example: from 59, option 4 is clear and
		// gives 63; then option 1 is set and gives 62.
		if ((viewOptions & option) > 0) {
			// Option currently enabled; disable it:
			viewOptions -= option;
		} else {
			// Option currently disabled; enable it:
			viewOptions += option;
		}
		// Update the task list:
		viewOptionsUpdated();
	}

	// Resets the task list and stores the new set of view options in the preferences:
	private void viewOptionsUpdated() {
		((TaskListCellRenderer) taskList.getCellRenderer()).dispose();
		// The old renderer is disposed and a new one takes the updated mask, since the renderer
		// reads viewOptions only when it is created.
		taskList.setCellRenderer(new TaskListCellRenderer(
				getApplicationContext().getActionPackPluginManager(), getApplicationContext().getLocalizationProvider(),
				getApplicationContext().getUIManager(), viewOptions));
		// Saved at once, so the next window opened for this group uses the new mask.
		storeViewOptions();
		// Revalidation updates the check boxes to the new mask.
		validateButtonsAndMenus();
	}

	// Stores the view options for the selected group:
	private void storeViewOptions() {
		// Uses the same keys the constructor reads: one per group window, and "All tasks" for the
		// main window.
		if (isGroupWindow()) {
			if (getSelectedGroup() != null) {
				getApplication().getPreferences().putInt(
						"group_viewOptions." + getSelectedGroup(), viewOptions);
			}
		} else {
			getApplication().getPreferences().putInt(
					"group_viewOptions.All tasks",
					viewOptions);
		}
	}

	// For transfer between task-lists and between groups and task-lists:
	private static class TaskContainerFlavor extends DataFlavor {

		/**
		 * The MIME type names a JVM-local object reference; the class name in the string must
		 * match TaskContainer, or the constructor throws ClassNotFoundException.
		 */
		public TaskContainerFlavor() throws ClassNotFoundException {
			// PLEASE: Update if package or class name changes!
			super("application/x-java-jvm-local-objectref; class=" +
					"de.welribex.ttd.ui.model.TaskContainer");
		}
	}

	// Wraps the dragged task containers for the DnD-operation within the same JVM:
	private static class TransferableTaskWrapper implements Transferable {

		/**
		 * The list is kept by reference from the source list's selection.
		 */
		private List<TaskContainer> taskContainers;

		public TransferableTaskWrapper(List<TaskContainer> taskContainers) {
			this.taskContainers = taskContainers;
		}
		/**
		 * Returns the same list whatever flavor is asked for.
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			return taskContainers;
		}
		/**
		 * Offers only the task container flavor; if the flavor cannot be built, null is returned.
		 */
		public DataFlavor[] getTransferDataFlavors() {
			try {
				return new DataFlavor[] { new TaskContainerFlavor() };
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return false;
		}
	}
}
