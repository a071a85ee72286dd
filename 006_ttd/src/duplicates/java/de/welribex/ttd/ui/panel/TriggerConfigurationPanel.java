/*
 * Builds a Swing panel of checkboxes for choosing which events should start a task, with each box
 * pre-ticked when the task already holds a schedule of exactly that trigger class. The constructor
 * runs initUI, which creates the root panel and then calls addTriggerOptions to fill it: a
 * localized description at the top and a vertical stack of checkbox rows below. A row is only
 * built when the application's trigger event manager reports it can handle that trigger class, so
 * unsupported triggers leave their checkbox field null. The is...Selected getters read the live
 * checkbox states on demand and report false for any checkbox that was never created.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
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

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The panel keeps no copy of the selections and registers no listeners, so callers must read the
 * getters at the moment they need the state.
 */
public class TriggerConfigurationPanel {

    /**
     * Each checkbox field stays null unless canHandleEvent returned true for its trigger class
     * during construction, which is why every getter checks for null first.
     */
    private JCheckBox onTriggeredByOtherTaskButton;
    private JCheckBox onApplicationStartupButton;
    private JCheckBox onTaskExecutionStartedButton;
    private JCheckBox onTaskExecutionStoppedButton;
    private JCheckBox onSystemWakeButton;
    private JCheckBox onUserSessionDeactivatedButton;
    private JCheckBox onUserSessionActivatedButton;
    private JCheckBox onScreenSleepButton;
    private JCheckBox onScreenWakeButton;
    private JCheckBox onSystemLockedButton;
    private JCheckBox onSystemUnlockedButton;

    /**
     * Root container with BorderLayout; it must exist before addTriggerOptions runs because that
     * method adds both the description and the checkbox stack to it.
     */
    private JPanel mainPanel;

    private TaskTillDawnApplicationContext applicationContext;

    /**
     * Read only while the checkboxes are built, to see which trigger schedules already exist;
     * ticking or unticking a box does not change the task's schedules here.
     */
    private Task task;

    /**
     * Both arguments are used at once by initUI, so a null applicationContext or task raises a
     * NullPointerException during construction rather than later.
     */
    public TriggerConfigurationPanel(TaskTillDawnApplicationContext applicationContext, Task task) {
        this.applicationContext = applicationContext;

        this.task = task;

        initUI();
    }

    /**
     * Any combination of ticked boxes, including none at all, is accepted, so this check never
     * fails.
     */
    public boolean validate() {
        return true;
    }

    /**
     * Returns false both when the box is unticked and when the application-start trigger is
     * unsupported and the box was never built; callers cannot tell these cases apart.
     */
    public boolean isOnApplicationStartupSelected() {
        return this.onApplicationStartupButton != null
                && this.onApplicationStartupButton.isSelected();
    }

    /**
     * Backed by the checkbox built for the TaskTrigger class.
     */
    public boolean isOnTriggeredByOtherTaskSelected() {
        return this.onTriggeredByOtherTaskButton != null && this.onTriggeredByOtherTaskButton.isSelected();
    }

    public boolean isOnTaskExecutionStartedSelected() {
        return this.onTaskExecutionStartedButton != null && this.onTaskExecutionStartedButton.isSelected();
    }

    public boolean isOnTaskExecutionStoppedSelected() {
        return this.onTaskExecutionStoppedButton != null && this.onTaskExecutionStoppedButton.isSelected();
    }

    /**
     * Backed by the checkbox built for the SystemAwokeTrigger class.
     */
    public boolean isOnSystemWakeSelected() {
        return this.onSystemWakeButton != null && this.onSystemWakeButton.isSelected();
    }

    public boolean isOnUserSessionDeactivatedSelected() {
        return this.onUserSessionDeactivatedButton != null && this.onUserSessionDeactivatedButton.isSelected();
    }

    public boolean isOnUserSessionActivatedSelected() {
        return this.onUserSessionActivatedButton != null && this.onUserSessionActivatedButton.isSelected();
    }

    /**
     * Backed by the checkbox built for the ScreenAboutToSleepTrigger class.
     */
    public boolean isOnScreenSleepSelected() {
        return this.onScreenSleepButton != null && this.onScreenSleepButton.isSelected();
    }

    public boolean isOnScreenWakeSelected() {
        return this.onScreenWakeButton != null && this.onScreenWakeButton.isSelected();
    }

    public boolean isOnSystemLockedSelected() {
        return this.onSystemLockedButton != null && this.onSystemLockedButton.isSelected();
    }

    public boolean isOnSystemUnlockedSelected() {
        return this.onSystemUnlockedButton != null && this.onSystemUnlockedButton.isSelected();
    }

    /**
     * Returns the root panel, which the constructor has already filled, so the result is never
     * null once construction has finished.
     */
    public Component getComponent() {
        return this.mainPanel;
    }

    private void initUI() {
        mainPanel = new JPanel(new BorderLayout());
        // Non-opaque so the parent's background shows through; every nested panel, checkbox and
        // the description below is set the same way.
        mainPanel.setOpaque(false);

        addTriggerOptions();
    }

    /**
     * Delegates to the application's localization provider; the checkbox keys follow the pattern
     * "trigger.<trigger class simple name>.title".
     */
    private String getLocalizedString(String stringName) {
        return applicationContext.getLocalizationProvider().getLocalizedString(stringName);
    }

    /**
     * Scans the task's schedules in iteration order and returns the first whose runtime class is
     * exactly scheduleType; the identity comparison means a subclass of scheduleType does not
     * match. With schedules [SystemLockedTrigger, ScreenAwokeTrigger], asking for
     * ScreenAwokeTrigger returns the second entry, while asking for SystemUnlockedTrigger, or
     * searching an empty list, returns null.
     */
    private AbstractSchedule getScheduleForType(Class<? extends AbstractSchedule> scheduleType) {
        for(AbstractSchedule schedule : task.getSchedules()) {
            if(schedule.getClass() == scheduleType) {
                return schedule;
            }
        }

        return null;
    }

    private void addTriggerOptions() {
        // All eleven lookups run up front, even for triggers whose rows are skipped later. Each
        // cast cannot fail because getScheduleForType only returns an object whose class equals
        // the requested one. Only whether each result is null is used below.
        ApplicationStartedTrigger applicationStartedSchedule = (ApplicationStartedTrigger) getScheduleForType(ApplicationStartedTrigger.class);
        TaskTrigger taskTriggerSchedule = (TaskTrigger) getScheduleForType(TaskTrigger.class);
        TaskExecutionStartedTrigger taskExecutionStartedSchedule = (TaskExecutionStartedTrigger) getScheduleForType(TaskExecutionStartedTrigger.class);
        TaskExecutionStoppedTrigger taskExecutionStoppedSchedule = (TaskExecutionStoppedTrigger) getScheduleForType(TaskExecutionStoppedTrigger.class);
        SystemAwokeTrigger systemAwokeSchedule = (SystemAwokeTrigger) getScheduleForType(SystemAwokeTrigger.class);
        UserSessionDeactivatedTrigger userSessionDeactivatedSchedule = (UserSessionDeactivatedTrigger) getScheduleForType(UserSessionDeactivatedTrigger.class);
        UserSessionActivatedTrigger userSessionActivatedSchedule = (UserSessionActivatedTrigger) getScheduleForType(UserSessionActivatedTrigger.class);
        ScreenAboutToSleepTrigger screenAboutToSleepSchedule = (ScreenAboutToSleepTrigger) getScheduleForType(ScreenAboutToSleepTrigger.class);
        ScreenAwokeTrigger screenAwokeSchedule = (ScreenAwokeTrigger) getScheduleForType(ScreenAwokeTrigger.class);
        SystemLockedTrigger systemLockedSchedule = (SystemLockedTrigger) getScheduleForType(SystemLockedTrigger.class);
        SystemUnlockedTrigger systemUnlockedSchedule = (SystemUnlockedTrigger) getScheduleForType(SystemUnlockedTrigger.class);

        JTextArea triggerConfigurationDescription = new JTextArea();
        triggerConfigurationDescription.setText(getLocalizedString("window.TaskConfigurationFrame.message.triggerConfiguration"));
        // Removing the highlighter keeps selected text from being visually marked, so the
        // read-only area looks like a label rather than an input field.
        triggerConfigurationDescription.setHighlighter(null);
        triggerConfigurationDescription.setOpaque(false);
        triggerConfigurationDescription.setEditable(false);
        // Word wrapping together with line wrapping breaks the message at word boundaries, so it
        // fits the panel width instead of growing horizontally.
        triggerConfigurationDescription.setWrapStyleWord(true);
        triggerConfigurationDescription.setLineWrap(true);
        triggerConfigurationDescription.setFont(applicationContext.getUIManager().getFont(UIManager.FontSize.DEFAULT));
        // Padding of 10 dots above and below and 5 dots left and right, each converted to pixels
        // by the UI manager so the spacing follows its dot-to-pixel scaling.
        triggerConfigurationDescription.setBorder(BorderFactory.createEmptyBorder(
                applicationContext.getUIManager().getPixelsForDots(10),
                applicationContext.getUIManager().getPixelsForDots(5),
                applicationContext.getUIManager().getPixelsForDots(10),
                applicationContext.getUIManager().getPixelsForDots(5)));
        mainPanel.add(triggerConfigurationDescription, BorderLayout.NORTH);

        // Stacks one row per supported trigger vertically; each row gets its own leading-aligned
        // FlowLayout panel so the checkbox keeps its preferred size and lines up on the leading
        // edge.
        JPanel triggerConfigurationPanel = new JPanel(new VerticalFlowLayout());
        triggerConfigurationPanel.setOpaque(false);

        // Rows appear only for triggers the event manager can handle; for the rest the checkbox
        // field stays null and the matching getter returns false.
        if(applicationContext.getTriggerEventManager().canHandleEvent(ApplicationStartedTrigger.class)) {
            JPanel applicationStartupButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            applicationStartupButtonPanel.setOpaque(false);

            // application start trigger
            onApplicationStartupButton = new JCheckBox(getLocalizedString("trigger.ApplicationStartedTrigger.title"));
            onApplicationStartupButton.setOpaque(false);
            // A box starts ticked when a schedule of exactly this trigger class was found; a null
            // lookup leaves it unticked.
            onApplicationStartupButton.setSelected(applicationStartedSchedule != null);
            applicationStartupButtonPanel.add(onApplicationStartupButton);
            triggerConfigurationPanel.add(applicationStartupButtonPanel);
        }

        if(applicationContext.getTriggerEventManager().canHandleEvent(TaskTrigger.class)) {
            JPanel onTaskTriggerButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTaskTriggerButtonPanel.setOpaque(false);

            // task trigger
            onTriggeredByOtherTaskButton = new JCheckBox(getLocalizedString("trigger.TaskTrigger.title"));
            onTriggeredByOtherTaskButton.setOpaque(false);
            // Ticked when the task already has a TaskTrigger schedule.
            onTriggeredByOtherTaskButton.setSelected(taskTriggerSchedule != null);
            onTaskTriggerButtonPanel.add(onTriggeredByOtherTaskButton);
            triggerConfigurationPanel.add(onTaskTriggerButtonPanel);
        }

        if(applicationContext.getTriggerEventManager().canHandleEvent(TaskExecutionStartedTrigger.class)) {
            JPanel onTaskExecutionStartedButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTaskExecutionStartedButtonPanel.setOpaque(false);

            // task execution started trigger
            onTaskExecutionStartedButton = new JCheckBox(getLocalizedString("trigger.TaskExecutionStartedTrigger.title"));
            onTaskExecutionStartedButton.setOpaque(false);
            onTaskExecutionStartedButton.setSelected(taskExecutionStartedSchedule != null);
            onTaskExecutionStartedButtonPanel.add(onTaskExecutionStartedButton);
            triggerConfigurationPanel.add(onTaskExecutionStartedButtonPanel);
        }

        // Same construction as the rows above, here for the task-execution-stopped trigger.
        if(applicationContext.getTriggerEventManager().canHandleEvent(TaskExecutionStoppedTrigger.class)) {
            JPanel onTaskExecutionStoppedButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onTaskExecutionStoppedButtonPanel.setOpaque(false);

            // task execution stopped trigger
            onTaskExecutionStoppedButton = new JCheckBox(getLocalizedString("trigger.TaskExecutionStoppedTrigger.title"));
            onTaskExecutionStoppedButton.setOpaque(false);
            onTaskExecutionStoppedButton.setSelected(taskExecutionStoppedSchedule != null);
            onTaskExecutionStoppedButtonPanel.add(onTaskExecutionStoppedButton);
            triggerConfigurationPanel.add(onTaskExecutionStoppedButtonPanel);
        }

        // The system wake row is tied to the SystemAwokeTrigger class and its existing schedule,
        // if any.
        if(applicationContext.getTriggerEventManager().canHandleEvent(SystemAwokeTrigger.class)) {
            JPanel onSystemWakeButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onSystemWakeButtonPanel.setOpaque(false);

            // system wake trigger
            onSystemWakeButton = new JCheckBox(getLocalizedString("trigger.SystemAwokeTrigger.title"));
            onSystemWakeButton.setOpaque(false);
            onSystemWakeButton.setSelected(systemAwokeSchedule != null);
            onSystemWakeButtonPanel.add(onSystemWakeButton);
            triggerConfigurationPanel.add(onSystemWakeButtonPanel);
        }

        if(applicationContext.getTriggerEventManager().canHandleEvent(UserSessionDeactivatedTrigger.class)) {
            JPanel onUserSessionDeactivatedButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onUserSessionDeactivatedButtonPanel.setOpaque(false);

            // user session deactivated trigger
            onUserSessionDeactivatedButton = new JCheckBox(getLocalizedString("trigger.UserSessionDeactivatedTrigger.title"));
            onUserSessionDeactivatedButton.setOpaque(false);
            onUserSessionDeactivatedButton.setSelected(userSessionDeactivatedSchedule != null);
            onUserSessionDeactivatedButtonPanel.add(onUserSessionDeactivatedButton);
            triggerConfigurationPanel.add(onUserSessionDeactivatedButtonPanel);
        }

        // Rows are added in the order of these blocks, so this order sets the order on screen;
        // moving a block moves its checkbox.
        if(applicationContext.getTriggerEventManager().canHandleEvent(UserSessionActivatedTrigger.class)) {
            JPanel onUserSessionActivatedButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onUserSessionActivatedButtonPanel.setOpaque(false);

            // user session activated trigger
            onUserSessionActivatedButton = new JCheckBox(getLocalizedString("trigger.UserSessionActivatedTrigger.title"));
            onUserSessionActivatedButton.setOpaque(false);
            onUserSessionActivatedButton.setSelected(userSessionActivatedSchedule != null);
            onUserSessionActivatedButtonPanel.add(onUserSessionActivatedButton);
            triggerConfigurationPanel.add(onUserSessionActivatedButtonPanel);
        }

        // The screen sleep row is tied to the ScreenAboutToSleepTrigger class.
        if(applicationContext.getTriggerEventManager().canHandleEvent(ScreenAboutToSleepTrigger.class)) {
            JPanel onScreenSleepButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onScreenSleepButtonPanel.setOpaque(false);

            // screen sleep trigger
            onScreenSleepButton = new JCheckBox(getLocalizedString("trigger.ScreenAboutToSleepTrigger.title"));
            onScreenSleepButton.setOpaque(false);
            onScreenSleepButton.setSelected(screenAboutToSleepSchedule != null);
            onScreenSleepButtonPanel.add(onScreenSleepButton);
            triggerConfigurationPanel.add(onScreenSleepButtonPanel);
        }

        if(applicationContext.getTriggerEventManager().canHandleEvent(ScreenAwokeTrigger.class)) {
            JPanel onScreenWakeButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onScreenWakeButtonPanel.setOpaque(false);

            // screen wake trigger
            onScreenWakeButton = new JCheckBox(getLocalizedString("trigger.ScreenAwokeTrigger.title"));
            onScreenWakeButton.setOpaque(false);
            onScreenWakeButton.setSelected(screenAwokeSchedule != null);
            onScreenWakeButtonPanel.add(onScreenWakeButton);
            triggerConfigurationPanel.add(onScreenWakeButtonPanel);
        }

        // The system locked row follows the same rule: built only when supported, pre-ticked when
        // a SystemLockedTrigger schedule exists.
        if(applicationContext.getTriggerEventManager().canHandleEvent(SystemLockedTrigger.class)) {
            JPanel onSystemLockedButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onSystemLockedButtonPanel.setOpaque(false);

            // system locked trigger
            onSystemLockedButton = new JCheckBox(getLocalizedString("trigger.SystemLockedTrigger.title"));
            onSystemLockedButton.setOpaque(false);
            onSystemLockedButton.setSelected(systemLockedSchedule != null);
            onSystemLockedButtonPanel.add(onSystemLockedButton);
            triggerConfigurationPanel.add(onSystemLockedButtonPanel);
        }

        // Last row; its checkbox feeds isOnSystemUnlockedSelected.
        if(applicationContext.getTriggerEventManager().canHandleEvent(SystemUnlockedTrigger.class)) {
            JPanel onSystemUnlockedButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            onSystemUnlockedButtonPanel.setOpaque(false);

            // system unlocked trigger
            onSystemUnlockedButton = new JCheckBox(getLocalizedString("trigger.SystemUnlockedTrigger.title"));
            onSystemUnlockedButton.setOpaque(false);
            onSystemUnlockedButton.setSelected(systemUnlockedSchedule != null);
            onSystemUnlockedButtonPanel.add(onSystemUnlockedButton);
            triggerConfigurationPanel.add(onSystemUnlockedButtonPanel);
        }

        // Placed in the center region so the checkbox stack takes the space left below the
        // description, even when no trigger is supported and the stack is empty.
        mainPanel.add(triggerConfigurationPanel, BorderLayout.CENTER);
    }

}
