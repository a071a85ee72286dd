/*
 * Lets a user create a new task or edit an existing one across four tabs: metadata, actions,
 * schedules and triggers. The constructor resolves the task and its metadata. initUI then builds
 * the tab buttons, one group panel per tab and a cancel/save button row, and wires the listeners.
 * Switching tabs swaps one group panel into mainPanel. Saving runs validateAndStoreTask, which
 * checks each configuration panel in tab order and builds a new Task from the panels' values:
 * actions, a manual schedule, the chosen time or interval schedule and the selected triggers. It
 * then either updates the stored task or adds it, and after a first successful add the frame works
 * in edit mode.
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.UIUtil;
import de.welribex.ttd.action.UnknownAction;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.group.exception.NameTooLongException;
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
import de.welribex.ttd.scheduler.task.trigger.GraphicsDevicesAddedTrigger;
import de.welribex.ttd.scheduler.task.trigger.GraphicsDevicesChangedTrigger;
import de.welribex.ttd.scheduler.task.trigger.GraphicsDevicesRemovedTrigger;
import de.welribex.ttd.scheduler.task.trigger.ScreenAboutToSleepTrigger;
import de.welribex.ttd.scheduler.task.trigger.ScreenAwokeTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemAwokeTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemLockedTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemUnlockedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionCanceledTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionStartedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionStoppedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;
import de.welribex.ttd.scheduler.task.trigger.UserSessionActivatedTrigger;
import de.welribex.ttd.scheduler.task.trigger.UserSessionDeactivatedTrigger;
import de.welribex.ttd.scheduler.task.trigger.VolumesMountedTrigger;
import de.welribex.ttd.scheduler.task.trigger.VolumesUnmountedTrigger;
import de.welribex.ttd.ui.model.ActionConfiguratorContainer;
import de.welribex.ttd.ui.panel.ActionConfigurationPanel;
import de.welribex.ttd.ui.panel.ScheduleConfigurationPanel;
import de.welribex.ttd.ui.panel.TaskMetadataConfigurationPanel;
import de.welribex.ttd.ui.panel.TriggerConfigurationPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * This class is responsible for creating, editing and storing tasks.
 */
public class TaskConfigurationFrame extends AbstractApplicationWindow<TaskTillDawnApplicationContext> {

    /**
     * Created in addButtons, which initUI must call before addActionListeners registers listeners
     * on these three buttons.
     */
    private JButton cancelButton;
    private JButton saveButton;
    private JButton saveAndCloseButton;

    // tabs
    private JButton metadataButton;
    private JButton actionsButton;
    private JButton schedulesButton;
    private JButton triggersButton;

    /**
     * Each panel supplies the component placed in its group panel and a validate method that
     * validateAndStoreTask calls, in tab order, on every save.
     */
    private TaskMetadataConfigurationPanel taskMetadataConfigurationPanel;
    private ActionConfigurationPanel actionConfigurationPanel;
    private ScheduleConfigurationPanel scheduleConfigurationPanel;
    private TriggerConfigurationPanel triggerConfigurationPanel;

    // group panels
    private JPanel mainPanel;
    /**
     * The group panel now shown in mainPanel. It is null until the first tab switch, and
     * validateButtonsAndMenus reads it to decide which menu items are enabled.
     */
    private JPanel currentPanel;
    private JPanel groupPanel1; // metadata panel
    private JPanel groupPanel2; // actions panel
    private JPanel groupPanel3; // schedules panel
    private JPanel groupPanel4; // triggers panel

    /**
     * Chooses the window title, the first tab and whether saving updates the stored task or adds a
     * new one. It is set to true after a first successful add.
     */
    private boolean editMode;
    /**
     * Starts as the passed task or a freshly built one. After each successful save it is replaced
     * by the copy read back from the repository, so later saves and validation use the stored id.
     */
    private Task task;
    private TaskMetadata taskMetadata;
    private final TaskRepository repository;
    private final TaskGroupManager taskGroupManager;
    /**
     * Group that receives the task on its first add; null, "All tasks" or a name the group manager
     * does not know leave the task ungrouped.
     */
    private String group;

    /**
     * Shared by every frame of this class, so each frame opened without a task takes the next
     * number for its default name, e.g. the first gets 1 and the second 2.
     */
    private static int taskCounter = 1;

    /**
     * Opens the frame for a new task in the given group; passing a null task makes the main
     * constructor build one, and editMode is false.
     */
    public TaskConfigurationFrame(TaskTillDawnApplicationContext ctx, String group) {
        this(ctx, null, group, false);
    }

    /**
     * Resolves the task and its metadata before building the UI; a null task gets a generated one
     * with a fresh repository id, a localized untitled name plus the counter, and no schedules.
     */
    public TaskConfigurationFrame(TaskTillDawnApplicationContext ctx, Task task, String group, boolean editMode) {
        super(ctx);

        repository = ctx.getApplication().getTaskRepository();
        taskGroupManager = ctx.getApplication().getTaskGroupManager();

        if (task == null) {

            // The counter is read and then incremented, so this frame's name uses the current
            // value and the next untitled frame gets one more.
            task = new Task.TaskBuilder()
                    .withId(ctx.getApplication().getTaskRepository().nextId())
                    .withName(getLocalizedString("window.TaskConfigurationFrame.label.untitledTask") + " " + taskCounter++)
                    .withSchedules(new ImmutableArrayList<>())
                    .build();

        }

        this.task = task;

        this.group = group;

        // Metadata is looked up by the task's id; when none is stored, as for a freshly built
        // task, an enabled record for that id is created but not stored yet.
        TaskMetadata taskMetadata = repository.getTaskMetadata(task.getId());

        if (taskMetadata == null) {

            this.taskMetadata = new TaskMetadata.TaskMetadataBuilder()
                    .withTaskId(task.getId())
                    .withTaskEnabled(true)
                    .build();

        } else {

            this.taskMetadata = taskMetadata;

        }

        this.editMode = editMode;

        // Closing is left to the windowClosing listener from addActionListeners, which disposes
        // the frame only when validation and storing succeed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setWindowCanFullScreen(true);
        // initUI reads task, taskMetadata and editMode, so it must run after all three are set.
        initUI();

    }

    public Task getTask() {
        return task;
    }

    private void initUI() {

        setMinimumSize(new Dimension(700, 600));
        setPreferredSize(new Dimension(900, 700));
        setSize(new Dimension(900, 700));

        updateWindowTitle();

        setLayout(new BorderLayout());

        metadataButton = new JButton();
        metadataButton.setText(getLocalizedString("window.TaskConfigurationFrame.tab.metadata"));
        metadataButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_metadata.png"));
        metadataButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_metadata_pressed.png"));

        actionsButton = new JButton();
        actionsButton.setText(getLocalizedString("window.TaskConfigurationFrame.tab.actions"));
        actionsButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_actions.png"));
        actionsButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_actions_pressed.png"));

        schedulesButton = new JButton();
        schedulesButton.setText(getLocalizedString("window.TaskConfigurationFrame.tab.schedule"));
        schedulesButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_schedules.png"));
        schedulesButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_schedules_pressed.png"));

        triggersButton = new JButton();
        triggersButton.setText(getLocalizedString("window.TaskConfigurationFrame.tab.triggers"));
        triggersButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_triggers.png"));
        triggersButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_triggers_pressed.png"));

        // The four tab buttons go into the window's tab toolbar in the same order as the indices
        // passed to switchToTab.
        UIUtil.addTabToolBar(this, new JButton[]{ metadataButton, actionsButton, schedulesButton, triggersButton });

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(null);
        mainPanel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);

        // Metadata and schedule panels stack vertically; the actions and triggers panels use
        // BorderLayout so their content fills the center.
        groupPanel1 = new JPanel(new VerticalFlowLayout());
        groupPanel2 = new JPanel(new BorderLayout());
        groupPanel3 = new JPanel(new VerticalFlowLayout());
        groupPanel4 = new JPanel(new BorderLayout());

        groupPanel1.setOpaque(false);
        groupPanel2.setOpaque(false);
        groupPanel3.setOpaque(false);
        groupPanel4.setOpaque(false);

        // Insets are given in dots and converted to pixels by the UI manager. Metadata and
        // schedules get 10 on top and 20 on the other sides, triggers get 10 only on top, and
        // actions get no border.
        groupPanel1.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20)));
        groupPanel2.setBorder(null);
        groupPanel3.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20)));
        groupPanel4.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(0), getUIManager().getPixelsForDots(0), getUIManager().getPixelsForDots(0)));

        taskMetadataConfigurationPanel = new TaskMetadataConfigurationPanel(this, editMode, getApplicationContext(), task, taskMetadata);
        groupPanel1.add(taskMetadataConfigurationPanel.getComponent());

        actionConfigurationPanel = new ActionConfigurationPanel(this, (TaskTillDawnApplicationContext) getApplicationContext(), task);
        groupPanel2.add(actionConfigurationPanel.getComponent(), BorderLayout.CENTER);

        scheduleConfigurationPanel = new ScheduleConfigurationPanel(this, getApplicationContext(), task);
        groupPanel3.add(scheduleConfigurationPanel.getComponent());

        triggerConfigurationPanel = new TriggerConfigurationPanel((TaskTillDawnApplicationContext) getApplicationContext(), task);
        groupPanel4.add(triggerConfigurationPanel.getComponent(), BorderLayout.CENTER);

        // Creates the three bottom buttons and places them at mainPanel's south edge;
        // addActionListeners below needs them to exist.
        addButtons(mainPanel);

        add(mainPanel, BorderLayout.CENTER);

        // Listeners must be registered before the doClick calls below, because doClick fires the
        // tab button's listener, which performs the actual tab switch.
        addActionListeners();

        cancelButton.setFocusable(false);
        saveButton.setFocusable(false);
        saveAndCloseButton.setFocusable(false);

        // Editing opens on the actions tab, a new task on the metadata tab.
        if (editMode) {

            actionsButton.doClick();

        } else {

            metadataButton.doClick();

        }

        validateButtonsAndMenus();

    }

    /**
     * In edit mode the localized title takes the task's current name as its argument; otherwise a
     * fixed new-task title is used. It runs again after every save, so the first save of a new
     * task turns the title into the edit form.
     */
    private void updateWindowTitle() {

        if (editMode) {

            setTitle(getLocalizedString("window.TaskConfigurationFrame.title.edit", new Object[]{task.getName()}));

        } else {

            setTitle(getLocalizedString("window.TaskConfigurationFrame.title.new"));

        }

    }

    /**
     * Cut, copy, paste and select all are enabled on every tab except triggers, and disabled while
     * no tab is shown; print is enabled only on the actions tab.
     */
    private void validateButtonsAndMenus() {

        boolean canEdit = currentPanel != null && currentPanel != groupPanel4;

        getUIManager().setMenuItemEnabled(this, "menu.edit.cut", canEdit);
        getUIManager().setMenuItemEnabled(this, "menu.edit.copy", canEdit);
        getUIManager().setMenuItemEnabled(this, "menu.edit.paste", canEdit);
        getUIManager().setMenuItemEnabled(this, "menu.edit.selectAll", canEdit);
        getUIManager().setMenuItemEnabled(this, "menu.file.print", currentPanel == groupPanel2);

    }

    /**
     * Returns true only when the user picks the localized OK option. Choosing cancel, or closing
     * the dialog so the result is null, returns false; cancel is preselected.
     */
    private boolean showDiscardChangesDialog() {

        getLocalizedString("common.button.ok");

        JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("common.title.discardChanges"), getLocalizedString(
                "common.message.discardChanges"), 2);
        Object[] options = new Object[]{
                getLocalizedString("common.button.ok"),
                getLocalizedString("common.button.cancel")};
        dialog.setOptions(options);
        dialog.setInitialValue(options[1]);

        Object result = dialog.showDialog(this);

        // The chosen option is compared with the OK text localized again from the same key as the
        // option itself, so equals matches that option.
        if (result != null && result.equals(getLocalizedString("common.button.ok"))) {

            return true;

        }

        return false;

    }

    /**
     * Prints through the actions panel, using the window title. A PrinterException is shown in an
     * error dialog with its localized message instead of being passed on.
     */
    public void handlePrint() {

        try {

            actionConfigurationPanel.handlePrint(getTitle());

        } catch (PrinterException printException) {

            new JExtendedDialog(getLocalizedString("common.title.error"),
                    getLocalizedString("dialog.PrintJobFailedDialog.message", new Object[]{printException.getLocalizedMessage()}),
                    0)
                    .showDialog(this);

        }

    }

    /**
     * 'Initializes' all action listeners necessary for the frame.
     */
    private void addActionListeners() {

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {

                // Closing the window runs the same validate-and-store path as save and close; if a
                // panel fails validation, the frame stays open on that panel's tab.
                if (validateAndStoreTask()) {

                    TaskConfigurationFrame.this.dispose();

                }

            }

            @Override
            public void windowClosed(WindowEvent e) {

                // The actions panel is disposed only once the window has actually closed,
                // whichever path disposed the frame.
                actionConfigurationPanel.dispose();

            }

        });

        // Cancel stores nothing; it disposes the frame only after the user confirms discarding
        // changes.
        cancelButton.addActionListener(e -> {

            if (showDiscardChangesDialog()) {

                TaskConfigurationFrame.this.dispose();

            }

        });

        // Save keeps the frame open; the boolean result is ignored because a failed validation has
        // already switched to the failing tab.
        saveButton.addActionListener(e -> validateAndStoreTask());

        saveAndCloseButton.addActionListener(e -> {

            if (validateAndStoreTask()) {

                TaskConfigurationFrame.this.dispose();

            }

        });

        metadataButton.addActionListener(e -> switchToTab(0));

        actionsButton.addActionListener(e -> switchToTab(1));

        schedulesButton.addActionListener(e -> switchToTab(2));

        triggersButton.addActionListener(e -> switchToTab(3));

    }

    /**
     * Removes the shown group panel, puts the chosen one into mainPanel's center and refreshes the
     * menus. Index 1 shows actions, 2 schedules and 3 triggers; 0 and any other value fall through
     * to the default and show metadata, e.g. switchToTab(7) shows the metadata panel.
     */
    private void switchToTab(int index) {

        if (currentPanel != null) {

            mainPanel.remove(currentPanel);

        }

        switch (index) {

            case 1:
                currentPanel = groupPanel2; // actions panel
                break;
            case 2:
                currentPanel = groupPanel3; // schedules panel
                break;
            case 3:
                currentPanel = groupPanel4; // triggers panel
                break;
            default:
                currentPanel = groupPanel1; // metadata panel

        }

        mainPanel.add(currentPanel, BorderLayout.CENTER);
        // Refreshes mainPanel so the swapped-in panel is laid out and painted.
        mainPanel.updateUI();

        validateButtonsAndMenus();

    }

    /**
     * Builds a right-aligned transparent row with cancel, save and save-and-close in that order
     * and adds it at the parent's south edge. It assigns the three button fields that the
     * listeners rely on.
     */
    private void addButtons(JPanel parentPanel) {

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.setOpaque(false);

        cancelButton = new JButton(getLocalizedString("common.button.cancel"));
        saveButton = new JButton(getLocalizedString("common.button.save"));
        saveAndCloseButton = new JButton(getLocalizedString("window.TaskConfigurationFrame.button.saveAndClose"));

        panel.add(cancelButton);
        panel.add(saveButton);
        panel.add(saveAndCloseButton);

        parentPanel.add(panel, BorderLayout.SOUTH);

    }

    /**
     * Returns the first schedule of the current task whose runtime class is exactly the given
     * class, or null. Because it compares with ==, a subclass instance never matches. setTriggers
     * also passes trigger classes, so triggers are looked up in the same list.
     */
    private AbstractSchedule getScheduleForTask(Class<? extends AbstractSchedule> scheduleClass) {

        for (AbstractSchedule schedule : task.getSchedules()) {

            if (schedule.getClass() == scheduleClass) {

                return schedule;

            }

        }

        return null;

    }

    /**
     * Returns false without storing anything if any panel fails validation or the user declines to
     * re-save a deleted task. Otherwise it builds newTask from the panels, updates or adds it in
     * the repository, reloads task and taskMetadata from the repository and returns true.
     */
    private boolean validateAndStoreTask() {

        // The metadata panel gets the stored metadata, which is null while the task has never been
        // saved. On failure the metadata tab is shown and the name field is focused.
        if (!taskMetadataConfigurationPanel.validate(repository.getTaskMetadata(task.getId()))) {

            metadataButton.doClick();
            taskMetadataConfigurationPanel.setTaskNameFocused();

            return false;

        }

        // The remaining panels are checked in tab order; the first one that fails brings its tab
        // to the front and ends the save.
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

        // In edit mode the task may have been removed from the repository since the frame opened.
        // The user must confirm with OK to continue, and the save then falls through to the add
        // branch below and stores it under a new id.
        if (editMode) {

            if (repository.getTask(task.getId()) == null) {

                JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("common.title.error"),
                        getLocalizedString("window.TaskConfigurationFrame.message.taskNoLongerExists"),
                        0);

                String okButton = getLocalizedString("common.button.ok");
                String cancelButton = getLocalizedString("common.button.cancel");

                Object[] options = new Object[]{okButton, cancelButton};
                dialog.setOptions(options);
                dialog.setInitialValue(options[1]);

                Object result = dialog.showDialog(this);

                if (result == null || !result.equals(okButton)) {

                    return false;

                }

            }

        }

        // One timestamp is shared by every created and changed field written in this save, so all
        // of them carry the same time.
        Date date = new Date();

        // The builder gets a new id. Only the add branch uses it; the update branch copies fields
        // onto the stored task, which keeps its own id.
        String id = repository.nextId();

        Task.TaskBuilder builder = new Task.TaskBuilder(task).withId(id);

        TaskMetadata newTaskMetadata = null;

        TimeSchedule timeSchedule = null;
        TimeSchedule.TimeScheduleBuilder timeScheduleBuilder;

        // An existing time schedule is reused through a copy builder, keeping its id and creation
        // date. Otherwise a new id is drawn and this save's date is used for both fields.
        TimeSchedule existingTimeSchedule = (TimeSchedule) getScheduleForTask(TimeSchedule.class);

        if (existingTimeSchedule != null) {

            timeScheduleBuilder = new TimeSchedule.TimeScheduleBuilder(existingTimeSchedule)
                    .withChanged(date);

        } else {

            timeScheduleBuilder = new TimeSchedule.TimeScheduleBuilder()
                    .withId(repository.nextId())
                    .withCreated(date)
                    .withChanged(date);

        }

        IntervalSchedule intervalSchedule = null;
        IntervalSchedule.IntervalScheduleBuilder intervalScheduleBuilder;

        // The interval schedule follows the same rule: copy and touch the change date if present,
        // otherwise a new id and both dates set to now.
        IntervalSchedule existingIntervalSchedule = (IntervalSchedule) getScheduleForTask(IntervalSchedule.class);

        if (existingIntervalSchedule != null) {

            intervalScheduleBuilder = new IntervalSchedule.IntervalScheduleBuilder(existingIntervalSchedule)
                    .withChangeDate(date);

        } else {

            intervalScheduleBuilder = new IntervalSchedule.IntervalScheduleBuilder()
                    .withId(repository.nextId())
                    .withCreationDate(date)
                    .withChangeDate(date);

        }

        // The interval check comes first, so when it is true the time-specific values are not set
        // here. The shared values below go to both builders either way.
        if (scheduleConfigurationPanel.isIntervalScheduleSelected()) {

            intervalScheduleBuilder
                    .withIntervalStart(scheduleConfigurationPanel.getIntervalLimitationStart())
                    .withIntervalEnd(scheduleConfigurationPanel.getIntervalLimitationEnd());

            intervalScheduleBuilder.withIntervalInSeconds(scheduleConfigurationPanel.getIntervalInSeconds());
            intervalScheduleBuilder.withValidFrom(scheduleConfigurationPanel.getScheduleValidFrom());
            intervalScheduleBuilder.withValidUntil(scheduleConfigurationPanel.getScheduleValidUntil());

        } else if (scheduleConfigurationPanel.isTimeScheduleSelected()) {

            timeScheduleBuilder.withSpecifiedTime(scheduleConfigurationPanel.getSpecifiedTime());
            timeScheduleBuilder.withValidFrom(scheduleConfigurationPanel.getScheduleValidFrom());
            timeScheduleBuilder.withValidUntil(scheduleConfigurationPanel.getScheduleValidUntil());

        }

        // Both builders get skip-if-missed, weekdays and day of month, but only a builder whose
        // schedule type is selected is built further down.
        timeScheduleBuilder.withSkipIfMissed(scheduleConfigurationPanel.isSkipIfMissedSelected());
        intervalScheduleBuilder.withSkipIfMissed(scheduleConfigurationPanel.isSkipIfMissedSelected());

        timeScheduleBuilder.withWeekdays(scheduleConfigurationPanel.getWeekdays());
        intervalScheduleBuilder.withWeekdays(scheduleConfigurationPanel.getWeekdays());

        timeScheduleBuilder.withDayOfMonth(scheduleConfigurationPanel.getDayOfMonth());
        intervalScheduleBuilder.withDayOfMonth(scheduleConfigurationPanel.getDayOfMonth());

        // Execution limits come from the metadata tab but are stored on the task itself.
        builder.withMaximumExecutionCount(taskMetadataConfigurationPanel.getMaximumExecutionCount());
        builder.withDeleteAfterMaximumExecutionsReached(taskMetadataConfigurationPanel.isDeleteAfterMaximumExecutionsReached());

        List<Action> actions = new ArrayList<Action>();

        // Each configurator container becomes one Action, in the order the actions panel returns
        // them.
        for (ActionConfiguratorContainer actionConfiguratorContainer : actionConfigurationPanel.getActionConfiguratorContainers()) {

            ActionConfigurator configurator = actionConfiguratorContainer.getActionConfigurator();
            Class<?> actionClass;

            try {

                // The action-pack plugin manager maps the configurator's class to its action
                // class; the action's type is that class's canonical name.
                actionClass = ((TaskTillDawnApplicationContext) getApplicationContext()).getActionPackPluginManager().getActionClassForConfiguratorClass(
                        configurator.getClass());

            } catch (UnknownActionException uearly) {

                // theoretically that should never happen - but who knows

                actionClass = UnknownAction.class;

            }

            ImmutableHashMap<String, String> actionConfiguration;

            // A null configuration becomes an empty map, so every action carries a map.
            if (configurator.getConfiguration() != null) {

                actionConfiguration = new ImmutableHashMap<String, String>(configurator.getConfiguration());

            } else {

                actionConfiguration = new ImmutableHashMap<>();

            }

            Action.ActionBuilder actionBuilder = new Action.ActionBuilder()
                    .withType(actionClass.getCanonicalName());

            // Label actions are recognised by the configurator's canonical class name. They store
            // only the trimmed label, e.g. "  Intro " becomes "Intro", with an empty configuration
            // and no inputs or output. A missing label becomes an empty string.
            if (configurator.getClass().getCanonicalName().equals(
                    "de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {

                String label = actionConfiguration.get("label");

                if (label == null) {

                    label = "";

                }

                actionBuilder.withLabel(label.trim()).withConfiguration(new ImmutableHashMap<String, String>());

            } else {

                // All other actions keep their configuration and the container's two inputs and
                // output.
                actionBuilder.withConfiguration(actionConfiguration)
                        .withInput1(actionConfiguratorContainer.getInput1())
                        .withInput2(actionConfiguratorContainer.getInput2())
                        .withOutput(actionConfiguratorContainer.getOutput());

            }

            actions.add(actionBuilder.build());

        }

        // All actions are stored as a single list under the key "Start".
        Map<String, ImmutableArrayList<Action>> actionMap = new HashMap<>();
        ImmutableArrayList<Action> actionList = new ImmutableArrayList<Action>(actions);
        actionMap.put("Start", actionList);

        builder.withActions(new ImmutableHashMap<>(actionMap));

        builder.withName(taskMetadataConfigurationPanel.getTaskName());
        builder.withDescription(taskMetadataConfigurationPanel.getTaskDescription());

        // Created is set to this save's date here; the update branch copies only the changed date
        // onto the stored task.
        builder.withCreated(date);
        builder.withChanged(date);

        ManualSchedule manualSchedule;

        // The manual schedule is always present: it is reused if the task has one, otherwise
        // created with a new id.
        ManualSchedule existingManualSchedule = (ManualSchedule) getScheduleForTask(ManualSchedule.class);

        if (existingManualSchedule != null) {

            manualSchedule = new ManualSchedule.ManualScheduleBuilder(existingManualSchedule)
                    .withChangeDate(date)
                    .build();

        } else {

            manualSchedule = new ManualSchedule.ManualScheduleBuilder()
                    .withId(repository.nextId())
                    .withCreationDate(date)
                    .withChangeDate(date)
                    .build();

        }

        // Schedule order is manual first, then time, then interval, then the selected triggers in
        // setTriggers' fixed order; a schedule type that is not selected is dropped from the task.
        List<AbstractSchedule> scheduleList = new ArrayList<>();
        scheduleList.add(manualSchedule);

        if (scheduleConfigurationPanel.isTimeScheduleSelected()) {

            timeSchedule = timeScheduleBuilder.build();

            scheduleList.add(timeSchedule);

        }

        if (scheduleConfigurationPanel.isIntervalScheduleSelected()) {

            intervalSchedule = intervalScheduleBuilder.build();

            scheduleList.add(intervalSchedule);

        }

        // Triggers are appended to the same list, so they are stored as schedules of the task.
        setTriggers(date, scheduleList);

        builder.withSchedules(new ImmutableArrayList<AbstractSchedule>(scheduleList));

        Task newTask = builder.build();

        Task taskFromRepository;
        TaskMetadata taskMetadataFromRepository;

        // Updating requires both edit mode and a stored task with the frame's id; otherwise the
        // task is added, which also covers a deleted task the user chose to save again.
        if (editMode && repository.getTask(task.getId()) != null) {

            // Only the enabled and notification flags come from the panel; the other stored
            // metadata fields are carried over by the copy builder.
            repository.updateTaskMetadata(
                    task.getId(),
                    e -> new TaskMetadata.TaskMetadataBuilder(e)
                            .withTaskEnabled(taskMetadataConfigurationPanel.isTaskEnabled())
                            .withNotificationsDisabled(taskMetadataConfigurationPanel.isNotificationsDisabled())
                            .build());

            // Fields are copied from newTask onto the stored task, so the stored id and creation
            // date stay instead of the new id and date on newTask.
            repository.updateTask(
                    task.getId(),
                    e -> new Task.TaskBuilder(e)
                            .withName(newTask.getName())
                            .withDescription(newTask.getDescription())
                            .withChanged(newTask.getChanged())
                            .withMaximumExecutionCount(newTask.getMaximumExecutionCount())
                            .withDeleteAfterMaximumExecutionsReached(newTask.isDeleteAfterMaximumExecutionsReached())
                            .withActions(newTask.getActions())
                            .withSchedules(newTask.getSchedules())
                            .build()
            );

            // Every schedule now in the task has its next fire time cleared in the repository, so
            // none keeps a value computed from earlier settings.
            for (AbstractSchedule schedule : scheduleList) {

                repository.updateScheduleMetadata(
                        schedule.getId(),
                        e -> new ScheduleMetadata.ScheduleMetadataBuilder(e)
                                .withNextFireTime(null)
                                .build()
                );

            }

            taskFromRepository = repository.getTask(task.getId());
            taskMetadataFromRepository = repository.getTaskMetadata(task.getId());

        } else {

            // The new metadata copies the frame's current metadata but points to newTask's id,
            // which differs from the id the frame started with.
            newTaskMetadata = new TaskMetadata.TaskMetadataBuilder(taskMetadata)
                    .withTaskId(newTask.getId())
                    .withTaskEnabled(taskMetadataConfigurationPanel.isTaskEnabled())
                    .withNotificationsDisabled(taskMetadataConfigurationPanel.isNotificationsDisabled())
                    .build();

            repository.addTask(newTask, newTaskMetadata);

            // Only an existing named group receives the new task's id; null, "All tasks" and
            // unknown names are skipped.
            if (group != null && !group.equals("All tasks") &&
                    taskGroupManager.indexOfGroup(group) != -1) {

                try {

                    taskGroupManager.addTask(group, newTask.getId());

                } catch (NameTooLongException ntlee) {

                }

            }

            // From here on the frame works on the stored task, so the next save updates it instead
            // of adding another copy.
            editMode = true;
            taskMetadataConfigurationPanel.setEditMode(true);

            taskFromRepository = repository.getTask(newTask.getId());
            taskMetadataFromRepository = repository.getTaskMetadata(newTask.getId());

        }

        // The fields are replaced only when both records were read back; later saves then validate
        // and update against the stored id.
        if (taskFromRepository != null && taskMetadataFromRepository != null) {

            task = taskFromRepository;
            taskMetadata = taskMetadataFromRepository;

        }

        // Called after the mode switch above, so a first save of a new task now shows the edit
        // title with the saved name.
        updateWindowTitle();

        return true;

    }

    /**
     * Appends one entry per selected trigger to scheduleList, in the fixed order below. A trigger
     * the task already has is reused unchanged, keeping its id and dates. A new one gets a fresh
     * id, this save's date for both date arguments, and null for the last two arguments.
     * Unselected triggers are left out, so saving removes them from the task.
     */
    private void setTriggers(Date date, List<AbstractSchedule> scheduleList) {

        // application started
        if (triggerConfigurationPanel.isOnApplicationStartupSelected()) {

            // The lookup runs twice, once as a test and once for the value; both read the same
            // unchanged task field, so they return the same object.
            if (getScheduleForTask(ApplicationStartedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(ApplicationStartedTrigger.class));

            } else {

                scheduleList.add(
                        new ApplicationStartedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        //triggerd by other task
        if (triggerConfigurationPanel.isOnTriggeredByOtherTaskSelected()) {

            // A task trigger is kept or created the same way; its two null arguments are passed as
            // they are, and nothing here links it to another task.
            if (getScheduleForTask(TaskTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(TaskTrigger.class));

            } else {

                scheduleList.add(
                        new TaskTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        //task execution started
        if (triggerConfigurationPanel.isOnTaskExecutionStartedSelected()) {

            // The three task-execution triggers (started, canceled, stopped) are each checked
            // independently, so any combination can be stored.
            if (getScheduleForTask(TaskExecutionStartedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(TaskExecutionStartedTrigger.class));

            } else {

                scheduleList.add(
                        new TaskExecutionStartedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        //task execution canceled
        if (triggerConfigurationPanel.isOnTaskExecutionCanceledSelected()) {

            if (getScheduleForTask(TaskExecutionCanceledTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(TaskExecutionCanceledTrigger.class));

            } else {

                scheduleList.add(
                        new TaskExecutionCanceledTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        //task execution stopped
        if (triggerConfigurationPanel.isOnTaskExecutionStoppedSelected()) {

            if (getScheduleForTask(TaskExecutionStoppedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(TaskExecutionStoppedTrigger.class));

            } else {

                scheduleList.add(
                        new TaskExecutionStoppedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // system awoke
        if (triggerConfigurationPanel.isOnSystemWakeSelected()) {

            // The system-awoke trigger is checked before the session, screen and lock triggers;
            // this order only sets where it appears in the schedule list.
            if (getScheduleForTask(SystemAwokeTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(SystemAwokeTrigger.class));

            } else {

                scheduleList.add(
                        new SystemAwokeTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // user session activated
        if (triggerConfigurationPanel.isOnUserSessionActivatedSelected()) {

            if (getScheduleForTask(UserSessionActivatedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(UserSessionActivatedTrigger.class));

            } else {

                scheduleList.add(
                        new UserSessionActivatedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // user session deactivated
        if (triggerConfigurationPanel.isOnUserSessionDeactivatedSelected()) {

            if (getScheduleForTask(UserSessionDeactivatedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(UserSessionDeactivatedTrigger.class));

            } else {

                scheduleList.add(
                        new UserSessionDeactivatedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // screen about to sleep
        if (triggerConfigurationPanel.isOnScreenSleepSelected()) {

            // A reused screen trigger keeps its original creation date; only new ones take this
            // save's date.
            if (getScheduleForTask(ScreenAboutToSleepTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(ScreenAboutToSleepTrigger.class));

            } else {

                scheduleList.add(
                        new ScreenAboutToSleepTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // screen awoke
        if (triggerConfigurationPanel.isOnScreenWakeSelected()) {

            if (getScheduleForTask(ScreenAwokeTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(ScreenAwokeTrigger.class));

            } else {

                scheduleList.add(
                        new ScreenAwokeTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // system locked
        if (triggerConfigurationPanel.isOnSystemLockedSelected()) {

            if (getScheduleForTask(SystemLockedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(SystemLockedTrigger.class));

            } else {

                scheduleList.add(
                        new SystemLockedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // system unlocked
        if (triggerConfigurationPanel.isOnSystemUnlockedSelected()) {

            if (getScheduleForTask(SystemUnlockedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(SystemUnlockedTrigger.class));

            } else {

                scheduleList.add(
                        new SystemUnlockedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // volume mounted
        if (triggerConfigurationPanel.isOnVolumeMountedSelected()) {

            // The mount and unmount triggers are separate entries, so selecting both adds two
            // schedules with distinct ids.
            if (getScheduleForTask(VolumesMountedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(VolumesMountedTrigger.class));

            } else {

                scheduleList.add(
                        new VolumesMountedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // volume unmounted
        if (triggerConfigurationPanel.isOnVolumeUnmountedSelected()) {

            if (getScheduleForTask(VolumesUnmountedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(VolumesUnmountedTrigger.class));

            } else {

                scheduleList.add(
                        new VolumesUnmountedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // graphics devices added
        if (triggerConfigurationPanel.isOnGraphicsDevicesAddedSelected()) {

            // Each graphics-device trigger draws its own repository id when new, so selecting all
            // three consumes three ids in this save.
            if (getScheduleForTask(GraphicsDevicesAddedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(GraphicsDevicesAddedTrigger.class));

            } else {

                scheduleList.add(
                        new GraphicsDevicesAddedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // graphics devices changed
        if (triggerConfigurationPanel.isOnGraphicsDevicesChangedSelected()) {

            if (getScheduleForTask(GraphicsDevicesChangedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(GraphicsDevicesChangedTrigger.class));

            } else {

                scheduleList.add(
                        new GraphicsDevicesChangedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

        // graphics devices removed
        if (triggerConfigurationPanel.isOnGraphicsDevicesRemovedSelected()) {

            // This is the last check, so when it is selected this trigger ends the schedule list.
            if (getScheduleForTask(GraphicsDevicesRemovedTrigger.class) != null) {

                scheduleList.add(getScheduleForTask(GraphicsDevicesRemovedTrigger.class));

            } else {

                scheduleList.add(
                        new GraphicsDevicesRemovedTrigger(
                                repository.nextId(),
                                date,
                                date,
                                null,
                                null));

            }

        }

    }

}
