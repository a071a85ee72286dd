/*
 * A Swing window that lists the tasks of one group and keeps the list in step with the repository,
 * the scheduler and the group manager. The main window shows a group sidebar beside the list; a
 * group window shows only the list for one fixed group. The constructor takes the three services
 * from the application context, and initUI builds the widgets, wires the listeners and fills the
 * sidebar, which loads the task rows through groupSelectionChanged. Listener callbacks pass their
 * work to EventQueue.invokeLater, so model and widget changes run on the event dispatch thread;
 * validateButtonsAndMenus and updateBottomBar then recompute control state from the current
 * selection. User commands call the repository, scheduler or group manager rather than editing the
 * model, and the listeners refresh the rows when the matching events come back.
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.list.JExtendedList;
import de.welribex.base.ui.splitpane.JExtendedSplitPane;
import de.welribex.base.util.UIUtil;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.listener.TaskEventListener;
import de.welribex.ttd.listener.TaskGroupEventListener;
import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.listener.TaskSchedulerEventListener;
import de.welribex.ttd.manager.TaskGroupManager;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.TaskScheduler;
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
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Task overview window.
 */
public class TaskListFrame extends AbstractApplicationWindow {
    /**
     * Used at FINER level to trace group switches and at WARNING level when duplicating a schedule
     * of an unrecognised type.
     */
    private final Logger logger = Logger.getLogger(TaskListFrame.class.getName());
    /**
     * The "run selected tasks" button of the frame.
     */
    private JButton runButton;

    /**
     * The "stop selected tasks" button of the frame.
     */
    private JButton stopButton;

    /**
     * The "add task" button of the frame.
     */
    private JButton addButton;

    /**
     * The "edit selected tasks" button of the frame.
     */
    private JButton editButton;

    /**
     * The "duplicate selected tasks" button of the frame.
     */
    private JButton duplicateButton;

    /**
     * The "view log" button of the frame.
     */
    private JButton viewLogButton;

    /**
     * The "remove selected tasks" button of the frame.
     */
    private JButton removeButton;

    /**
     * The "add group" button of the frame.
     */
    private JButton addGroupButton;

    /**
     * The "edit selected group" button of the frame.
     */
    private JButton editGroupButton;

    /**
     * The "open selected group in window" button of the frame.
     */
    private JButton openInWindowButton;

    /**
     * The "remove selected group" button of the frame.
     */
    private JButton removeGroupButton;

    /**
     * Sidebar of group names with single selection; getSelectedGroup reads its selected row. In a
     * group window it is still built and filled, but it is never added to the frame.
     */
    private JList<String> groupList;

    /**
     * Rows are TaskContainer entries from taskListModel; getSelectedTasks maps its selected
     * indices straight to model positions, so list and model must always hold the same order.
     */
    private JList<TaskContainer> taskList;

    /**
     * Kept to open configuration windows, reach the task logger in viewLog and rebuild the cell
     * renderer when view options change.
     */
    private final TaskTillDawnApplicationContext applicationContext;

    /**
     * Supplies live state for each row (current schedule, action, status text, recalculating
     * schedules, executing flag, paused flag) and carries out run and stop requests.
     */
    private final TaskScheduler scheduler;

    /**
     * Holds task definitions and metadata, fires the update events handled below and issues fresh
     * ids through nextId for new tasks, actions and schedules.
     */
    private final TaskRepository repository;

    /**
     * Owns group membership and the order of tasks and groups; drag and drop, group edits and
     * removals in a named group all go through it.
     */
    private final TaskGroupManager taskGroupManager;

    /**
     * JSplitPane that dissects window when not displaying a group.
     */
    private JExtendedSplitPane splitPane;

    /**
     * The group list model.
     */
    private DefaultListModel<String> groupListModel;

    /**
     * The task list model.
     */
    private TaskListModel taskListModel;

    /**
     * The currently selected group.
     */
    private String selectedGroup = "All tasks";

    /**
     * View options.
     * Combination of the bit flags 1 (large symbols), 2 (description), 4 (execution count), 8 (maximum execution count),
     * 16 (schedules) and 32 (triggers).
     */
    private int viewOptions;

    /**
     * Right-click menu of the task list; while it is visible, the task list refuses drops.
     */
    private JPopupMenu taskPopupMenu;
    /**
     * Each of these items shares its ActionListener with the matching toolbar button (see
     * addListeners), and validateButtonsAndMenus enables both together.
     */
    private JMenuItem runMenuItem, stopMenuItem, addMenuItem, editMenuItem, duplicateMenuItem, viewLogMenuItem, resetCountersMenuItem, disableMenuItem, enableMenuItem,
            removeMenuItem, exportMenuItem, exportSelectedMenuItem, importMenuItem;

    /**
     * The view options submenu and the import and export submenus of the popup.
     */
    private JMenu viewOptionsMenu, exportMenu, importMenu;
    /**
     * These set the view option mask to all six bits or to none.
     */
    private JMenuItem viewAllMenuItem, viewNoneMenuItem;
    /**
     * Check state mirrors single bits of viewOptions; validateButtonsAndMenus resyncs them after
     * every change, so a click never leaves them out of step.
     */
    private JCheckBoxMenuItem showLargeSymbolsMenuItem, showDescriptionMenuItem, showExecutionCountMenuItem, showMaximumExecutionCountMenuItem, showSchedulesMenuItem, showTriggersMenuItem;

    /**
     * Label shown in the bottom left corner of the window.
     */
    private JLabel bottomBarStatusLabel;

    /**
     * Remembers whether this window is a group window.
     */
    private boolean isGroupWindow;

    /**
     * The TaskEventListener that listens for task events.
     */
    private TaskEventListener taskEventListener = new TaskEventListener() {
        // Every callback that touches a task's visible state refreshes that task's row;
        // cancellation and missed schedules trigger no refresh here.
        @Override
        public void executionStarted(String taskId, String executionId) {
            updateModel(taskId);
        }

        @Override
        public void executionCanceled(String taskId, String executionId, String executionErrorDetailText) {
            // don't care about this
        }

        @Override
        public void executionEnded(String taskId, String executionId) {
            updateModel(taskId);
        }

        @Override
        public void actionStarted(String taskId, Action action) {
            updateModel(taskId);
        }

        @Override
        public void statusTextUpdated(String taskId, Action action, String statusText) {
            updateModel(taskId);
        }

        @Override
        public void actionStopped(String taskId, Action action) {
            updateModel(taskId);
        }

        @Override
        public void scheduleRecalculationStarted(String taskId, String scheduleId) {
            updateModel(taskId);
        }

        @Override
        public void scheduleMissed(String taskId, String scheduleId, Date timeOfScheduleMiss) {
        }

        @Override
        public void scheduleRecalculationStopped(String taskId, String scheduleId) {
            updateModel(taskId);
        }

        // The task is re-read inside the posted Runnable, so the row shows repository and
        // scheduler state as it is when the Runnable runs, not when the event fired. Tasks outside
        // the shown group (indexOf is -1), tasks already removed (getTask is null) and tasks
        // without metadata are skipped, so events for other groups cost nothing.
        private void updateModel(String taskId) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final Task task = repository.getTask(taskId);
                    if(taskListModel.indexOf(taskId) != -1 && task != null) {
                        TaskMetadata taskMetadata = repository.getTaskMetadata(taskId);
                        if(taskMetadata != null) {
                            // Replaces the row in place with fresh metadata, schedule metadata and
                            // scheduler state; getRecalculateSchedules recomputes which schedules
                            // are being recalculated now.
                            taskListModel.updateTask(task, taskMetadata, repository.listScheduleMetadata(taskId), scheduler.getCurrentSchedule(taskId), scheduler.getCurrentAction(taskId),
                                    scheduler.getCurrentStatusText(taskId), getRecalculateSchedules(task));
                            // Run and stop availability depends on scheduler.isExecuting, so
                            // buttons are rechecked after each execution event, and the bottom bar
                            // is redrawn with them.
                            validateButtonsAndMenus();
                            updateBottomBar();
                        }
                    }
                }
            });
        }
    };

    /**
     * The TaskRepositoryEventListener that listens for repository events.
     */
    private TaskRepositoryEventListener taskRepositoryEventListener = new TaskRepositoryEventListener() {
        // Repository changes only refresh rows; adding and removing rows is left to the group
        // listener, which knows the position in the group.
        @Override
        public void taskUpdated(Task task) {
            updateModel(task);
        }

        @Override
        public void taskMetadataUpdated(Task task, TaskMetadata metadata) {
            updateModel(task);
        }

        @Override
        public void scheduleMetadataUpdated(Task task, ScheduleMetadata metadata) {
            updateModel(task);
        }

        @Override
        public void taskAdded(Task task) {
            // handled by GroupEventListener
        }

        @Override
        public void taskRemoved(Task task) {
            // handled by GroupEventListener
        }

        // Unlike the task-event version, metadata is read on the calling thread and the Task
        // delivered with the event is used as it is; only the membership check and the row update
        // are deferred. Without metadata nothing is posted.
        private void updateModel(final Task task) {
            final TaskMetadata taskMetadata = repository.getTaskMetadata(task.getId());
            if(taskMetadata != null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Membership is checked when the Runnable runs, because the user may have
                        // switched groups after the event fired.
                        if(taskListModel.indexOf(task.getId()) != -1) {
                            taskListModel.updateTask(task, taskMetadata, repository.listScheduleMetadata(task.getId()), scheduler.getCurrentSchedule(task.getId()),
                                    scheduler.getCurrentAction(task.getId()), scheduler.getCurrentStatusText(task.getId()), getRecalculateSchedules(task));
                            // The enabled flag in the metadata drives the enable and disable
                            // items, so controls are rechecked; the row count is unchanged, so the
                            // bottom bar is left alone.
                            validateButtonsAndMenus();
                        }
                    }
                });
            }
        }
    };

    /**
     * The TaskSchedulerEventListener that listens for scheduler events.
     */
    private TaskSchedulerEventListener taskSchedulerListener = new TaskSchedulerEventListener() {
        // Pausing and resuming change the warning icon and prefix in the bottom bar, so both
        // callbacks redraw it and recheck the controls.
        @Override
        public void schedulingPaused() {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateBottomBar();
                    validateButtonsAndMenus();
                }
            });
        }

        @Override
        public void schedulingResumed() {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateBottomBar();
                    validateButtonsAndMenus();
                }
            });
        }
    };

    /**
     * The TaskGroupEventListener that listens for TaskGroupManager events.
     */
    private TaskGroupEventListener taskGroupEventListener = new TaskGroupEventListener() {
        // Inserting or removing rows shifts indices, so callers capture the selected Task objects
        // before changing the model and this method reselects them by id afterwards. Tasks no
        // longer in the model are skipped; if none remain, the empty index array leaves nothing
        // selected.
        private void restoreSelectedTasks(List<Task> selectedTasks) {
            List<Integer> indices = new ArrayList<>(selectedTasks.size());
            for(Task task : selectedTasks) {
                int index = TaskListFrame.this.taskListModel.indexOf(task.getId());
                if(index != -1) {
                    indices.add(index);
                }
            }

            // setSelectedIndices needs a primitive array, so the boxed indices are copied across.
            int[] arrayIndices = new int[indices.size()];
            for(int i = 0; i < indices.size(); i++) {
                arrayIndices[i] = indices.get(i);
            }

            TaskListFrame.this.taskList.setSelectedIndices(arrayIndices);
        }

        // Events for groups other than the one shown are ignored; the group is compared by name
        // when the Runnable runs.
        @Override
        public void taskAdded(final String group, final String taskId, final int index) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (group.equals(TaskListFrame.this.selectedGroup)) {
                        Task task = TaskListFrame.this.repository.getTask(taskId);
                        if (task != null) {
                            TaskMetadata taskMetadata = TaskListFrame.this.repository.getTaskMetadata(task.getId());
                            if (taskMetadata != null) {
                                List<Task> selectedTasks = getSelectedTasks();

                                // Clamps the reported position into 0..size so insertTaskAt cannot
                                // go out of range. With 5 rows, an index of 7 becomes 5 (append)
                                // and -2 becomes 0.
                                int adjustedIndex = index;
                                if (index > TaskListFrame.this.taskListModel.getSize()) {
                                    adjustedIndex = TaskListFrame.this.taskListModel.getSize();
                                } else if(index < 0) {
                                    adjustedIndex = 0;
                                }
                                TaskListFrame.this.taskListModel.insertTaskAt(task, taskMetadata, TaskListFrame.this.repository.listScheduleMetadata(taskId), TaskListFrame.this.scheduler.getCurrentSchedule(taskId), TaskListFrame.this.scheduler.getCurrentAction(taskId), TaskListFrame.this.scheduler.getCurrentStatusText(taskId), getRecalculateSchedules(task), adjustedIndex);

                                // Reselects the previously selected tasks by id, since the insert
                                // moved every row at or after the insertion point down by one.
                                restoreSelectedTasks(selectedTasks);
                                updateBottomBar();
                            }
                        }
                    }
                }
            });
        }

        // A move is done as remove then insert, using the same clamping as taskAdded.
        @Override
        public void taskMoved(final String group, final String taskId, final int oldIndex, int newIndex) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (group.equals(TaskListFrame.this.selectedGroup)) {
                        Task task = TaskListFrame.this.repository.getTask(taskId);
                        if (task != null) {
                            TaskMetadata taskMetadata = TaskListFrame.this.repository.getTaskMetadata(task.getId());
                            if (taskMetadata != null) {
                                List<Task> selectedTasks = getSelectedTasks();

                                int adjustedIndex = newIndex;
                                if (newIndex > TaskListFrame.this.taskListModel.getSize()) {
                                    adjustedIndex = TaskListFrame.this.taskListModel.getSize();
                                } else if(newIndex < 0) {
                                    adjustedIndex = 0;
                                }
                                // The removal below shifts every row after the old position up by
                                // one, so a target after the current position is decremented. With
                                // rows A B C D E, moving B from 1 to 4 gives 3; after removal A C
                                // D E, inserting at 3 gives A C D B E, so B lands just before E as
                                // requested.
                                if(adjustedIndex > TaskListFrame.this.taskListModel.indexOf(taskId)) {
                                    adjustedIndex--;
                                }
                                // A task that is not in the model is not inserted; this handler
                                // only reorders rows that already exist.
                                if (TaskListFrame.this.taskListModel.indexOf(taskId) != -1) {
                                    TaskListFrame.this.taskListModel.removeTask(taskId);
                                    TaskListFrame.this.taskListModel.insertTaskAt(task, taskMetadata, TaskListFrame.this.repository.listScheduleMetadata(taskId), TaskListFrame.this.scheduler.getCurrentSchedule(taskId), TaskListFrame.this.scheduler.getCurrentAction(taskId), TaskListFrame.this.scheduler.getCurrentStatusText(taskId), getRecalculateSchedules(task), adjustedIndex);
                                }

                                restoreSelectedTasks(selectedTasks);
                                updateBottomBar();
                                validateButtonsAndMenus();
                            }
                        }
                    }
                }
            });
        }

        // The row is removed by task id; the index argument is not used.
        @Override
        public void taskRemoved(final String group, final String taskId, final int index) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (group.equals(TaskListFrame.this.selectedGroup)) {
                        List<Task> selectedTasks = TaskListFrame.this.getSelectedTasks();
                        TaskListFrame.this.taskListModel.removeTask(taskId);
                        restoreSelectedTasks(selectedTasks);
                        updateBottomBar();
                        validateButtonsAndMenus();
                    }
                }
            });
        }

        // A group window has no sidebar, so group events are dropped there; the check runs on the
        // calling thread before anything is posted.
        @Override
        public void groupAdded(final String group, final int index) {
            if(!isGroupWindow()) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The selected name is read before inserting, because add shifts the
                        // selected row. Afterwards the group is reselected by name, and the
                        // sidebar selection listener reloads tasks only if the name actually
                        // changed.
                        String selectedGroup = getSelectedGroup();

                        int adjustedIndex = index;
                        if (index > groupListModel.size()) {
                            adjustedIndex = groupListModel.size();
                        } else if (index < 0) {
                            adjustedIndex = 0;
                        }

                        groupListModel.add(adjustedIndex, group);
                        if (selectedGroup != null) {
                            groupList.setSelectedIndex(groupListModel.indexOf(selectedGroup));
                        } else {
                            // no group was selected, so select "All tasks"
                            groupList.setSelectedIndex(groupListModel.indexOf("All tasks"));
                        }
                    }
                });
            }
        }

        // Uses the same clamp and decrement steps as taskMoved, applied to the group list model.
        @Override
        public void groupMoved(final String group, final int oldIndex, final int newIndex) {
            if(!isGroupWindow()) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        int adjustedIndex = newIndex;
                        if (newIndex > groupListModel.size()) {
                            adjustedIndex = groupListModel.size();
                        } else if (newIndex < 0) {
                            adjustedIndex = 0;
                        }

                        // indexOf is taken before removeElement on purpose. With [All tasks, A, B,
                        // C], moving A to 3 gives 3 > 1, so 2; after removal [All tasks, B, C],
                        // inserting at 2 gives [All tasks, B, A, C].
                        if(adjustedIndex > groupListModel.indexOf(group)) {
                            adjustedIndex--;
                        }
                        groupListModel.removeElement(group);
                        groupListModel.add(adjustedIndex, group);
                        // The moved group becomes selected, so moving another group also switches
                        // the task list to it through the selection listener.
                        groupList.setSelectedIndex(adjustedIndex);
                    }
                });
            }
        }

        // The selection is read before removal; if the removed group was the one selected, or
        // nothing was selected, the selection falls back to the "All tasks" row.
        @Override
        public void groupRemoved(final String group, final int index) {
            if(!isGroupWindow()) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        String selectedGroup = getSelectedGroup();
                        groupListModel.removeElement(group);
                        if (selectedGroup != null && !selectedGroup.equals(group)) {
                            groupList.setSelectedIndex(groupListModel.indexOf(selectedGroup));
                        } else {
                            // the selected group was removed (or none was selected), so select "All tasks"
                            groupList.setSelectedIndex(groupListModel.indexOf("All tasks"));
                        }
                    }
                });
            }
        }
    };

    /**
     * Configures the task list.
     *
     * @param applicationContext application context
     */
    public TaskListFrame(TaskTillDawnApplicationContext applicationContext) {
        // A null group makes this the main window, with the sidebar and "All tasks" selected
        // first.
        this(applicationContext, null);
    }

    /**
     * Configures the task list for a specific group.
     *
     * @param applicationContext application context
     * @param group              group that should be displayed by this window
     */
    protected TaskListFrame(TaskTillDawnApplicationContext applicationContext, String group) {
        super();

        // Disposing on close is what fires windowClosed, where the frame unregisters its service
        // listeners and saves the divider position.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setWindowCanFullScreen(true);

        this.applicationContext = applicationContext;
        // The scheduler, repository and group manager come from the application behind the context
        // and stay fixed for the frame's lifetime.
        this.scheduler = applicationContext.getApplication().getTaskScheduler();
        this.repository = applicationContext.getApplication().getTaskRepository();
        this.taskGroupManager = applicationContext.getApplication().getTaskGroupManager();

        // A non-null group fixes the shown group and marks the frame as a group window, which
        // hides the sidebar and skips group events.
        if(group != null) {
            this.selectedGroup = group;
            this.isGroupWindow = true;
        }

        // The mask is read before initUI because the cell renderer is built with it there. The key
        // is the group name, or "All tasks" for the main window, the same key storeViewOptions
        // writes; the default 63 sets all six bits (1+2+4+8+16+32).
        viewOptions = getApplication().getPreferences().getInt("group_viewOptions." + selectedGroup, 63);
        initUI();
    }

    /**
     * Builds all widgets first, then registers listeners and transfer handlers, then fills the
     * sidebar and loads the rows; later steps depend on fields set by earlier ones.
     */
    private void initUI() {
        this.setMinimumSize(new Dimension(600, 250));
        this.setPreferredSize(new Dimension(800, 550));
        this.setSize(new Dimension(800, 550));

        this.setLayout(new BorderLayout());

        JScrollPane taskListScrollPane = new JScrollPane();
        taskListScrollPane.setBorder(null);

        JScrollPane groupListScrollPane = new JScrollPane();
        groupListScrollPane.setBorder(null);

        // The split pane holds the sidebar panel and the task list, but it is added to the frame
        // only in the main window.
        splitPane = new JExtendedSplitPane();
        splitPane.setDividerColor(Color.LIGHT_GRAY);

        if(getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
            splitPane.setDividerColor(TaskTillDawnConstants.SIDEBAR_COLOR_MAC);
        }

        // The stored position is divided by the DPI multiplier when saved (see windowClosed) and
        // multiplied back here, so it survives a change of scaling. A stored 200 with multiplier
        // 1.5 gives 300 pixels; the default is converted to pixels and divided by the multiplier
        // first, so the outer multiply restores it.
        splitPane.setDividerLocation((int)(getApplication().getPreferences().getInt("taskListDividerLocation", (int)getUIManager().getPixelsForDots(170.0F / getUIManager().getDPIMultiplier())) * getUIManager().getDPIMultiplier()));

        splitPane.setBorder(null);

        // Sidebar column: the group list fills the center and the mini toolbar with the group
        // buttons sits below it.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(null);
        panel.setOpaque(true);
        panel.add(groupListScrollPane, BorderLayout.CENTER);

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

        // The group buttons are only created here; their enabled state is set in
        // validateButtonsAndMenus and their actions in addListeners.
        JToolBar toolBar = UIUtil.createMiniToolbar(addGroupButton, editGroupButton, openInWindowButton, null, removeGroupButton);
        if(getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
            toolBar.setBackground(TaskTillDawnConstants.SIDEBAR_COLOR_MAC);
        }

        panel.add(toolBar, BorderLayout.SOUTH);

        splitPane.setLeftComponent(panel);
        splitPane.setRightComponent(taskListScrollPane);

        // group list
        groupListScrollPane.getViewport().add(groupList = new JExtendedList<>(groupListModel = new DefaultListModel<>()));
        groupList.setBorder(null);
        // Single selection lets getSelectedGroup, the drop target and the group buttons all work
        // with exactly one group name.
        groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupList.setBackground(Color.WHITE);

        if(getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
            groupList.setBackground(TaskTillDawnConstants.SIDEBAR_COLOR_MAC);
        }
        groupList.setCellRenderer(new GroupListCellRenderer(applicationContext));

        // A group window puts the task list straight into the frame with the group name in its
        // title; the main window puts the split pane there instead.
        if(isGroupWindow()) {
            this.setTitle(getLocalizedString("window.TaskListFrame.label.group", selectedGroup));

            // task list
            taskListScrollPane.getViewport().add(this.taskList = new JExtendedList<>(this.taskListModel = new TaskListModel()));

            this.add(taskListScrollPane, BorderLayout.CENTER);
        } else {
            this.setTitle(getLocalizedString("window.TaskListFrame.title"));

            // task list
            taskListScrollPane.getViewport().add(this.taskList = new JExtendedList<>(this.taskListModel = new TaskListModel()));

            this.add(splitPane, BorderLayout.CENTER);
        }
        // The renderer receives the view option mask at creation; viewOptionsUpdated disposes it
        // and installs a new one when the mask changes.
        taskList.setCellRenderer(new TaskListCellRenderer(applicationContext.getApplication().getActionPackPluginManager(), getApplication(), getUIManager(), viewOptions));

        if(getApplication().getPlatform() != AbstractApplication.Platform.MACOS) {
            taskList.setBackground(TaskTillDawnConstants.BRIGHTER_AND_SHINY);
        }

        this.runButton = new JButton(getLocalizedString("window.TaskListFrame.button.runSelectedTasks"));
        runButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_run.png"));
        runButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_run_pressed.png"));
        runButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_run_disabled.png"));

        this.stopButton = new JButton(getLocalizedString("window.TaskListFrame.button.stopSelectedTasks"));
        stopButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_stop.png"));
        stopButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_stop_pressed.png"));
        stopButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_stop_disabled.png"));

        this.addButton = new JButton(getLocalizedString("window.TaskListFrame.button.addTask"));
        addButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_add.png"));
        addButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_add_pressed.png"));
        addButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_add_disabled.png"));

        this.editButton = new JButton(getLocalizedString("window.TaskListFrame.button.editSelectedTasks"));
        editButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_edit.png"));
        editButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_edit_pressed.png"));
        editButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_edit_disabled.png"));

        this.duplicateButton = new JButton(getLocalizedString("window.TaskListFrame.button.duplicateSelectedTasks"));
        duplicateButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_duplicate.png"));
        duplicateButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_duplicate_pressed.png"));
        duplicateButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_duplicate_disabled.png"));

        this.viewLogButton = new JButton(getLocalizedString("window.TaskListFrame.button.viewLog"));
        viewLogButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_view_log.png"));
        viewLogButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_view_log_pressed.png"));
        viewLogButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_view_log_disabled.png"));

        this.removeButton = new JButton(getLocalizedString("window.TaskListFrame.button.removeSelectedTasks"));
        removeButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/action_remove.png"));
        removeButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/action_remove_pressed.png"));
        removeButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/action_remove_disabled.png"));
        
        // The order of the arguments sets the order of the main toolbar.
        UIUtil.addToolBar(this, runButton, stopButton, null, addButton, editButton, duplicateButton, viewLogButton, null, removeButton, Box.createHorizontalGlue());

        if(getApplication().getPlatform() != AbstractApplication.Platform.MACOS) {
            runButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.runSelectedTasks.tooltip"));
            stopButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.stopSelectedTasks.tooltip"));
            addButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.addTask.tooltip"));
            editButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.editSelectedTasks.tooltip"));
            duplicateButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.duplicateSelectedTasks.tooltip"));
            viewLogButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.viewLog.tooltip"));
            removeButton.setToolTipText(getLocalizedString("window.TaskListFrame.button.removeSelectedTasks.tooltip"));
        }

        this.bottomBarStatusLabel = new JLabel("");
        bottomBarStatusLabel.setFont(getUIManager().getFont(UIManager.FontSize.SMALL));

        // Must run before addListeners, which attaches listeners to the popup items this creates.
        initPopupMenu();

        JPanel status = new JPanel();
        enableMouseDragging(status);

        // A one-dot top border, converted to pixels, separates the status bar from the list.
        status.setBorder(BorderFactory.createMatteBorder(getUIManager().getPixelsForDots(1), 0, 0, 0, Color.LIGHT_GRAY));
        status.add(bottomBarStatusLabel);

        this.add(status, BorderLayout.SOUTH);

        // Both calls reference the lists, buttons and menu items, so they come after all of these
        // exist and before the sidebar is filled.
        addListeners();
        addTransferHandlers();

        // The selection listener is already registered, so selecting the initial group fires it;
        // it calls groupSelectionChanged without force, and because selectedGroup already holds
        // that name, nothing is loaded. The forced call below does the first load.
        for(String group : taskGroupManager.listGroups()) {
            groupListModel.addElement(group);
            if(group.equals(selectedGroup)) {
                groupList.setSelectedIndex(groupListModel.indexOf(group));
            }
        }
        // Forced so the rows load even though the name matches the field's initial value; a group
        // window still loads its fixed group this way.
        groupSelectionChanged(selectedGroup, true);
        updateBottomBar();
        validateButtonsAndMenus();
    }

    /**
     * Initialize popup menu of task list.
     */
    private void initPopupMenu() {
        // Items are added in the order they appear in the popup, with separators between the task
        // command groups.
        taskPopupMenu = new JPopupMenu();

        this.runMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.runSelectedTasks"));
        this.stopMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.stopSelectedTasks"));
        this.addMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.addTask"));
        this.editMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.editSelectedTasks"));
        this.duplicateMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.duplicateSelectedTasks"));
        this.viewLogMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewLog"));
        this.resetCountersMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.resetCounters"));
        this.removeMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.removeSelectedTasks"));
        this.disableMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.disableSelectedTasks"));
        this.enableMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.enableSelectedTasks"));
        this.exportMenu = new JMenu(getLocalizedString("window.TaskListFrame.popupmenu.export"));
        this.exportMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.export.archive"));
        this.exportSelectedMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.export.archiveSelected"));
        this.importMenu = new JMenu(getLocalizedString("window.TaskListFrame.popupmenu.import"));
        this.importMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.import.archive"));
        this.viewOptionsMenu = new JMenu(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions"));
        this.viewAllMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.all"));
        this.viewNoneMenuItem = new JMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.none"));
        this.showLargeSymbolsMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.largeSymbols"));
        this.showDescriptionMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showDescription"));
        this.showExecutionCountMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showExecutionCount"));
        this.showMaximumExecutionCountMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showMaximumExecutionCount"));
        this.showSchedulesMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showSchedules"));
        this.showTriggersMenuItem = new JCheckBoxMenuItem(getLocalizedString("window.TaskListFrame.popupmenu.viewOptions.showTriggers"));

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

        // The view options submenu is built here, while the two checkbox states are set later from
        // the mask in validateButtonsAndMenus.
        viewOptionsMenu.add(viewAllMenuItem);
        viewOptionsMenu.add(viewNoneMenuItem);
        viewOptionsMenu.addSeparator();
        viewOptionsMenu.add(showLargeSymbolsMenuItem);
        viewOptionsMenu.add(showDescriptionMenuItem);
        viewOptionsMenu.add(showExecutionCountMenuItem);
        viewOptionsMenu.add(showMaximumExecutionCountMenuItem);
        viewOptionsMenu.add(showSchedulesMenuItem);
        viewOptionsMenu.add(showTriggersMenuItem);

        importMenu.add(importMenuItem);

        exportMenu.add(exportMenuItem);
        exportMenu.add(exportSelectedMenuItem);
    }

    /**
     * Performs necessary actions when a group is selected/deselected or the selected group has been renamed.
     *
     * @param selectedGroup group that is selected
     * @param forced        whether this group has been selected forcefully (e.g. when the window was initialized) or through a click on the
     *                      respective row of the group JList
     */
    private void groupSelectionChanged(String selectedGroup, boolean forced) {
        // Rows are reloaded only when forced or when the name differs, so reselecting the same
        // group by name after a group event keeps the current rows and selection. Callers must
        // pass a non-null name; the sidebar listener substitutes "All tasks" when nothing is
        // selected.
        if(forced || !selectedGroup.equals(this.selectedGroup)) {
            logger.log(Level.FINER, "Group selection changed from " + this.selectedGroup + " to " + selectedGroup);
            this.selectedGroup = selectedGroup;
            // The model and the selection are both cleared first, so no row or selected index from
            // the previous group survives the reload.
            taskListModel.clear();
            taskList.clearSelection();

            // A null list from the group manager leaves the task list empty.
            List<String> groupTasks = taskGroupManager.listTasksOfGroup(this.selectedGroup);
            if (groupTasks != null) {
                for (String taskId : groupTasks) {
                    Task task = repository.getTask(taskId);
                    if (task != null) {
                        TaskMetadata taskMetadata = repository.getTaskMetadata(taskId);
                        List<ScheduleMetadata> scheduleMetadata = repository.listScheduleMetadata(taskId);

                        // Tasks missing from the repository, or lacking task or schedule metadata,
                        // are left out of the list.
                        if (taskMetadata != null && scheduleMetadata != null) {
                            taskListModel.addTask(task, taskMetadata, scheduleMetadata, scheduler.getCurrentSchedule(taskId), scheduler.getCurrentAction(taskId),
                                    scheduler.getCurrentStatusText(taskId), getRecalculateSchedules(task));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new set of the task's schedules whose ids the scheduler reports as recalculating;
     * it is empty when none are. Row builders pass it to the model alongside the other live state.
     */
    private Set<AbstractSchedule> getRecalculateSchedules(Task task) {
        final Set<AbstractSchedule> recalculateSchedules = new HashSet<>();
        for(AbstractSchedule schedule : task.getSchedules()) {
            if(scheduler.isRecalculating(schedule.getId())) {
                recalculateSchedules.add(schedule);
            }
        }

        return recalculateSchedules;
    }

    /**
     * A flavor for tasks dragged within this JVM, whose MIME type names TaskContainer; flavors
     * built from the same string compare equal, so the handlers' instance matches the one the
     * wrapper advertises.
     */
    private static class TaskContainerFlavor extends DataFlavor {
        public TaskContainerFlavor() throws ClassNotFoundException {
            super(DataFlavor.javaJVMLocalObjectMimeType + "; class=" + TaskContainer.class.getName());
        }
    }

    /**
     * Carries the list of dragged TaskContainer entries as it was captured by createTransferable,
     * handing the same list to every flavor request.
     */
    private static class TransferableTaskWrapper implements Transferable {
        private List<TaskContainer> taskContainers;
        public TransferableTaskWrapper(List<TaskContainer> taskContainers) {
            this.taskContainers = taskContainers;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return taskContainers;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            try {
                return new DataFlavor[]{new TaskContainerFlavor()};
            } catch(ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }
    };

    /**
     * Adds drag and drop support for the group list and the task list.
     */
    @SuppressWarnings("unchecked")
    private void addTransferHandlers() {
        // Everything is inside one try block: if creating the flavor fails, neither list gets a
        // transfer handler and both keep their defaults.
        try {
            final TaskContainerFlavor taskContainerFlavor = new TaskContainerFlavor();

            // The sidebar exports the selected group name as a string (COPY) and accepts group
            // names, to reorder groups, or dragged task lists, to add tasks to a group.
            groupList.setDragEnabled(true);
            groupList.setTransferHandler(new TransferHandler() {
                @Override
                public int getSourceActions(JComponent comp) {
                    return COPY;
                }

                // canImport reads the payload itself to pick the drop mode, since reordering needs
                // a gap between rows and adding tasks needs a row. The string flavor is tested
                // first, so a payload offering both flavors counts as a group name. Read failures
                // reject the drop.
                @Override
                public boolean canImport(TransferHandler.TransferSupport support) {
                    Object data = null;
                    Transferable transferable = support.getTransferable();
                    if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        try {
                            data = transferable.getTransferData(DataFlavor.stringFlavor);
                        } catch (InvalidDnDOperationException | UnsupportedFlavorException | IOException idoe) {
                            // we currently don't support certain Data Flavors
                            return false;
                        }
                    } else if (support.isDataFlavorSupported(taskContainerFlavor)) {
                        try {
                            data = transferable.getTransferData(taskContainerFlavor);
                        } catch (InvalidDnDOperationException | UnsupportedFlavorException | IOException idoe) {
                            // we currently don't support certain Data Flavors
                            return false;
                        }
                    }

                    // tasks are dropped onto a group, group names are inserted between groups
                    if (data != null) {
                        // Swing calls canImport repeatedly during a drag, so the drop mode follows
                        // the payload type; it is set only when it differs from the current mode.
                        if(data instanceof List) {
                            if (groupList.getDropMode() != DropMode.USE_SELECTION) {
                                groupList.setDropMode(DropMode.USE_SELECTION);
                            }
                            return true;
                        } else if(data instanceof String) {
                            if (groupList.getDropMode() != DropMode.INSERT) {
                                groupList.setDropMode(DropMode.INSERT);
                            }
                            return true;
                        }
                    }

                    return false;
                }

                @Override
                public boolean importData(TransferHandler.TransferSupport support) {
                    // Only real drops are handled; a paste through the clipboard is refused.
                    if(!support.isDrop()) {
                        return false;
                    }

                    if(!support.isDataFlavorSupported(taskContainerFlavor) && !support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        return false;
                    }

                    Transferable transferable = support.getTransferable();

                    support.getDataFlavors();

                    // A group name dropped into a gap is moved to that gap's index; a negative
                    // index becomes 0. The sidebar then changes through the groupMoved event.
                    if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        try {
                            String groupName = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                            int index = ((JList.DropLocation)support.getDropLocation()).getIndex();

                            if(index < 0) {
                                index = 0;
                            }

                            TaskListFrame.this.taskGroupManager.moveGroup(groupName, index);
                            return true;
                        } catch (UnsupportedFlavorException | IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else if (support.isDataFlavorSupported(taskContainerFlavor)) {
                        try {
                            // Each dragged task not already in the group held by selectedGroup is
                            // added. The result is true only when at least one was added, so
                            // dropping only existing members reports failure.
                            List<TaskContainer> taskContainers = (List<TaskContainer>) transferable.getTransferData(taskContainerFlavor);

                            boolean success = false;
                            for(TaskContainer taskContainer : taskContainers) {
                                if(TaskListFrame.this.taskGroupManager.indexOfTask(TaskListFrame.this.selectedGroup, taskContainer.getTask().getId()) == -1) {
                                    TaskListFrame.this.taskGroupManager.addTask(TaskListFrame.this.selectedGroup, taskContainer.getTask().getId());
                                    success = true;
                                }
                            }

                            return success;
                        } catch (UnsupportedFlavorException | IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }

                    return false;
                }

                // Drags the selected group name as plain text; the receiving handler treats any
                // string drop as a group name.
                @Override
                protected Transferable createTransferable(JComponent component) {
                    JList origin = (JList) component;
                    String groupName = (String) origin.getSelectedValue();
                    return new StringSelection(groupName);
                }
            });

            // The task list exports the selected tasks (MOVE) and accepts file lists, which it
            // imports, or task lists, which it places in the group. INSERT mode makes the drop
            // index a gap between rows.
            taskList.setDragEnabled(true);
            taskList.setDropMode(DropMode.INSERT);
            taskList.setTransferHandler(new TransferHandler() {
                @Override
                public int getSourceActions(JComponent comp) {
                    return MOVE;
                }

                @Override
                public boolean canImport(TransferHandler.TransferSupport support) {
                    // No drop is accepted while the popup menu is open.
                    if (TaskListFrame.this.taskPopupMenu.isVisible()) {
                        return false;
                    }

                    return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(taskContainerFlavor);
                }

                @Override
                public boolean importData(TransferHandler.TransferSupport support) {
                    if(!support.isDrop()) {
                        return false;
                    }

                    if(!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !support.isDataFlavorSupported(taskContainerFlavor)) {
                        return false;
                    }

                    // The index is the gap the task was dropped into; a negative value is treated
                    // as 0, the top of the list.
                    int index = ((JList.DropLocation)support.getDropLocation()).getIndex();

                    if(index < 0) {
                        index = 0;
                    }

                    // File lists are tested first, so a drop offering both flavors is treated as
                    // files.
                    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        Transferable transferable = support.getTransferable();
                        try {
                            List<File> files = (List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                            return importFiles(files, index);
                        } catch (IOException | UnsupportedFlavorException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        Transferable transferable = support.getTransferable();
                        try {
                            List<TaskContainer> taskContainers = (List<TaskContainer>)transferable.getTransferData(taskContainerFlavor);
                            return moveTasks(taskContainers, index);
                        } catch (IOException | UnsupportedFlavorException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

                // Each task is inserted if it is not in the group yet, otherwise moved. The index
                // then advances when the task ended up at or after it, so the dragged tasks keep
                // their order: dropping A and B at 1, if A lands at 1, then 1 <= 1 and B goes to
                // 2, right after A. The method always reports success.
                private boolean moveTasks(List<TaskContainer> taskContainers, int index) {
                    for(TaskContainer taskContainer : taskContainers) {
                        if(TaskListFrame.this.taskGroupManager.indexOfTask(TaskListFrame.this.selectedGroup, taskContainer.getTask().getId()) == -1) {
                            TaskListFrame.this.taskGroupManager.insertTask(TaskListFrame.this.selectedGroup, taskContainer.getTask().getId(), index);
                        } else {
                            TaskListFrame.this.taskGroupManager.moveTask(TaskListFrame.this.selectedGroup, taskContainer.getTask().getId(), index);
                        }

                        if(index <= TaskListFrame.this.taskGroupManager.indexOfTask(TaskListFrame.this.selectedGroup, taskContainer.getTask().getId())) {
                            index++;
                        }
                    }

                    return true;
                }

                // Captures the selected containers at drag start; getSelectedValuesList gives them
                // in ascending index order.
                @Override
                protected Transferable createTransferable(JComponent component) {
                    JList origin = (JList) component;
                    List<TaskContainer> taskContainers = origin.getSelectedValuesList();
                    return new TransferableTaskWrapper(taskContainers);
                }
            });
        } catch(Exception e) {
            // Failures are only printed; the window keeps working, but drag and drop may be partly
            // or wholly missing.
            e.printStackTrace();
        }
    }

    /**
     * Imports dropped files: task archives are opened, all other files are put into a new task that opens them.
     *
     * @param files files to import
     * @param index position of the new task in the selected group
     * @return always true
     */
    public boolean importFiles(List<File> files, int index) {
        // Files ending in ".ttdta" (the check is case-sensitive) are each passed to the
        // application's open-file handling; all other paths go into one new task. An empty list,
        // or one of only archives, returns before any task is built.
        Map<String, Object> openFilesActionConfiguration = new HashMap<>();
        List<String> filesToOpen = new ArrayList<>();
        for(File file : files) {
            if(file.getName().endsWith(".ttdta")) {
                getApplication().handleOpenFile(file.getPath());
                continue;
            }
            filesToOpen.add(file.getPath());
        }

        if(filesToOpen.size() == 0) {
            return true;
        }

        // The second action is built with an empty configuration, so this map under the "files"
        // key is the only place the paths are passed on.
        openFilesActionConfiguration.put("files", filesToOpen);

        List<Action> actions = new ArrayList<>();
        // The first action's output and the second action's input are built from the same
        // localized label and the same type text, List of java.io.File, so both describe the same
        // variable.
        actions.add(new Action.ActionBuilder().withId(this.repository.nextId()).withType("de.welribex.ttd.plugin.defaultActions.action.SpecifyFilesAction").withOutput(new Action.ActionVariable(getLocalizedString("window.TaskListFrame.label.filesAndFoldersToOpen"), List.class.getCanonicalName() + "<" + File.class.getCanonicalName() + ">")).withConfiguration(new ImmutableHashMap<String, Object>(openFilesActionConfiguration)).build());

        Map<String, Object> openFilesConfiguration = new HashMap<>();
        actions.add(new Action.ActionBuilder().withId(this.repository.nextId()).withType("de.welribex.ttd.plugin.defaultActions.action.OpenFilesAction").withInput1(new Action.ConvertibleVariable(getLocalizedString("window.TaskListFrame.label.filesAndFoldersToOpen"), List.class.getCanonicalName() + "<" + File.class.getCanonicalName() + ">")).withConfiguration(new ImmutableHashMap<String, Object>(openFilesConfiguration)).build());

        // Both actions are stored in order under the "Start" key of the task's action map.
        Map<String, ImmutableArrayList<Action>> actionsMap = new HashMap<>();
        actionsMap.put("Start", new ImmutableArrayList<Action>(actions));

        List<AbstractSchedule> schedules = new ArrayList<>();
        // Each builder takes its own id from nextId, so one import uses four ids: two actions, one
        // schedule and the task.
        schedules.add(new ManualSchedule.ManualScheduleBuilder().withId(this.repository.nextId()).withCreationDate(new Date()).withChangeDate(new Date()).build());

        Task task = new Task.TaskBuilder().withId(this.repository.nextId()).withName(getLocalizedString("window.TaskListFrame.label.taskOpeningFiles", files.size())).withActions(new ImmutableHashMap<String, ImmutableArrayList<Action>>(actionsMap)).withCreated(new Date()).withChanged(new Date()).withSchedules(new ImmutableArrayList<AbstractSchedule>(schedules)).build();

        // The new task starts enabled; repository.addTask stores task and metadata together.
        TaskMetadata taskMetadata = new TaskMetadata.TaskMetadataBuilder().withTaskEnabled(true).withTaskId(task.getId()).build();

        this.repository.addTask(task, taskMetadata);

        // In "All tasks" the task joins the group only after the add has been processed, so this
        // polls up to 10 times with 50 ms sleeps (about 0.5 s at most) and then moves it to the
        // drop index. An interrupt ends the wait early.
        if(this.getSelectedGroup().equals("All tasks")) {
            // wait until task has been added to model and incorporated into the group manager
            for(int i = 0; i < 10 && this.taskGroupManager.indexOfTask(this.getSelectedGroup(), task.getId()) == -1; i++) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException e) {
                    break;
                }
            }
            this.taskGroupManager.moveTask(this.getSelectedGroup(), task.getId(), index);
        } else {
            // A named group does not receive the task by itself, so it is inserted straight at the
            // drop index.
            taskGroupManager.insertTask(this.getSelectedGroup(), task.getId(), index);
        }

        return true;
    }

    /**
     * Adds necessary listeners to ensure the correct behavior and state of the interface.
     */
    private void addListeners() {
        // Four listeners are registered with the services; windowClosed removes the same four, and
        // the two lists must be kept in step.
        this.scheduler.addTaskEventListener(taskEventListener);
        this.scheduler.addTaskSchedulerListener(taskSchedulerListener);
        this.taskGroupManager.addTaskGroupEventListener(taskGroupEventListener);
        this.repository.addTaskRepositoryEventListener(taskRepositoryEventListener);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The application menu part of validateButtonsAndMenus runs only while the frame
                // is visible, so the call made during initUI skips it; this call covers the first
                // time the window is shown.
                validateButtonsAndMenus();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Unregistering stops the services from calling into a disposed frame; the
                // renderer is disposed too, and the divider position is saved divided by the DPI
                // multiplier, matching the read in initUI.
                repository.removeTaskRepositoryEventListener(taskRepositoryEventListener);
                scheduler.removeTaskEventListener(taskEventListener);
                scheduler.removeTaskSchedulerListener(taskSchedulerListener);
                taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);
                ((TaskListCellRenderer)taskList.getCellRenderer()).dispose();

                getApplication().getPreferences().putInt("taskListDividerLocation", (int)(splitPane.getDividerLocation() / getUIManager().getDPIMultiplier()));
            }
        });

        // One listener per command is shared by the toolbar button and the popup item, so both
        // always do the same thing.
        ActionListener runListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runSelectedTasks();
            }
        };
        ActionListener stopListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopSelectedTasks();
            }
        };
        // Adding a task is left to the application's new-task handling rather than done in this
        // frame.
        ActionListener addListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((TaskTillDawnApplication) getApplication()).handleNewTask();
            }
        };
        ActionListener editListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedTasks();
            }
        };
        ActionListener duplicateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                duplicateSelectedTasks();
            }
        };
        ActionListener resetCountersListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resetCountersOfSelectedTasks();
            }
        };
        ActionListener enableListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableSelectedTasks();
            }
        };
        ActionListener disableListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disableSelectedTasks();
            }
        };
        // Removal goes through the confirmation method, which asks only in "All tasks".
        ActionListener removeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTaskRemovalConfirmationDialog();
            }
        };
        ActionListener viewLogListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewLog();
            }
        };

        runButton.addActionListener(runListener);
        runMenuItem.addActionListener(runListener);
        stopButton.addActionListener(stopListener);
        stopMenuItem.addActionListener(stopListener);
        addButton.addActionListener(addListener);
        addMenuItem.addActionListener(addListener);
        editButton.addActionListener(editListener);
        editMenuItem.addActionListener(editListener);
        duplicateButton.addActionListener(duplicateListener);
        duplicateMenuItem.addActionListener(duplicateListener);
        viewLogButton.addActionListener(viewLogListener);
        viewLogMenuItem.addActionListener(viewLogListener);
        resetCountersMenuItem.addActionListener(resetCountersListener);
        enableMenuItem.addActionListener(enableListener);
        disableMenuItem.addActionListener(disableListener);
        removeButton.addActionListener(removeListener);
        removeMenuItem.addActionListener(removeListener);

        viewAllMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleViewAll();
            }

        });

        viewNoneMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleViewNone();
            }

        });

        showLargeSymbolsMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleLargeSymbols();
            }

        });

        showDescriptionMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleShowDescription();
            }

        });

        showExecutionCountMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleShowExecutionCount();
            }

        });

        showMaximumExecutionCountMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleShowMaximumExecutionCount();
            }

        });

        showSchedulesMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleShowSchedules();
            }

        });

        showTriggersMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleShowTriggers();
            }

        });

        // The group buttons call the methods below; which of them are enabled is decided in
        // validateButtonsAndMenus.
        addGroupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addGroup();
            }
        });

        editGroupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedGroup();
            }
        });

        openInWindowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleOpenSelectedGroupInWindow();
            }
        });

        removeGroupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedGroup();
            }
        });

        // Importing and exporting the whole archive are handled by the application; only "export
        // selected" uses this frame's selection.
        importMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ((TaskTillDawnApplication) getApplication()).handleImportTaskArchive();
            }

        });

        exportMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ((TaskTillDawnApplication) getApplication()).handleExportTaskArchive();
            }

        });

        exportSelectedMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exportSelectedTasks();
            }

        });

        // The listener detaches itself while it runs so that its own setSelectedIndex on the "All
        // tasks" row does not call it again, and reattaches at the end. With nothing selected, for
        // example after a removal, it loads "All tasks" and selects that row by scanning the
        // model.
        groupList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                groupList.removeListSelectionListener(this);
                if(getSelectedGroup() == null) {
                    // select "All tasks"
                    groupSelectionChanged("All tasks", false);
                    for (int i = 0, size = groupList.getModel().getSize(); i < size; i++) {
                        if ("All tasks".equals(groupList.getModel().getElementAt(i))) {
                            groupList.setSelectedIndex(i);
                            break;
                        }
                    }
                } else {
                    // The call is not forced, so selecting the group that is already shown keeps
                    // the current rows and their selection.
                    groupSelectionChanged(groupList.getSelectedValue(), false);
                }
                validateButtonsAndMenus();
                updateBottomBar();
                groupList.addListSelectionListener(this);
            }
        });

        // A double left click opens the group in its own window; handleOpenSelectedGroupInWindow
        // ignores "All tasks".
        groupList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if(mouseEvent.getButton() == MouseEvent.BUTTON1) {
                    if(mouseEvent.getClickCount() == 2) {
                        handleOpenSelectedGroupInWindow();
                    }
                }
            }
        });

        // Every selection change rechecks the command states and the selection count in the bottom
        // bar.
        taskList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                validateButtonsAndMenus();
                updateBottomBar();
            }
        });

        taskList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Release and click run the same code, so the popup also opens when the pointer
                // moved between press and release and AWT sends no click event.
                mouseClicked(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // popup menu
                if (e.getButton() == MouseEvent.BUTTON3) {
                    // locationToIndex returns the nearest row, so a click below the last row still
                    // targets that row; -1 comes only from an empty list, where the selection is
                    // cleared.
                    int row = taskList.locationToIndex(e.getPoint());
                    if (row != -1) {
                        // only deselect tasks if the user clicks on an item that hasn't been selected before
                        boolean itemAlreadySelected = false;

                        int[] selectedIndices = taskList.getSelectedIndices();
                        for (int index : selectedIndices) {
                            if (index == row) {
                                itemAlreadySelected = true;
                                break;
                            }
                        }

                        // Right-clicking a row that is already selected keeps a multiple
                        // selection, so the popup acts on all selected tasks; any other row
                        // replaces the selection.
                        if (!itemAlreadySelected) {
                            taskList.setSelectedIndex(row);
                        }
                    } else {
                        taskList.clearSelection();
                    }

                    taskPopupMenu.show(taskList, e.getX(), e.getY());
                }

                // edit tasks
                else {
                    // Any button other than the right one can edit on a double click. Release and
                    // click may both call editSelectedTasks, but an already open configuration
                    // window is only brought to the front.
                    if (e.getClickCount() == 2 && taskList.getSelectedIndices().length > 0) {
                        editSelectedTasks();
                    }
                }
            }
        });
    }

    /**
     * Opens the task configuration window for the specified task.
     *
     * @param task    task to display in the configuration window
     * @param editing whether an existing task is edited
     */
    @SuppressWarnings("unchecked")
    private void showTaskConfigurationWindow(Task task, boolean editing) {
        // An open configuration window for the same task id is brought forward instead of opening
        // a second one. A new window is offset 20 dots right and down from the last registered one
        // and takes its size, so windows cascade; the first one uses showWindow's default
        // placement.
        UIManager uiManager = getUIManager();
        // The registered windows are returned as a general list, so it is recast through the raw
        // List type to iterate them as configuration frames.
        for(TaskConfigurationFrame taskConfigurationFrame : (List<TaskConfigurationFrame>) (List) uiManager.getRegisteredApplicationWindows(TaskConfigurationFrame.class)) {
            if(taskConfigurationFrame.getTask().getId().equals(task.getId())) {
                uiManager.showWindow(taskConfigurationFrame);
                return;
            }
        }

        AbstractApplicationWindow lastOpenedWindow = uiManager.getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);

        // The current group name goes to the configuration window; editing is false for the
        // duplicated copies.
        TaskConfigurationFrame f = new TaskConfigurationFrame(applicationContext, task, getSelectedGroup(), editing);
        uiManager.registerApplicationWindow(f);

        if(lastOpenedWindow == null) {
            uiManager.showWindow(f);
        } else {
            int lastOpenedWindowX = lastOpenedWindow.getX();
            int lastOpenedWindowY = lastOpenedWindow.getY();
            int lastOpenedWindowWidth = lastOpenedWindow.getWidth();
            int lastOpenedWindowHeight = lastOpenedWindow.getHeight();

            f.setLocation(lastOpenedWindowX + getUIManager().getPixelsForDots(20), lastOpenedWindowY + getUIManager().getPixelsForDots(20));
            f.setSize(new Dimension(lastOpenedWindowWidth, lastOpenedWindowHeight));

            uiManager.showWindow(f, false);
        }
    }

    /**
     * Opens a detached window showing the corresponding group (if applicable).
     */
    private void handleOpenSelectedGroupInWindow() {
        // Only a selected named group opens a window; "All tasks" never does.
        if(groupList.getSelectedIndices().length > 0 && !getSelectedGroup().equals("All tasks")) {
            ((TaskTillDawnApplication)getApplication()).handleOpenGroupWindow(getSelectedGroup());
        }
    }

    /**
     * Enables or disables buttons and menu items according to selections.
     */
    private void validateButtonsAndMenus() {
        UIManager uiManager = getUIManager();

        // Every flag starts false, so with an empty selection all task commands end up disabled.
        boolean runEnabled = false, stopEnabled = false, editEnabled = false, duplicateEnabled = false, resetCountersEnabled = false,
                enableEnabled = false, disableEnabled = false, removeEnabled = false, viewLogEnabled = false, exportSelectedEnabled = false;

        // group pane buttons
        if(getSelectedGroup() == null || getSelectedGroup().equals("All tasks")) {
            editGroupButton.setEnabled(false);
            openInWindowButton.setEnabled(false);
            removeGroupButton.setEnabled(false);
        } else {
            editGroupButton.setEnabled(true);
            openInWindowButton.setEnabled(true);
            removeGroupButton.setEnabled(true);
        }

        // the following definitions apply to the task list only
        List<Task> taskList = getSelectedTasks();
        // Stop needs one executing task, and run needs one that is not executing; enable needs one
        // disabled task, and disable needs one enabled task. For three tasks where one is
        // executing and one is disabled, all four are on. A task without metadata counts as
        // neither enabled nor disabled.
        if (taskList.size() > 0) {
            boolean atLeastOneTaskExecuting = false;
            boolean allTasksExecuting = true;
            boolean allTasksDisabled = true;
            boolean allTasksEnabled = true;

            for (Task task : taskList) {
                TaskMetadata metadata = repository.getTaskMetadata(task.getId());
                if(metadata != null) {
                    if (metadata.isTaskEnabled()) {
                        allTasksDisabled = false;
                    } else {
                        allTasksEnabled = false;
                    }
                }

                if (scheduler.isExecuting(task.getId())) {
                    atLeastOneTaskExecuting = true;
                } else {
                    allTasksExecuting = false;
                }
            }

            if (atLeastOneTaskExecuting) {
                stopEnabled = true;
            }

            if (!allTasksExecuting) {
                runEnabled = true;
            }

            editEnabled = true;
            duplicateEnabled = true;
            resetCountersEnabled = true;

            if (!allTasksEnabled) {
                enableEnabled = true;
            }

            if (!allTasksDisabled) {
                disableEnabled = true;
            }

            removeEnabled = true;

            viewLogEnabled = true;

            exportSelectedEnabled = true;
        }

        // file menu
        if(isVisible()) {
            if (!isGroupWindow()) {
                uiManager.setMenuItemEnabled(this, "menu.file.newGroup", true);
            }

            uiManager.setMenuItemEnabled(this, "menu.file.export.archiveSelected", exportSelectedEnabled);
            exportSelectedMenuItem.setEnabled(exportSelectedEnabled);

            // edit menu
            uiManager.setMenuItemEnabled(this, "menu.edit.selectAll", true);

            // view menu
            uiManager.setMenuItemEnabled(this, "menu.view.all", true);
            uiManager.setMenuItemEnabled(this, "menu.view.none", true);
            uiManager.setMenuItemEnabled(this, "menu.view.largeSymbols", true);
            uiManager.setMenuItemEnabled(this, "menu.view.showDescription", true);
            uiManager.setMenuItemEnabled(this, "menu.view.showExecutionCount", true);
            uiManager.setMenuItemEnabled(this, "menu.view.showMaximumExecutionCount", true);
            uiManager.setMenuItemEnabled(this, "menu.view.showSchedules", true);
            uiManager.setMenuItemEnabled(this, "menu.view.showTriggers", true);

            // Each check box shows one bit of the mask, for example 59 (63 without 4) unchecks
            // only "execution count".
            showLargeSymbolsMenuItem.setSelected((viewOptions & 1) > 0);
            showDescriptionMenuItem.setSelected((viewOptions & 2) > 0);
            showExecutionCountMenuItem.setSelected((viewOptions & 4) > 0);
            showMaximumExecutionCountMenuItem.setSelected((viewOptions & 8) > 0);
            showSchedulesMenuItem.setSelected((viewOptions & 16) > 0);
            showTriggersMenuItem.setSelected((viewOptions & 32) > 0);

            uiManager.setMenuItemChecked(this, "menu.view.largeSymbols", (viewOptions & 1) > 0);
            uiManager.setMenuItemChecked(this, "menu.view.showDescription", (viewOptions & 2) > 0);
            uiManager.setMenuItemChecked(this, "menu.view.showExecutionCount", (viewOptions & 4) > 0);
            uiManager.setMenuItemChecked(this, "menu.view.showMaximumExecutionCount", (viewOptions & 8) > 0);
            uiManager.setMenuItemChecked(this, "menu.view.showSchedules", (viewOptions & 16) > 0);
            uiManager.setMenuItemChecked(this, "menu.view.showTriggers", (viewOptions & 32) > 0);

            // task menu
            uiManager.setMenuItemEnabled(this, "menu.task.runSelectedTasks", runEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.stopSelectedTasks", stopEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.editSelectedTasks", editEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.duplicateSelectedTasks", duplicateEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.viewLog", viewLogEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.resetCountersOfSelectedTasks", resetCountersEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.enableSelectedTasks", enableEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.disableSelectedTasks", disableEnabled);
            uiManager.setMenuItemEnabled(this, "menu.task.removeSelectedTasks", removeEnabled);
        }

        // The toolbar buttons and popup items are updated even while the frame is hidden, using
        // the same flags as the menu bar.
        runButton.setEnabled(runEnabled);
        runMenuItem.setEnabled(runEnabled);
        stopButton.setEnabled(stopEnabled);
        stopMenuItem.setEnabled(stopEnabled);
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

    /**
     * Refreshes the bottom bar of the task list (which is displayed on the bottom left corner of this frame).
     */
    private void updateBottomBar() {
        // The text is built from an optional paused prefix, the task count and the selection
        // count. With five tasks, two selected and the scheduler running, it uses the
        // multipleTasks key with 5, then ", ", then the multipleTasksSelected key with 2.
        int numberOfTasks = this.taskListModel.getSize(), selectedTasks = this.taskList.getSelectedIndices().length;

        StringBuilder bottomBarText = new StringBuilder();
        // While the scheduler is paused, a warning icon and prefix lead the text; otherwise the
        // icon is cleared, so it does not remain after a resume.
        if (scheduler.isPaused()) {
            bottomBarStatusLabel.setIcon(ImageBuilder.buildFor("/resources/tasklist_warning.png"));
            bottomBarText.append(getLocalizedString("window.TaskListFrame.bottomBar.schedulerDisabled"));
            bottomBarText.append(" \u2022 ");
        } else {
            bottomBarStatusLabel.setIcon(null);
        }

        // Zero, one and many tasks each have their own localized key, so plural forms stay in the
        // resource texts.
        if (numberOfTasks == 0) {
            bottomBarText.append(getLocalizedString("window.TaskListFrame.bottomBar.noTasks"));
        } else if (numberOfTasks == 1) {
            bottomBarText.append(getLocalizedString("window.TaskListFrame.bottomBar.oneTask", numberOfTasks));
        } else {
            bottomBarText.append(getLocalizedString("window.TaskListFrame.bottomBar.multipleTasks", numberOfTasks));
        }

        if (selectedTasks > 0) {
            bottomBarText.append(", ");

            if (selectedTasks == 1) {
                bottomBarText.append(getLocalizedString("window.TaskListFrame.bottomBar.oneTaskSelected", selectedTasks));
            } else {
                bottomBarText.append(getLocalizedString("window.TaskListFrame.bottomBar.multipleTasksSelected", selectedTasks));
            }
        }

        bottomBarStatusLabel.setText(bottomBarText.toString());
    }

    /**
     * Opens the configuration windows for each of the tasks that have been selected.
     * As a result, the user can customize certain options of the selected task.
     */
    public void editSelectedTasks() {
        // Opens one window per selected task; a task whose window is already open just has that
        // window brought forward.
        for (final Task task : getSelectedTasks()) {
            showTaskConfigurationWindow(task, true);
        }
    }

    /**
     * Resets the execution counters of the selected tasks.
     */
    public void resetCountersOfSelectedTasks() {
        for (final Task task : getSelectedTasks()) {
            // The updater receives the current metadata and returns a builder copy with both
            // counters at zero, so all other fields are kept. The repository event that follows
            // refreshes the row.
            this.repository.updateTaskMetadata(task.getId(), new TaskRepository.TaskMetadataUpdater() {
                @Override
                public TaskMetadata updateTaskMetadata(TaskMetadata metadata) {
                    return new TaskMetadata.TaskMetadataBuilder(metadata).withSuccessfulExecutionCount(BigInteger.ZERO).withTotalExecutionCount(BigInteger.ZERO).build();
                }
            });
        }
    }

    /**
     * Exports the selected tasks as a task archive.
     */
    public void exportSelectedTasks() {
        ((TaskTillDawnApplication) getApplication()).handleExportTaskArchive(getSelectedTasks());
    }

    /**
     * Opens a configuration window with a copy of each selected task.
     */
    public void duplicateSelectedTasks() {
        // Nothing is stored here; each copy only opens in a configuration window with editing set
        // to false.
        List<Task> tasks = getSelectedTasks();

        // One timestamp is shared as the creation and change date of every copy and copied
        // schedule in this call.
        Date date = new Date();
        for (Task task : tasks) {
            List<AbstractSchedule> schedules = new ArrayList<>();
            // Each schedule is rebuilt with a new id and the current date, copying its timing
            // fields: interval schedules keep day, weekdays, interval bounds, validity and skip
            // flag; time schedules keep day, weekdays, time, validity and skip flag.
            for (AbstractSchedule schedule : task.getSchedules()) {
                if(schedule instanceof ManualSchedule) {
                    schedules.add(new ManualSchedule.ManualScheduleBuilder().withId(this.repository.nextId()).withCreationDate(date).withChangeDate(date).build());
                } else if(schedule instanceof IntervalSchedule) {
                    schedules.add(new IntervalSchedule.IntervalScheduleBuilder().withId(this.repository.nextId()).withCreationDate(date).withChangeDate(date).withDayOfMonth(((IntervalSchedule)schedule).getDayOfMonth()).withWeekdays(((IntervalSchedule)schedule).getWeekdays()).withIntervalInSeconds(((IntervalSchedule)schedule).getIntervalInSeconds()).withIntervalStart(((IntervalSchedule)schedule).getIntervalStart()).withIntervalEnd(((IntervalSchedule)schedule).getIntervalEnd()).withValidFrom(schedule.getValidFrom()).withValidUntil(schedule.getValidUntil()).withSkipIfMissed(((IntervalSchedule)schedule).isSkipIfMissed()).build());
                } else if(schedule instanceof TimeSchedule) {
                    schedules.add(new TimeSchedule.TimeScheduleBuilder().withId(this.repository.nextId()).withCreated(date).withChanged(date).withDayOfMonth(((TimeSchedule)schedule).getDayOfMonth()).withWeekdays(((TimeSchedule)schedule).getWeekdays()).withSpecifiedTime(((TimeSchedule)schedule).getSpecifiedTime()).withValidFrom(schedule.getValidFrom()).withValidUntil(schedule.getValidUntil()).withSkipIfMissed(((TimeSchedule)schedule).isSkipIfMissed()).build());
                } else if(schedule instanceof Trigger) {
                    try {
                        // A trigger is built through its public constructor taking a String and
                        // four Dates, with validity dates left null. If that constructor is
                        // missing or throws, the trace is printed and the trigger is left out of
                        // the copy.
                        schedules.add(schedule.getClass().getConstructor(String.class, Date.class, Date.class, Date.class, Date.class).newInstance(this.repository.nextId(), date, date, null, null));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    this.logger.log(Level.WARNING, "Schedule with id " + schedule.getId() + " is of an unknown type!");
                    // A schedule of an unrecognised type keeps its original id and dates instead
                    // of getting new ones.
                    schedules.add(new UnknownSchedule(schedule.getId(), schedule.getCreated(), schedule.getChanged(), schedule.getValidFrom(), schedule.getValidUntil()));
                }
            }

            // The copy gets a new id, the shared date and the rebuilt schedules; its name is the
            // original name plus a localized copy suffix.
            Task copy = new Task.TaskBuilder(task).withId(this.repository.nextId()).withCreated(date).withChanged(date).withSchedules(new ImmutableArrayList<AbstractSchedule>(schedules)).withName(task.getName() + " " + getLocalizedString("window.TaskListFrame.task.copyTitle")).build();

            showTaskConfigurationWindow(copy, false);
        }
    }

    /**
     * Selects all tasks in the current group.
     */
    public void handleSelectAll() {
        int startIndex = 0;
        // With an empty list endIndex is -1 and nothing is selected, since a selection interval
        // needs a valid row.
        int endIndex = taskList.getModel().getSize() - 1;

        if(endIndex >= 0) {
            taskList.setSelectionInterval(startIndex, endIndex);
        }
    }

    /**
     * Removes the selected tasks; in "All tasks" a warning dialog asks for confirmation first.
     */
    public void showTaskRemovalConfirmationDialog() {
        // Only "All tasks" asks first, because there removal deletes tasks from the repository; in
        // a named group it only removes them from that group.
        if (selectedGroup.equals("All tasks")) {
            JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("common.title.warning"), getLocalizedString("window.TaskListFrame.message.reallyRemoveSelectedTasks"), JOptionPane.QUESTION_MESSAGE);

            final Object[] OPTIONS = new Object[]{getLocalizedString("common.button.ok"), getLocalizedString("common.button.cancel")};

            dialog.setOptions(OPTIONS);
            // Cancel is the default choice; closing the dialog returns null, which also counts as
            // cancel.
            dialog.setInitialValue(OPTIONS[1]);
            Object answer = dialog.showDialog(this);

            // The answer is the chosen option object, so it is compared with the localized OK
            // label.
            if (answer != null && answer.equals(getLocalizedString("common.button.ok"))) {
                removeSelectedTasks();
            }
        } else {
            removeSelectedTasks();
        }
    }

    /**
     * Gets a List containing currently selected tasks.
     *
     * @return List containing currently selected tasks
     */
    private List<Task> getSelectedTasks() {
        // getSelectedIndices is ascending, so tasks come back in list order; indices outside the
        // model are skipped. The result is empty, never null, when nothing is selected.
        int[] indices = taskList.getSelectedIndices();
        List<Task> tasks = new ArrayList<>(indices.length);

        for(int i : indices) {
            if(i >= 0 && i < taskListModel.getSize()) {
                TaskContainer taskContainer = taskListModel.getElementAt(i);
                if(taskContainer != null) {
                    tasks.add(taskContainer.getTask());
                }
            }
        }

        return tasks;
    }

    /**
     * Determines whether this window is a group window.
     *
     * @return true if this window is a group window, or false otherwise
     */
    public boolean isGroupWindow() {
        return this.isGroupWindow;
    }

    /**
     * Gets the currently selected group.
     *
     * @return currently selected group
     */
    public String getSelectedGroup() {
        // Reads the sidebar widget, not the selectedGroup field; the two can differ while the
        // selection listener is running. In a group window the sidebar is filled and selected as
        // well, so this returns the fixed group.
        int selectedIndex = groupList.getSelectedIndex();
        if(selectedIndex >= 0 && selectedIndex < groupListModel.getSize()) {
            return groupListModel.getElementAt(selectedIndex);
        }

        return null;
    }

    /**
     * Sets all selected tasks as enabled.
     */
    public void enableSelectedTasks() {
        setSelectedTasksEnabled(true);
    }

    /**
     * Sets all selected tasks as disabled.
     */
    public void disableSelectedTasks() {
        setSelectedTasksEnabled(false);
    }

    /**
     * Opens a dialog asking for a name for a new group.
     * The group is added immediately afterward.
     */
    public void addGroup() {
        // Input is trimmed, and a cancelled or blank entry adds nothing; duplicate names are left
        // to the group manager.
        JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("dialog.AddGroupDialog.title"), getLocalizedString("dialog.AddGroupDialog.message"), JOptionPane.PLAIN_MESSAGE);
        Object answer = dialog.showInputDialog(this);

        if (answer != null && !answer.toString().trim().equals("")) {
            taskGroupManager.addGroup(answer.toString().trim());
        }
    }

    /**
     * Opens a dialog asking for a new group name.
     * The group is then renamed to the entered name.
     */
    public void editSelectedGroup() {
        JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("dialog.EditGroupDialog.title"), getLocalizedString("dialog.EditGroupDialog.message"), JOptionPane.PLAIN_MESSAGE);

        // The current name is shown first as the editable value.
        String source = groupList.getSelectedValue();
        dialog.setInitialSelectionValue(source);
        Object answer = dialog.showInputDialog(this);

        // A blank name and "All tasks" are rejected without any message.
        if (answer != null && !answer.toString().trim().equals("") && !answer.toString().trim().equals("All tasks")) {
            String target = answer.toString().trim();

            // Renaming onto another existing group asks for confirmation, with Cancel as the
            // default; confirming passes the clash on to renameGroup.
            if(this.taskGroupManager.indexOfGroup(target) != -1 && !source.equals(target)) {
                JExtendedDialog group2DialogConfirmation = new JExtendedDialog(getLocalizedString("dialog.EditedGroupExistsDialog.title"), getLocalizedString("dialog.EditedGroupExistsDialog.message"), JOptionPane.QUESTION_MESSAGE);

                final Object[] OPTIONS = new Object[]{getLocalizedString("common.button.ok"), getLocalizedString("common.button.cancel")};

                group2DialogConfirmation.setOptions(OPTIONS);
                group2DialogConfirmation.setInitialValue(OPTIONS[1]);
                Object group2AddConfirmation = group2DialogConfirmation.showDialog(this);

                if(group2AddConfirmation == null || !group2AddConfirmation.equals(getLocalizedString("common.button.ok"))) {
                    return;
                }
            }

            // Entering the unchanged name does nothing.
            if(!source.equals(target)) {
                this.taskGroupManager.renameGroup(source, target);
            }
        }
    }

    /**
     * Removes the selected group.
     */
    public void removeSelectedGroup() {
        // Only the no-selection case is excluded here; the remove-group button is disabled for
        // "All tasks" in validateButtonsAndMenus.
        if(getSelectedGroup() != null) {
            taskGroupManager.removeGroup(groupList.getSelectedValue());
        }
    }

    /**
     * Set all selected tasks as enabled/disabled.
     *
     * @param enabled if true, the selected tasks will be set as enabled, otherwise as disabled
     */
    private void setSelectedTasksEnabled(final boolean enabled) {
        // One metadata update per selected task; the captured flag replaces only the enabled
        // state, and repository events refresh the rows.
        for (final Task task : getSelectedTasks()) {
            this.repository.updateTaskMetadata(task.getId(), new TaskRepository.TaskMetadataUpdater() {
                @Override
                public TaskMetadata updateTaskMetadata(TaskMetadata metadata) {
                    return new TaskMetadata.TaskMetadataBuilder(metadata).withTaskEnabled(enabled).build();
                }
            });
        }
    }

    /**
     * Removes all selected tasks from the repository when "All tasks" is selected, otherwise only from the selected group.
     */
    private void removeSelectedTasks() {
        // The selected tasks are collected once before any removal, and the resulting events are
        // posted for later, so removals do not shift which tasks are removed.
        for(Task task : getSelectedTasks()) {
            if(selectedGroup.equals("All tasks")) {
                this.repository.removeTask(task.getId());
            } else {
                taskGroupManager.removeTask(selectedGroup, task.getId());
            }
        }
    }

    /**
     * Runs the selected tasks.
     */
    public void runSelectedTasks() {
        // Every selected task is handed to the scheduler, including ones already executing; the
        // run button is disabled only when all of them are.
        for (final Task task : getSelectedTasks()) {
            this.scheduler.executeTask(task.getId());
        }
    }

    /**
     * Stops all selected tasks.
     */
    public void stopSelectedTasks() {
        // Cancels each selected task; tasks that are not executing are passed on as well.
        for (final Task task : getSelectedTasks()) {
            this.scheduler.cancelTaskExecution(task.getId());
        }
    }

    /**
     * Opens the log for each of the selected tasks.
     */
    public void viewLog() {
        // The selection is read here on the event thread; launching the viewer processes runs on a
        // daemon thread, so the UI does not wait and the thread cannot keep the JVM alive.
        final List<Task> selectedTasks = getSelectedTasks();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Task selectedTask : selectedTasks) {
                    File logFile = applicationContext.getTaskLogger().getLogFileFor(selectedTask);
                    List<String> command = new ArrayList<>();

                    // use the operating system specific command to open a file with its default application
                    if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
                        // On macOS the file goes to "open"; for an agent application "-g" keeps
                        // the opened application in the background.
                        command.add("open");
                        if (getApplication().isAgent()) {
                            command.add("-g");
                        }

                        command.add(logFile.getPath());
                    } else // assume that the operating system is Windows
                    {
                        // All other platforms use the Windows shell entry point through rundll32.
                        command.add("rundll32");
                        command.add("SHELL32.DLL,ShellExec_RunDLL");

                        command.add(logFile.getPath());
                    }

                    ProcessBuilder pb = new ProcessBuilder(command);
                    // A null directory makes the process start in the JVM's current working
                    // directory.
                    pb.directory(null);
                    // Error output is merged into standard output; neither stream is read here.
                    pb.redirectErrorStream(true);

                    try {
                        pb.start();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Updates the display options according to View > All.
     */
    public void handleViewAll() {
        // 63 sets all six option bits.
        viewOptions = 63;
        viewOptionsUpdated();
    }

    /**
     * Updates the display options according to View > None.
     */
    public void handleViewNone() {
        // Zero clears every option bit.
        viewOptions = 0;
        viewOptionsUpdated();
    }

    /**
     * Updates the display options according to View > Large Symbols.
     */
    public void toggleLargeSymbols() {
        toggleViewOption(1);
    }

    /**
     * Updates the display options according to View > Show Description.
     */
    public void toggleShowDescription() {
        toggleViewOption(2);
    }

    /**
     * Updates the display options according to View > Show Execution Count.
     */
    public void toggleShowExecutionCount() {
        toggleViewOption(4);
    }

    /**
     * Updates the display options according to View > Show Maximum Execution Count.
     */
    public void toggleShowMaximumExecutionCount() {
        toggleViewOption(8);
    }

    /**
     * Updates the display options according to View > Show Schedules.
     */
    public void toggleShowSchedules() {
        toggleViewOption(16);
    }

    /**
     * Updates the display options according to View > Show Triggers.
     */
    public void toggleShowTriggers() {
        toggleViewOption(32);
    }

    /**
     * Updates the task view options according to the specified option.
     * If the option is enabled, it will be disabled and vice versa.
     *
     * @param option option to be switched on or off depending on its current setting
     */
    private void toggleViewOption(int option) {
        // The bit is tested first, so subtracting clears it and adding sets it without touching
        // the other bits: 63 with option 4 gives 59, and toggling again gives 63.
        if((viewOptions & option) > 0) {
            viewOptions -= option;
        } else {
            viewOptions += option;
        }

        viewOptionsUpdated();
    }

    /**
     * Redisplays the task list according to the currently selected display options and stores the options.
     */
    private void viewOptionsUpdated() {
        ((TaskListCellRenderer)taskList.getCellRenderer()).dispose();
        // The old renderer is disposed before a new one takes the changed mask, since the mask is
        // fixed when a renderer is created.
        this.taskList.setCellRenderer(new TaskListCellRenderer(applicationContext.getActionPackPluginManager(), applicationContext.getLocalizationProvider(), applicationContext.getUIManager(), viewOptions));
        // The mask is saved at once, so a new window for the same group starts with it.
        storeViewOptions();
        // Rechecks the controls so the popup and menu check boxes show the new mask.
        validateButtonsAndMenus();
    }

    /**
     * Stores view options for the current group.
     */
    private void storeViewOptions() {
        // A group window saves under its own group's key; the main window always uses the "All
        // tasks" key, whichever group its sidebar shows, which is the same key its constructor
        // reads.
        if(isGroupWindow()) {
            if(this.selectedGroup != null) {
                getApplication().getPreferences().putInt("group_viewOptions." + selectedGroup, viewOptions);
            }
        } else {
            getApplication().getPreferences().putInt("group_viewOptions.All tasks", viewOptions);
        }
    }
}
