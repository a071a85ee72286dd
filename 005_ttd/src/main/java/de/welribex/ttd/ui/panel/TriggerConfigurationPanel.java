/*
 * Builds the Swing panel where the user picks which events trigger a task, with checkboxes in five
 * groups: system, screens, volumes and drives, tasks, and sessions. The constructor reads the
 * task's current schedules once and ticks each checkbox whose trigger class is already among them.
 * A checkbox is created only when the trigger event manager says it can handle that event. The
 * caller places the result via getComponent and later reads the choices through the is...Selected
 * methods. Nothing here writes back to the task; the caller turns the selections into schedules.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Each checkbox is built once, in the constructor, and its ticked state is then owned by the user
 * until the caller reads it through the matching is...Selected method.
 */
public class TriggerConfigurationPanel {

    /**
     * Each checkbox field stays null when the trigger event manager cannot handle its event,
     * because no row is created for it; every getter below checks for that null.
     */
    private JCheckBox onTriggeredByOtherTaskButton;
    private JCheckBox onApplicationStartupButton;
    private JCheckBox onTaskExecutionStartedButton;
    private JCheckBox onTaskExecutionCanceledButton;
    private JCheckBox onTaskExecutionStoppedButton;
    private JCheckBox onSystemWakeButton;
    private JCheckBox onUserSessionDeactivatedButton;
    private JCheckBox onUserSessionActivatedButton;
    private JCheckBox onScreenSleepButton;
    private JCheckBox onScreenWakeButton;
    private JCheckBox onSystemLockedButton;
    private JCheckBox onSystemUnlockedButton;
    private JCheckBox onVolumeMountedButton;
    private JCheckBox onVolumeUnmountedButton;
    private JCheckBox onGraphicsDevicesAddedButton;
    private JCheckBox onGraphicsDevicesChangedButton;
    private JCheckBox onGraphicsDevicesRemovedButton;

    /**
     * Root container returned by getComponent: the message text in the north and the scrollable
     * group list in the center.
     */
    private JPanel mainPanel;

    /**
     * Supplies localization, UI scaling (getPixelsForDots), fonts and the trigger event manager
     * used to decide which checkboxes exist.
     */
    private TaskTillDawnApplicationContext applicationContext;
    /**
     * Only read, to find which trigger schedules it already has; the panel never changes it.
     */
    private Task task;

    /**
     * Both fields must be assigned before initUI runs, because addTriggerOptions reads the task's
     * schedules and the context's services during construction.
     */
    public TriggerConfigurationPanel(TaskTillDawnApplicationContext applicationContext, Task task) {
        this.applicationContext = applicationContext;
        this.task = task;

        initUI();
    }

    /**
     * Accepts any combination, including none ticked, so leaving every checkbox cleared passes.
     */
    public boolean validate() {
        return true;
    }

    /**
     * False both when the box is unticked and when the event is unsupported and the box was never
     * created, so callers cannot tell the two apart. Example: if
     * canHandleEvent(ApplicationStartedTrigger.class) was false, this returns false even when the
     * task already had that schedule.
     */
    public boolean isOnApplicationStartupSelected() {
        return onApplicationStartupButton != null && onApplicationStartupButton.isSelected();
    }

    /**
     * Backs the TaskTrigger row, which appears in the tasks group together with the execution
     * started, canceled and stopped rows.
     */
    public boolean isOnTriggeredByOtherTaskSelected() {
        return onTriggeredByOtherTaskButton != null && onTriggeredByOtherTaskButton.isSelected();
    }

    public boolean isOnTaskExecutionStartedSelected() {
        return onTaskExecutionStartedButton != null && onTaskExecutionStartedButton.isSelected();
    }

    public boolean isOnTaskExecutionCanceledSelected() {
        return onTaskExecutionCanceledButton != null && onTaskExecutionCanceledButton.isSelected();
    }

    public boolean isOnTaskExecutionStoppedSelected() {
        return onTaskExecutionStoppedButton != null && onTaskExecutionStoppedButton.isSelected();
    }

    /**
     * Backs the SystemAwokeTrigger row, the second row of the system group after application
     * startup.
     */
    public boolean isOnSystemWakeSelected() {
        return onSystemWakeButton != null && onSystemWakeButton.isSelected();
    }

    public boolean isOnUserSessionDeactivatedSelected() {
        return onUserSessionDeactivatedButton != null && onUserSessionDeactivatedButton.isSelected();
    }

    public boolean isOnUserSessionActivatedSelected() {
        return onUserSessionActivatedButton != null && onUserSessionActivatedButton.isSelected();
    }

    /**
     * Backs the ScreenAboutToSleepTrigger row in the screens group.
     */
    public boolean isOnScreenSleepSelected() {
        return onScreenSleepButton != null && onScreenSleepButton.isSelected();
    }

    public boolean isOnScreenWakeSelected() {
        return onScreenWakeButton != null && onScreenWakeButton.isSelected();
    }

    /**
     * Backs the SystemLockedTrigger row, which sits in the sessions group rather than the system
     * group.
     */
    public boolean isOnSystemLockedSelected() {
        return onSystemLockedButton != null && onSystemLockedButton.isSelected();
    }

    public boolean isOnSystemUnlockedSelected() {
        return onSystemUnlockedButton != null && onSystemUnlockedButton.isSelected();
    }

    /**
     * Backs the VolumesMountedTrigger row, one of the two rows in the volumes and drives group.
     */
    public boolean isOnVolumeMountedSelected() {
        return onVolumeMountedButton != null && onVolumeMountedButton.isSelected();
    }

    public boolean isOnVolumeUnmountedSelected() {
        return onVolumeUnmountedButton != null && onVolumeUnmountedButton.isSelected();
    }

    /**
     * The three graphics device rows follow the two screen rows in the screens group.
     */
    public boolean isOnGraphicsDevicesAddedSelected() {
        return onGraphicsDevicesAddedButton != null && onGraphicsDevicesAddedButton.isSelected();
    }

    public boolean isOnGraphicsDevicesChangedSelected() {
        return onGraphicsDevicesChangedButton != null && onGraphicsDevicesChangedButton.isSelected();
    }

    public boolean isOnGraphicsDevicesRemovedSelected() {
        return onGraphicsDevicesRemovedButton != null && onGraphicsDevicesRemovedButton.isSelected();
    }

    /**
     * Returns the same panel instance on every call; it is fully built once the constructor has
     * returned.
     */
    public Component getComponent() {
        return mainPanel;
    }

    /**
     * The transparent root lets the parent's background show around the message and the groups.
     */
    private void initUI() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);

        addTriggerOptions();
    }

    /**
     * Delegates every label lookup to the context's localization provider; the keys follow the
     * pattern trigger.<TriggerClass>.title for checkboxes and
     * panel.TriggerConfigurationPanel.group.<name> for group headings.
     */
    private String getLocalizedString(String resourceKey) {
        return applicationContext.getLocalizationProvider().getLocalizedString(resourceKey);
    }

    /**
     * Compares the exact runtime class with ==, not instanceof, so an instance of a subclass of
     * the requested type is not matched. It returns the first match in the task's schedule order,
     * or null when there is none. Example: for schedules [SystemAwokeTrigger], asking for
     * SystemAwokeTrigger.class returns that object and asking for ScreenAwokeTrigger.class returns
     * null.
     */
    private AbstractSchedule getScheduleForType(Class<? extends AbstractSchedule> scheduleClass) {
        for (AbstractSchedule schedule : task.getSchedules()) {
            if (schedule.getClass() == scheduleClass) {
                return schedule;
            }
        }

        return null;
    }

    /**
     * Looks up every trigger schedule first, then builds the groups in order. Each cast cannot
     * fail because getScheduleForType only returns objects whose class equals the requested one.
     * Only null versus non-null of each result is used, to set a checkbox's initial tick.
     */
    private void addTriggerOptions() {
        ApplicationStartedTrigger applicationStartedTriggerSchedule = (ApplicationStartedTrigger) getScheduleForType(ApplicationStartedTrigger.class);
        TaskTrigger taskTriggerSchedule = (TaskTrigger) getScheduleForType(TaskTrigger.class);
        TaskExecutionStartedTrigger taskExecutionStartedTriggerSchedule = (TaskExecutionStartedTrigger) getScheduleForType(TaskExecutionStartedTrigger.class);
        TaskExecutionCanceledTrigger taskExecutionCanceledTriggerSchedule = (TaskExecutionCanceledTrigger) getScheduleForType(TaskExecutionCanceledTrigger.class);
        TaskExecutionStoppedTrigger taskExecutionStoppedTriggerSchedule = (TaskExecutionStoppedTrigger) getScheduleForType(TaskExecutionStoppedTrigger.class);
        SystemAwokeTrigger systemAwokeTriggerSchedule = (SystemAwokeTrigger) getScheduleForType(SystemAwokeTrigger.class);
        UserSessionDeactivatedTrigger userSessionDeactivatedTriggerSchedule = (UserSessionDeactivatedTrigger) getScheduleForType(UserSessionDeactivatedTrigger.class);
        UserSessionActivatedTrigger userSessionActivatedTriggerSchedule = (UserSessionActivatedTrigger) getScheduleForType(UserSessionActivatedTrigger.class);
        ScreenAboutToSleepTrigger screenAboutToSleepTriggerSchedule = (ScreenAboutToSleepTrigger) getScheduleForType(ScreenAboutToSleepTrigger.class);
        ScreenAwokeTrigger screenAwokeTriggerSchedule = (ScreenAwokeTrigger) getScheduleForType(ScreenAwokeTrigger.class);
        SystemLockedTrigger systemLockedTriggerSchedule = (SystemLockedTrigger) getScheduleForType(SystemLockedTrigger.class);
        SystemUnlockedTrigger systemUnlockedTriggerSchedule = (SystemUnlockedTrigger) getScheduleForType(SystemUnlockedTrigger.class);
        VolumesMountedTrigger volumesMountedTriggerSchedule = (VolumesMountedTrigger) getScheduleForType(VolumesMountedTrigger.class);
        VolumesUnmountedTrigger volumesUnmountedTriggerSchedule = (VolumesUnmountedTrigger) getScheduleForType(VolumesUnmountedTrigger.class);
        GraphicsDevicesAddedTrigger graphicsDevicesAddedTriggerSchedule = (GraphicsDevicesAddedTrigger) getScheduleForType(GraphicsDevicesAddedTrigger.class);
        GraphicsDevicesChangedTrigger graphicsDevicesChangedTriggerSchedule = (GraphicsDevicesChangedTrigger) getScheduleForType(GraphicsDevicesChangedTrigger.class);
        GraphicsDevicesRemovedTrigger graphicsDevicesRemovedTriggerSchedule = (GraphicsDevicesRemovedTrigger) getScheduleForType(GraphicsDevicesRemovedTrigger.class);

        // A read-only, transparent, word-wrapped text area serves as a multi-line label above the
        // groups; removing the highlighter keeps text selection from showing.
        JTextArea messageTextArea = new JTextArea();
        messageTextArea.setText(getLocalizedString("window.TaskConfigurationFrame.message.triggerConfiguration"));
        messageTextArea.setHighlighter(null);
        messageTextArea.setOpaque(false);
        messageTextArea.setEditable(false);
        messageTextArea.setWrapStyleWord(true);
        messageTextArea.setLineWrap(true);
        messageTextArea.setFont(applicationContext.getUIManager().getFont(UIManager.FontSize.DEFAULT));
        // Insets are given in dots and converted to pixels by the UI manager so the spacing scales
        // with the display: 10 top, 25 on each side, 15 bottom.
        messageTextArea.setBorder(BorderFactory.createEmptyBorder(
                applicationContext.getUIManager().getPixelsForDots(10),
                applicationContext.getUIManager().getPixelsForDots(25),
                applicationContext.getUIManager().getPixelsForDots(15),
                applicationContext.getUIManager().getPixelsForDots(25)));

        mainPanel.add(messageTextArea, BorderLayout.NORTH);

        // Stacks the group panels from top to bottom; it becomes the scrollable view, and its
        // 20-dot side insets keep the groups away from the scroll pane edges.
        JPanel contentPanel = new JPanel(new VerticalFlowLayout());
        contentPanel.setOpaque(false);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(
                applicationContext.getUIManager().getPixelsForDots(0),
                applicationContext.getUIManager().getPixelsForDots(20),
                applicationContext.getUIManager().getPixelsForDots(0),
                applicationContext.getUIManager().getPixelsForDots(20)));

        // One list is reused for all five groups: rows are collected, passed to createGroupPanel,
        // and then cleared. Clearing is harmless because createGroupPanel has already added each
        // row to its own container, but it must come after that call or the group would be built
        // empty.
        List<JPanel> groupPanels = new ArrayList<>();

        // Each block follows the same pattern: create a row only if the trigger event manager can
        // handle the event, and tick it when the task already has a schedule of exactly that
        // class.
        if (applicationContext.getTriggerEventManager().canHandleEvent(ApplicationStartedTrigger.class)) {
            JPanel onApplicationStartupPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onApplicationStartupPanel.setOpaque(false);
            onApplicationStartupButton = new JCheckBox(getLocalizedString("trigger.ApplicationStartedTrigger.title"));
            onApplicationStartupButton.setOpaque(false);
            onApplicationStartupButton.setSelected(applicationStartedTriggerSchedule != null);
            onApplicationStartupPanel.add(onApplicationStartupButton);
            groupPanels.add(onApplicationStartupPanel);
        }
        // System group, second row: system wake.
        if (applicationContext.getTriggerEventManager().canHandleEvent(
                SystemAwokeTrigger.class)) {
            JPanel onSystemWakePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onSystemWakePanel.setOpaque(false);
            onSystemWakeButton = new JCheckBox(getLocalizedString("trigger.SystemAwokeTrigger.title"));
            onSystemWakeButton.setOpaque(false);
            onSystemWakeButton.setSelected(systemAwokeTriggerSchedule != null);
            onSystemWakePanel.add(onSystemWakeButton);
            groupPanels.add(onSystemWakePanel);
        }

        // The group is added even when both checks above failed; the heading then shows above an
        // empty bordered box.
        contentPanel.add(createGroupPanel(getLocalizedString("panel.TriggerConfigurationPanel.group.system"),
                ImageBuilder.buildFor("/resources/images/triggerGroups/trigger_group_system.png"), groupPanels));
        // Emptied so the system rows are not repeated in the screens group.
        groupPanels.clear();

        // Screens group: screen wake, screen sleep, then the three graphics device events, in that
        // order.
        if (applicationContext.getTriggerEventManager().canHandleEvent(ScreenAwokeTrigger.class)) {
            JPanel onScreenWakePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onScreenWakePanel.setOpaque(false);
            onScreenWakeButton = new JCheckBox(getLocalizedString("trigger.ScreenAwokeTrigger.title"));
            onScreenWakeButton.setOpaque(false);
            onScreenWakeButton.setSelected(screenAwokeTriggerSchedule != null);
            onScreenWakePanel.add(onScreenWakeButton);
            groupPanels.add(onScreenWakePanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(ScreenAboutToSleepTrigger.class)) {
            JPanel onScreenSleepPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onScreenSleepPanel.setOpaque(false);
            onScreenSleepButton = new JCheckBox(getLocalizedString("trigger.ScreenAboutToSleepTrigger.title"));
            onScreenSleepButton.setOpaque(false);
            onScreenSleepButton.setSelected(screenAboutToSleepTriggerSchedule != null);
            onScreenSleepPanel.add(onScreenSleepButton);
            groupPanels.add(onScreenSleepPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(GraphicsDevicesAddedTrigger.class)) {
            JPanel onGraphicsDevicesAddedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onGraphicsDevicesAddedPanel.setOpaque(false);
            onGraphicsDevicesAddedButton = new JCheckBox(getLocalizedString("trigger.GraphicsDevicesAddedTrigger.title"));
            onGraphicsDevicesAddedButton.setOpaque(false);
            onGraphicsDevicesAddedButton.setSelected(graphicsDevicesAddedTriggerSchedule != null);
            onGraphicsDevicesAddedPanel.add(onGraphicsDevicesAddedButton);
            groupPanels.add(onGraphicsDevicesAddedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(GraphicsDevicesChangedTrigger.class)) {
            JPanel onGraphicsDevicesChangedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onGraphicsDevicesChangedPanel.setOpaque(false);
            onGraphicsDevicesChangedButton = new JCheckBox(getLocalizedString("trigger.GraphicsDevicesChangedTrigger.title"));
            onGraphicsDevicesChangedButton.setOpaque(false);
            onGraphicsDevicesChangedButton.setSelected(graphicsDevicesChangedTriggerSchedule != null);
            onGraphicsDevicesChangedPanel.add(onGraphicsDevicesChangedButton);
            groupPanels.add(onGraphicsDevicesChangedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(GraphicsDevicesRemovedTrigger.class)) {
            JPanel onGraphicsDevicesRemovedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onGraphicsDevicesRemovedPanel.setOpaque(false);
            onGraphicsDevicesRemovedButton = new JCheckBox(getLocalizedString("trigger.GraphicsDevicesRemovedTrigger.title"));
            onGraphicsDevicesRemovedButton.setOpaque(false);
            onGraphicsDevicesRemovedButton.setSelected(graphicsDevicesRemovedTriggerSchedule != null);
            onGraphicsDevicesRemovedPanel.add(onGraphicsDevicesRemovedButton);
            groupPanels.add(onGraphicsDevicesRemovedPanel);
        }

        // Adds the screens group below the system group, then empties the list for the volumes and
        // drives group.
        contentPanel.add(createGroupPanel(getLocalizedString("panel.TriggerConfigurationPanel.group.screens"),
                ImageBuilder.buildFor("/resources/images/triggerGroups/trigger_group_screens.png"), groupPanels));
        groupPanels.clear();

        // Volumes and drives group: mounted, then unmounted.
        if (applicationContext.getTriggerEventManager().canHandleEvent(VolumesMountedTrigger.class)) {
            JPanel onVolumesMountedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onVolumesMountedPanel.setOpaque(false);
            onVolumeMountedButton = new JCheckBox(getLocalizedString("trigger.VolumesMountedTrigger.title"));
            onVolumeMountedButton.setOpaque(false);
            onVolumeMountedButton.setSelected(volumesMountedTriggerSchedule != null);
            onVolumesMountedPanel.add(onVolumeMountedButton);
            groupPanels.add(onVolumesMountedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(VolumesUnmountedTrigger.class)) {
            JPanel onVolumesUnmountedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onVolumesUnmountedPanel.setOpaque(false);
            onVolumeUnmountedButton = new JCheckBox(getLocalizedString("trigger.VolumesUnmountedTrigger.title"));
            onVolumeUnmountedButton.setOpaque(false);
            onVolumeUnmountedButton.setSelected(volumesUnmountedTriggerSchedule != null);
            onVolumesUnmountedPanel.add(onVolumeUnmountedButton);
            groupPanels.add(onVolumesUnmountedPanel);
        }

        contentPanel.add(createGroupPanel(getLocalizedString("panel.TriggerConfigurationPanel.group.volumesAndDrives"),
                ImageBuilder.buildFor("/resources/images/triggerGroups/trigger_group_volumes_and_drives.png"), groupPanels));
        groupPanels.clear();

        // Tasks group: triggered by another task, then execution started, canceled and stopped.
        if (applicationContext.getTriggerEventManager().canHandleEvent(TaskTrigger.class)) {
            JPanel onTriggeredByOtherTaskPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTriggeredByOtherTaskPanel.setOpaque(false);
            onTriggeredByOtherTaskButton = new JCheckBox(getLocalizedString("trigger.TaskTrigger.title"));
            onTriggeredByOtherTaskButton.setOpaque(false);
            onTriggeredByOtherTaskButton.setSelected(taskTriggerSchedule != null);
            onTriggeredByOtherTaskPanel.add(onTriggeredByOtherTaskButton);
            groupPanels.add(onTriggeredByOtherTaskPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(TaskExecutionStartedTrigger.class)) {
            JPanel onTaskExecutionStartedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTaskExecutionStartedPanel.setOpaque(false);
            onTaskExecutionStartedButton = new JCheckBox(getLocalizedString("trigger.TaskExecutionStartedTrigger.title"));
            onTaskExecutionStartedButton.setOpaque(false);
            onTaskExecutionStartedButton.setSelected(taskExecutionStartedTriggerSchedule != null);
            onTaskExecutionStartedPanel.add(onTaskExecutionStartedButton);
            groupPanels.add(onTaskExecutionStartedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(TaskExecutionCanceledTrigger.class)) {
            JPanel onTaskExecutionCanceledPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTaskExecutionCanceledPanel.setOpaque(false);
            onTaskExecutionCanceledButton = new JCheckBox(getLocalizedString("trigger.TaskExecutionCanceledTrigger.title"));
            onTaskExecutionCanceledButton.setOpaque(false);
            onTaskExecutionCanceledButton.setSelected(taskExecutionCanceledTriggerSchedule != null);
            onTaskExecutionCanceledPanel.add(onTaskExecutionCanceledButton);
            groupPanels.add(onTaskExecutionCanceledPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(TaskExecutionStoppedTrigger.class)) {
            JPanel onTaskExecutionStoppedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTaskExecutionStoppedPanel.setOpaque(false);
            onTaskExecutionStoppedButton = new JCheckBox(getLocalizedString("trigger.TaskExecutionStoppedTrigger.title"));
            onTaskExecutionStoppedButton.setOpaque(false);
            onTaskExecutionStoppedButton.setSelected(taskExecutionStoppedTriggerSchedule != null);
            onTaskExecutionStoppedPanel.add(onTaskExecutionStoppedButton);
            groupPanels.add(onTaskExecutionStoppedPanel);
        }

        contentPanel.add(createGroupPanel(getLocalizedString("panel.TriggerConfigurationPanel.group.tasks"),
                ImageBuilder.buildFor("/resources/images/triggerGroups/trigger_group_tasks.png"), groupPanels));
        groupPanels.clear();

        // Sessions group: user session deactivated and activated, then system locked and unlocked.
        if (applicationContext.getTriggerEventManager().canHandleEvent(UserSessionDeactivatedTrigger.class)) {
            JPanel onUserSessionDeactivatedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onUserSessionDeactivatedPanel.setOpaque(false);
            onUserSessionDeactivatedButton = new JCheckBox(getLocalizedString("trigger.UserSessionDeactivatedTrigger.title"));
            onUserSessionDeactivatedButton.setOpaque(false);
            onUserSessionDeactivatedButton.setSelected(userSessionDeactivatedTriggerSchedule != null);
            onUserSessionDeactivatedPanel.add(onUserSessionDeactivatedButton);
            groupPanels.add(onUserSessionDeactivatedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(UserSessionActivatedTrigger.class)) {
            JPanel onUserSessionActivatedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onUserSessionActivatedPanel.setOpaque(false);
            onUserSessionActivatedButton = new JCheckBox(getLocalizedString("trigger.UserSessionActivatedTrigger.title"));
            onUserSessionActivatedButton.setOpaque(false);
            onUserSessionActivatedButton.setSelected(userSessionActivatedTriggerSchedule != null);
            onUserSessionActivatedPanel.add(onUserSessionActivatedButton);
            groupPanels.add(onUserSessionActivatedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(SystemLockedTrigger.class)) {
            JPanel onSystemLockedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onSystemLockedPanel.setOpaque(false);
            onSystemLockedButton = new JCheckBox(getLocalizedString("trigger.SystemLockedTrigger.title"));
            onSystemLockedButton.setOpaque(false);
            onSystemLockedButton.setSelected(systemLockedTriggerSchedule != null);
            onSystemLockedPanel.add(onSystemLockedButton);
            groupPanels.add(onSystemLockedPanel);
        }
        if (applicationContext.getTriggerEventManager().canHandleEvent(SystemUnlockedTrigger.class)) {
            JPanel onSystemUnlockedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onSystemUnlockedPanel.setOpaque(false);
            onSystemUnlockedButton = new JCheckBox(getLocalizedString("trigger.SystemUnlockedTrigger.title"));
            onSystemUnlockedButton.setOpaque(false);
            onSystemUnlockedButton.setSelected(systemUnlockedTriggerSchedule != null);
            onSystemUnlockedPanel.add(onSystemUnlockedButton);
            groupPanels.add(onSystemUnlockedPanel);
        }

        // The last group needs no clear, since the list is not used again.
        contentPanel.add(createGroupPanel(getLocalizedString("panel.TriggerConfigurationPanel.group.sessions"),
                ImageBuilder.buildFor("/resources/images/triggerGroups/trigger_group_sessions.png"), groupPanels));

        // The scroll pane and its viewport are transparent and start without a border; the change
        // listener below adds lines only once scrolling is possible.
        JScrollPane contentScrollPane = new JScrollPane();
        contentScrollPane.setOpaque(false);
        contentScrollPane.getViewport().setOpaque(false);
        contentScrollPane.setBorder(null);
        // Adding to the viewport makes contentPanel the scrolled view.
        contentScrollPane.getViewport().add(contentPanel);
        // Draw separator lines only on the edges beyond which content is scrolled out of view
        contentScrollPane.getViewport().addChangeListener(event -> {
            // The viewport notifies this listener when its view position or size changes, so the
            // border is recalculated on each scroll and resize.
            if (contentScrollPane.getVerticalScrollBar().isVisible()) {
                // At the top, within a 2-pixel tolerance, only a bottom line is drawn because more
                // content lies below. The top check runs first, so it wins when both edges are
                // within tolerance. Example: maximum 500 and extent 300 give a last position of
                // 200; value 1 draws only the bottom line.
                if (contentScrollPane.getVerticalScrollBar().getValue() <= 2) {
                    contentScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
                } else if (contentScrollPane.getVerticalScrollBar().getValue() >= (contentScrollPane.getVerticalScrollBar().getMaximum() -
                        contentScrollPane.getVerticalScrollBar().getModel().getExtent()) - 2) {
                    // At the bottom, where the value is at least maximum minus extent minus 2,
                    // only a top line is drawn. With maximum 500 and extent 300, any value from
                    // 198 upward lands here.
                    contentScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
                } else {
                    // Between the edges content is hidden both above and below, so both lines are
                    // drawn; with the numbers above, value 100 lands here.
                    contentScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
                }
            } else if (contentScrollPane.getBorder() != null) {
                // When the content fits and the scroll bar is hidden, the border is removed. The
                // null check avoids setting the border again on every later change.
                contentScrollPane.setBorder(null);
            }
        });

        // The scroll pane fills the space left under the message text.
        mainPanel.add(contentScrollPane, BorderLayout.CENTER);
    }

    /**
     * Builds one group: an icon heading in the north and a white box in the center holding the
     * rows. The 20-dot bottom inset spaces consecutive groups apart. The list itself is not kept,
     * which is why the caller can clear it afterwards.
     */
    private JPanel createGroupPanel(String title, Icon icon, List<JPanel> panelList) {
        JPanel groupPanel = new JPanel(new BorderLayout());
        groupPanel.setOpaque(false);
        groupPanel.setBorder(BorderFactory.createEmptyBorder(
                applicationContext.getUIManager().getPixelsForDots(0),
                applicationContext.getUIManager().getPixelsForDots(0),
                applicationContext.getUIManager().getPixelsForDots(20),
                applicationContext.getUIManager().getPixelsForDots(0)));

        // The heading takes its text from the localized group title and its image from the icon
        // the caller loaded through ImageBuilder.
        JLabel titleLabel = new JLabel(title);
        titleLabel.setIcon(icon);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(
                applicationContext.getUIManager().getPixelsForDots(5),
                applicationContext.getUIManager().getPixelsForDots(5),
                applicationContext.getUIManager().getPixelsForDots(10),
                applicationContext.getUIManager().getPixelsForDots(5)));

        groupPanel.add(titleLabel, BorderLayout.NORTH);

        // The opaque white background with a light gray line border sets the rows apart from the
        // transparent surroundings.
        JPanel contentPanel = new JPanel(new VerticalFlowLayout());
        contentPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setOpaque(true);

        groupPanel.add(contentPanel, BorderLayout.CENTER);

        // Rows are added in list order, so they appear in the order the capability checks in
        // addTriggerOptions ran.
        for (JPanel subpanel : panelList) {
            contentPanel.add(subpanel);
        }

        return groupPanel;
    }

}
