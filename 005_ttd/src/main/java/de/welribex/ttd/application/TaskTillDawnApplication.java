/*
 * Starts, runs and shuts down a desktop task scheduler as a lazily created singleton. run either
 * goes straight to continueStartup or first shows a modal setup dialog, and continueStartup then
 * loads plugins, task groups, the task logger and the scheduler before handing the rest of startup
 * to the event dispatch thread. startupLatch is the shared state that tells handleQuit and
 * processShutdown whether startup has finished; the portable flag decides where storage lives and
 * which preferences store is used. The same instance also exports and imports task archives,
 * queues files to open for a background handler thread, and uses a shutdown timestamp file so the
 * next start can spot an interrupted shutdown.
 */
package de.welribex.ttd.application;

import static de.welribex.system.Platform.MACOS;
import static de.welribex.ttd.ui.dialog.SetupDialog.Step.ACCEPT_LICENCE;
import static de.welribex.ttd.ui.dialog.SetupDialog.Step.ENABLE_AUTOSTART;
import static de.welribex.ttd.ui.dialog.SetupDialog.Step.ENABLE_UPDATECHECK;
import static de.welribex.ttd.ui.dialog.SetupDialog.Step.IMPORT_TASKS;

import ca.weblite.objc.Proxy;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.dialog.JExtendedOpenDialog;
import de.welribex.base.ui.dialog.JExtendedSaveDialog;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.util.ApplicationUtilities;
import de.welribex.base.util.ui.frame.AboutBoxFrame;
import de.welribex.base.util.ui.frame.AbstractPreferencesFrame;
import de.welribex.system.Platform;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.group.listener.TaskGroupEventListener;
import de.welribex.ttd.impex.TaskArchive;
import de.welribex.ttd.impex.TaskArchiver;
import de.welribex.ttd.impex.exception.UnsupportedArchiveVersionException;
import de.welribex.ttd.logging.DefaultTaskLogger;
import de.welribex.ttd.logging.TaskLogger;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.JarActionPackPluginManager;
import de.welribex.ttd.manager.TriggerEventManager;
import de.welribex.ttd.notification.NotificationManager;
import de.welribex.ttd.notification.listener.AbstractNotificationListener;
import de.welribex.ttd.notification.listener.BeepNotificationListener;
import de.welribex.ttd.notification.listener.NotificationCenterNotificationListener;
import de.welribex.ttd.notification.listener.SystemLoggerNotificationListener;
import de.welribex.ttd.notification.listener.SystemTrayNotificationListener;
import de.welribex.ttd.notification.listener.SystemTrayTooltipNotificationListener;
import de.welribex.ttd.notification.listener.TextToSpeechNotificationListener;
import de.welribex.ttd.notification.listener.WindowsActionCenterNotificationListener;
import de.welribex.ttd.plugin.bridge.executor.PluginActionContextFactoryImpl;
import de.welribex.ttd.plugin.bridge.executor.PluginActionExecutor;
import de.welribex.ttd.preferences.PortablePreferences;
import de.welribex.ttd.repository.CachedTaskRepository;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.DefaultTaskScheduler;
import de.welribex.ttd.scheduler.TaskScheduler;
import de.welribex.ttd.scheduler.listener.TaskEventAdapter;
import de.welribex.ttd.scheduler.listener.TaskSchedulerEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.Task.TaskBuilder;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata.TaskMetadataBuilder;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultReason;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultType;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ScheduleMetadataBuilder;
import de.welribex.ttd.scheduler.task.trigger.Trigger;
import de.welribex.ttd.storage.JSONTaskStorageProvider;
import de.welribex.ttd.tray.TrayManager;
import de.welribex.ttd.ui.dialog.SetupDialog;
import de.welribex.ttd.ui.dialog.SetupDialog.Step;
import de.welribex.ttd.ui.frame.GroupListFrame;
import de.welribex.ttd.ui.frame.PreferencesFrame;
import de.welribex.ttd.ui.frame.TaskConfigurationFrame;
import de.welribex.ttd.ui.frame.TaskListFrame;
import de.welribex.ttd.util.ProcessInfoUtils;
import de.welribex.util.SystemUtil;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The main application class. This class is responsible for the initialization and startup of the application and
 * some general application tasks.
 */
public class TaskTillDawnApplication extends AbstractApplication<TaskTillDawnApplicationContext> {

    private final Logger logger = Logger.getLogger(TaskTillDawnApplication.class.getName());

    /**
     * Stays null until continueStartup creates it, so getTaskLogger returns null before then.
     */
    private DefaultTaskLogger taskLogger;
    private static final double APPLICATION_VERSION = 2.21;
    private static final VersionType VERSION_TYPE = VersionType.FINAL;
    private static final String APPLICATION_NAME = "Task Till Dawn";

    /**
     * Counted down twice: once when continueStartup begins and once on the event thread after the
     * scheduler and file handler threads have started. handleQuit and processShutdown touch the
     * scheduler, listeners and windows only when the count is zero, so a quit during the setup
     * dialog or during early startup skips that work.
     */
    private final CountDownLatch startupLatch = new CountDownLatch(2);
    private NotificationManager notificationManager;
    private TaskScheduler scheduler;
    private Thread schedulerThread;
    private TaskRepository taskRepository;
    private ActionPackPluginManager actionPackPluginManager;
    private TaskGroupManager taskGroupManager;
    private TriggerEventManager triggerEventManager;
    private TrayManager trayManager;
    private TaskTillDawnApplicationContext applicationContext;

    /**
     * Temporary copy of the bundled default action pack, set by loadPlugIns; processShutdown
     * unloads and deletes it. It is read and written only through the synchronized getter and
     * setter.
     */
    private File defaultActionPackFile = null;
    /**
     * Null until the first setPortable or isPortable call. After that it never changes, so the
     * storage directory and the preferences source stay fixed for the whole run.
     */
    private Boolean portable = null;
    /**
     * Created lazily by getPreferences in portable mode and reused by every later call.
     */
    private Preferences portablePreferences = null;
    /**
     * Created together with the object, so files passed to handleOpenFile before startup has
     * finished are kept here until the file handler thread starts taking them.
     */
    private BlockingQueue<File> filesToOpen = new LinkedBlockingQueue<>();
    private Thread fileHandlerThread;

    /**
     * Handle returned by ProcessInfoUtils.beginActivityWithOptions. It is non-null exactly while
     * that activity is held, which makes repeated calls to disableAppNap or enableAppNap do
     * nothing.
     */
    private Proxy activity;

    /**
     * Loading SingletonHolder on the first call builds the instance, so construction is deferred
     * until it is first needed and happens once.
     */
    public static TaskTillDawnApplication getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TaskTillDawnApplication() {
    }

    /**
     * Creates the notification and group managers that continueStartup later fills; the group
     * manager has to exist before the configured groups are added to it.
     */
    @Override
    public void init() {
        super.init();
        this.notificationManager = new NotificationManager();
        this.taskGroupManager = new TaskGroupManager();
    }

    public void run(String[] args) {
        this.logger.info("Application " + getApplicationName() + " " + getApplicationVersion() + " started!");

        // The context is built before anything else because SetupDialog, TrayManager, the plugin
        // context factory and the UI frames all receive it.
        this.applicationContext = new TaskTillDawnApplicationContext(this);

        // Runs before the plugin manager exists, so leftover .tmp files and "obsolete" entries in
        // the action pack directory are gone before loadPlugIns scans that directory.
        this.removeOutdatedTempFiles();

        // The repository is created before the setup dialog, because the dialog's steps and
        // continueStartup both rely on the application context, whose getters read this field.
        this.taskRepository =
                new CachedTaskRepository(new JSONTaskStorageProvider(getStorageDirectory() + File.separator + "Tasks"));

        // The licence counts as accepted only when a non-zero acceptance date is stored and the
        // accepted licence version equals 1; for example, a stored date with version 0 still
        // brings back the licence step.
        final boolean licenceAccepted = this.getPreferences().getLong("licenceAcceptedDate", 0) != 0
                && this.getPreferences().getInt("acceptedLicenceVersion", 0) == 1;
        // Any stored value other than 2, including the default 0 when nothing is stored, reruns
        // the setup assistant.
        final boolean setupAssistantPending =
                this.getPreferences().getInt("setupAssistantLastRun", 0) != 2;

        // need to show setup dialog?
        if (licenceAccepted && !setupAssistantPending) {
            // On this path continueStartup runs on the caller's thread; otherwise it runs on the
            // event dispatch thread after the dialog closes.
            this.continueStartup(args);
        } else {
            // show setup assistant dialog
            EventQueue.invokeLater(() -> {
                // Step order: the licence step appears only when acceptance is missing, autostart
                // and import only outside portable mode, and the update check always comes last.
                // For example, a portable run with the licence already accepted but the assistant
                // pending shows only ENABLE_UPDATECHECK.
                final List<Step> steps = new ArrayList<>();
                if (!licenceAccepted) {
                    steps.add(ACCEPT_LICENCE);
                }
                if (!isPortable()) {
                    steps.add(ENABLE_AUTOSTART);
                    steps.add(IMPORT_TASKS);
                }
                steps.add(ENABLE_UPDATECHECK);

                final SetupDialog setupDialog = new SetupDialog(this.applicationContext, null,
                        Dialog.ModalityType.APPLICATION_MODAL, steps);
                setupDialog.setLocationRelativeTo(null);
                // The dialog is APPLICATION_MODAL, so setVisible blocks until it is closed and the
                // acceptance check below sees the user's final choice.
                setupDialog.setVisible(true);

                if (setupDialog.isLicenceAccepted()) {
                    this.continueStartup(args);
                } else {
                    // Declining the licence exits with status 0 before any plugin, scheduler or
                    // thread has been created.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Step order matters here: plugins are loaded before the scheduler's executor is built; the
     * logger exists before checkIncompleteShutdown logs through it and before it is registered as
     * a listener; and all listeners are attached before the scheduler thread starts in the block
     * posted to the event thread.
     */
    private void continueStartup(String[] args) {
        // First of the two countdowns; the second comes only after the scheduler thread is
        // running.
        this.startupLatch.countDown();

        this.actionPackPluginManager = new JarActionPackPluginManager(getPlatform());
        // Needs the manager assigned just above. It exits the process with status 1 if the bundled
        // default pack cannot be copied.
        loadPlugIns();

        final List<Task> tasks = this.taskRepository.listTasks();

        // build cached task groups
        try {
            // Only ids that match a loaded task are added. For example, a stored group "Work" with
            // ["a","b"] where only task "a" exists ends up holding just "a", and the next store
            // writes the file without "b".
            final Map<String, List<String>> groups = loadTaskGroupsConfiguration();
            for (final String groupName : groups.keySet()) {
                this.taskGroupManager.addGroupQuietly(groupName);

                for (final String taskId : groups.get(groupName)) {
                    // make sure the task actually exists
                    for (final Task task : tasks) {
                        if (task.getId().equals(taskId)) {
                            this.taskGroupManager.addTaskQuietly(groupName, taskId);
                            break;
                        }
                    }
                }
            }
        } catch (final IOException e) {
            // An unreadable file leaves only the groups added before the failure; startup then
            // continues with the fallback group below.
            this.logger.log(Level.WARNING, "Failed to load task list configuration!", e);
        }

        // fallback
        this.taskGroupManager.addGroupQuietly("All tasks");
        for (final Task task : tasks) {
            this.taskGroupManager.addTaskQuietly("All tasks", task.getId());
        }

        // Must exist before checkIncompleteShutdown, which logs through it, and before the
        // listener methods register it with the repository and the scheduler.
        this.taskLogger = new DefaultTaskLogger(getStorageDirectory() + File.separator + "Logs", this.taskRepository,
                this.actionPackPluginManager);
        checkIncompleteShutdown(tasks);

        // The executor receives this application, the plugin manager loaded above and a context
        // factory bound to the application context.
        this.scheduler = new DefaultTaskScheduler(this.taskRepository,
                new PluginActionExecutor(this, this.actionPackPluginManager,
                        new PluginActionContextFactoryImpl(this.applicationContext)));
        // Listeners are set up before the block below fires the "application started"
        // notification.
        initNotificationListeners();

        // Scheduler, group and repository listeners are attached before the scheduler thread is
        // started, so events from the first run are not missed.
        addSchedulerEventListener();
        addTaskGroupManagerEventListener();
        addTaskRepositoryEventListener();
        // The stored pause flag is read here and captured by the lambda, which applies it to both
        // the menu item and the scheduler.
        final boolean paused = this.getPreferences().getBoolean("pauseTaskManager", false);
        EventQueue.invokeLater(() -> {
            this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", paused);

            // The tray manager is built on the event dispatch thread together with the other UI
            // state.
            this.trayManager = new TrayManager(this.applicationContext);

            // The pause state is applied before the thread starts. Only a running scheduler holds
            // the activity from disableAppNap.
            this.scheduler.setPaused(paused);
            if (!paused) {
                disableAppNap("Task Till Dawn task scheduler is running.");
            }
            // Falls back to 1000 when no grace period is stored.
            this.scheduler.setGracePeriod(this.getPreferences().getInt("missedSchedulesGracePeriod", 1000));

            // processShutdown interrupts this thread and waits for it to end.
            this.schedulerThread = new Thread(this.scheduler, "TaskScheduler");
            this.schedulerThread.start();

            // Created before the file handler thread starts, because queued archive imports call
            // canHandleEvent through getTriggerEventManager.
            this.triggerEventManager =
                    new TriggerEventManager(getPlatform(), this, this.scheduler, this.taskRepository);

            // The loop blocks in take until a file arrives. An interrupt ends the loop and
            // restores the interrupt flag, and the daemon flag keeps this thread from holding the
            // JVM open.
            this.fileHandlerThread = new Thread(() -> {
                try {
                    while (!Thread.interrupted()) {
                        handleOpenFile(this.filesToOpen.take());
                    }
                } catch (final InterruptedException e) {
                    // exit thread
                    Thread.currentThread().interrupt();
                }
            });
            this.fileHandlerThread.setDaemon(true);
            this.fileHandlerThread.start();

            // Second countdown: from here on handleQuit and processShutdown take their full path,
            // and schedulerThread is known to be non-null.
            this.startupLatch.countDown();
            this.getUIManager().setUiBlocked(false);
            // The message argument is the application name and version joined by a space.
            getNotificationManager().fireNotification(getLocalizedString("notification.applicationStarted.name"),
                    getLocalizedString("notification.applicationStarted.title"),
                    getLocalizedString("notification.applicationStarted.message",
                            new Object[]{getApplicationName() + " " + getApplicationVersion()}),
                    NotificationManager.NotificationType.INFO);

            // The task list opens by default unless the preference has been set to false.
            if (this.getPreferences().getBoolean("showTasklistOnStartup", true)) {
                handleOpenTaskListWindow();
            }

            // Runs after the task list may have opened, so any feedback prompt appears with the
            // main window present.
            handleStartupUserInteraction();

            // update check
            if (this.getPreferences().getBoolean("checkForUpdatesOnStartup", false)) {
                ApplicationUtilities.checkForUpdates(this.applicationContext, false);
            }
        });
    }

    /**
     * Repairs schedule metadata left in the "executing" state by a run that ended without a full
     * shutdown. The shutdown timestamp file decides which case applies: it exists only when
     * processShutdown started but did not reach its final delete.
     */
    private void checkIncompleteShutdown(List<Task> tasks) {
        final Optional<Date> shutdownTime = readShutdownTimestampFile();

        for (final Task task : tasks) {
            for (final ScheduleMetadata scheduleMetadata : this.taskRepository
                    .listScheduleMetadata(task.getId())) {
                // flag 1: schedule was executing
                if ((scheduleMetadata.getFlag() & 1) > 0) {
                    // Clears only bit 1 and keeps the others; for example, flag 3 becomes 2.
                    this.taskRepository.updateScheduleMetadata(scheduleMetadata.getScheduleId(),
                            scheduleMetadata1 -> new ScheduleMetadataBuilder(scheduleMetadata1)
                                    .withFlag(
                                            scheduleMetadata1.getFlag() & ~1)
                                    .build());

                    // Shutdown began but did not finish, for instance because the computer was
                    // switched off. End and result time are set to the recorded moment and the
                    // result becomes WARNING with EXECUTION_CANCELED.
                    if (shutdownTime.isPresent()) {
                        this.taskRepository.updateScheduleMetadata(scheduleMetadata.getScheduleId(),
                                scheduleMetadata1 -> new ScheduleMetadataBuilder(scheduleMetadata1)
                                        .withEnd(shutdownTime.get())
                                        .withResultTime(shutdownTime.get())
                                        .withResultType(ScheduleMetadata.ResultType.WARNING)
                                        .withResultReason(ScheduleMetadata.ResultReason.EXECUTION_CANCELED)
                                        .withResultDescription(null).build());
                        this.taskLogger.log(task,
                                "The task execution was canceled by turning off or restarting the computer.");
                    } else {
                        // No shutdown was recorded at all, so this is treated as a crash: ERROR
                        // with INTERNAL_ERROR at the current time, while the end time is left as
                        // stored.
                        final Date now = new Date();
                        this.taskRepository.updateScheduleMetadata(scheduleMetadata.getScheduleId(),
                                scheduleMetadata1 -> new ScheduleMetadataBuilder(scheduleMetadata1)
                                        .withResultTime(now)
                                        .withResultType(ScheduleMetadata.ResultType.ERROR)
                                        .withResultReason(ScheduleMetadata.ResultReason.INTERNAL_ERROR)
                                        .withResultDescription(
                                                getLocalizedString("common.resultReason.applicationCrash"))
                                        .build());
                        this.taskLogger.log(task,
                                "The task execution was interrupted, maybe caused by an application crash.");
                    }
                }
            }
        }
        // Deleted after all tasks are processed, so the same timestamp is not applied again on the
        // next start.
        deleteShutdownTimestampFile();
    }

    @Override
    public Preferences getGlobalPreferences() {
        // In portable mode the global and the application preferences are one and the same store.
        if (isPortable()) {
            return getPreferences();
        } else {
            return super.getGlobalPreferences();
        }
    }

    @Override
    public Preferences getPreferences() {
        // The synchronized block makes sure only one PortablePreferences instance is ever built,
        // even when several threads ask at once.
        if (isPortable()) {
            synchronized (this) {
                if (this.portablePreferences == null) {
                    try {
                        this.portablePreferences = new PortablePreferences(getPreferencesFile());
                    } catch (IOException e) {
                        this.logger.log(Level.WARNING, "Failed to create or read preferences file!", e);
                        // Falls back to the no-argument PortablePreferences, so callers always
                        // receive a non-null store.
                        this.portablePreferences = new PortablePreferences();
                    }
                }
                return this.portablePreferences;
            }
        } else {
            return super.getPreferences();
        }
    }

    /**
     * Creates the storage directory and an empty configuration file on first use. mkdirs also
     * returns false when the directory already exists, so the isDirectory check is what tells a
     * real failure apart from that case.
     */
    private File getPreferencesFile() throws IOException {
        final File configurationFile =
                new File(getStorageDirectory() + File.separator + "portable.configuration");
        if (!configurationFile.exists()) {
            if (configurationFile.getParentFile() != null
                    && !configurationFile.getParentFile().mkdirs()
                    && !configurationFile.getParentFile().isDirectory()) {
                throw new IOException(
                        "Creating directory structure for the configuration failed for unknown reason.");
            }
            if (!configurationFile.createNewFile()) {
                throw new IOException("Creating a new file failed for unknown reason.");
            }
        }
        return configurationFile;
    }

    private void handleStartupUserInteraction() {
        final int startupCount = this.getApplicationStartupCount();
        // Asks for feedback on start 15 and on every multiple of 50 (50, 100, ...), but only while
        // no feedback has been recorded as sent; the check startupCount > 0 keeps a count of 0
        // from matching the modulo test.
        if (startupCount > 0 && (startupCount == 15 || startupCount % 50 == 0) && !this.getPreferences().getBoolean("feedbackSent", false)) {
            ApplicationUtilities.sendFeedback(this.applicationContext, 85, true);
        }
    }

    private void addTaskGroupManagerEventListener() {
        // Every group or membership change rewrites the whole groups file, so the file always
        // mirrors the manager's current state.
        this.taskGroupManager.addTaskGroupEventListener(new TaskGroupEventListener() {

            // Writes the full groupsMap on each event. An IOException is printed rather than
            // rethrown, so the change in memory stays in place even if saving fails.
            private void storeConfiguration() {
                try {
                    storeTaskGroupsConfiguration(TaskTillDawnApplication.this.taskGroupManager.groupsMap());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Removes the stored window state and four scroll-position keys plus the view options
            // kept per group name. The selected-group preference is cleared only when it names
            // this group, so the task list falls back to its default.
            private void removeGroupPreferences(String group) {
                TaskTillDawnApplication.this.getUIManager()
                        .removeStoredWindowState("GroupListFrame." + group);
                TaskTillDawnApplication.this.getPreferences().remove("group_viewOptions." + group);
                TaskTillDawnApplication.this.getPreferences()
                        .remove("group_scrollPositionHorizontal." + group);
                TaskTillDawnApplication.this.getPreferences()
                        .remove("group_scrollPositionVertical." + group);
                TaskTillDawnApplication.this.getPreferences()
                        .remove("taskList_scrollPositionHorizontal." + group);
                TaskTillDawnApplication.this.getPreferences()
                        .remove("taskList_scrollPositionVertical." + group);
                if (TaskTillDawnApplication.this.getPreferences()
                        .get("taskListSelectedGroup", "All tasks").equals(group)) {
                    TaskTillDawnApplication.this.getPreferences().remove("taskListSelectedGroup");
                }
            }

            @Override
            public void taskAdded(String group, String taskId, int index) {
                storeConfiguration();
            }

            @Override
            public void taskMoved(String group, String taskId, int oldIndex, int newIndex) {
                storeConfiguration();
            }

            @Override
            public void taskRemoved(String group, String taskId, int oldIndex) {
                storeConfiguration();
            }

            @Override
            public void groupAdded(String group, int index) {
                storeConfiguration();
            }

            @Override
            public void groupMoved(String group, int oldIndex, int newIndex) {
                storeConfiguration();
            }

            @Override
            public void groupRemoved(final String group, int oldIndex) {
                // Persisted first; the window cleanup is posted to the event thread because it
                // disposes frames.
                storeConfiguration();

                // Close the windows of the removed group and clean up their preferences once they are closed.
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // The unchecked double cast turns the registered windows into a list typed
                        // as GroupListFrame.
                        for (final GroupListFrame groupListFrame : (List<GroupListFrame>) (List) TaskTillDawnApplication.this
                                .getUIManager()
                                .getRegisteredApplicationWindows(GroupListFrame.class)) {
                            if (groupListFrame.isGroupWindow() && group.equals(groupListFrame.getSelectedGroup())) {
                                // The listener is attached before dispose, so the windowClosed
                                // event caused by dispose reaches it.
                                groupListFrame.addWindowListener(new WindowAdapter() {
                                    @Override
                                    public void windowClosed(WindowEvent windowEvent) {
                                        removeGroupPreferences(group);
                                    }
                                });
                                groupListFrame.dispose();
                            }
                        }
                        // remove preferences in case it was not selected
                        removeGroupPreferences(group);
                    }
                });
            }
        });
    }

    /**
     * The logger is registered first, and then a listener that keeps group membership in line with
     * the repository; only the add and remove events do anything.
     */
    private void addTaskRepositoryEventListener() {
        // task logger
        this.taskRepository.addTaskRepositoryEventListener(this.taskLogger);
        // listener for group manager
        this.taskRepository.addTaskRepositoryEventListener(new TaskRepositoryEventListener() {

            @Override
            public void taskUpdated(Task task) {
            }

            @Override
            public void taskMetadataUpdated(Task task, TaskMetadata taskMetadata) {
            }

            @Override
            public void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata) {
            }

            @Override
            public void taskAdded(Task task) {
                // New tasks join only "All tasks"; other groups change through the group manager's
                // own events.
                TaskTillDawnApplication.this.taskGroupManager.addTaskQuietly("All tasks", task.getId());
            }

            @Override
            public void taskRemoved(Task task) {
                // Uses the single-argument removeTask, unlike the group-specific overload that
                // importArchiveFile uses for "Last import".
                TaskTillDawnApplication.this.taskGroupManager.removeTask(task.getId());
            }
        });
    }

    /**
     * The pause and resume callbacks store the flag and sync the menu checkbox, so the state
     * survives a restart and continueStartup reads it back.
     */
    private void addSchedulerEventListener() {
        this.scheduler.addTaskSchedulerListener(new TaskSchedulerEventListener() {

            @Override
            public void schedulingResumed() {
                TaskTillDawnApplication.this.getPreferences().putBoolean("pauseTaskManager", false);
                TaskTillDawnApplication.this.getUIManager()
                        .setMenuItemChecked("menu.file.pauseTaskManager", false);
            }

            @Override
            public void schedulingPaused() {
                TaskTillDawnApplication.this.getPreferences().putBoolean("pauseTaskManager", true);
                TaskTillDawnApplication.this.getUIManager()
                        .setMenuItemChecked("menu.file.pauseTaskManager", true);
            }
        });

        // task logger
        this.scheduler.addTaskEventListener(this.taskLogger);

        // event listener to send notifications on events
        this.scheduler.addTaskEventListener(new TaskEventAdapter() {

            @Override
            public void executionStarted(String taskId, String scheduleId) {
                // All three handlers look up the task and its metadata and stay silent when either
                // is missing or when notifications are disabled for that task.
                final Task task = TaskTillDawnApplication.this.taskRepository.getTask(taskId);
                final TaskMetadata taskMetadata = TaskTillDawnApplication.this.taskRepository.getTaskMetadata(taskId);

                if (task != null && taskMetadata != null && !taskMetadata.isNotificationsDisabled()) {
                    TaskTillDawnApplication.this.logger.log(Level.FINE, "Task execution started: " + task.getName());

                    TaskTillDawnApplication.this.getNotificationManager()
                            .fireNotification(
                                    getLocalizedString("notification.executionStarted.name"),
                                    getLocalizedString("notification.executionStarted.title"),
                                    getLocalizedString("notification.executionStarted.message",
                                            new Object[]{task.getName()}),
                                    NotificationManager.NotificationType.INFO);
                }
            }

            @Override
            public void executionCanceled(String taskId, String scheduleId,
                                          ResultType resultType, ResultReason resultReason, String resultDescription) {
                final Task task = TaskTillDawnApplication.this.taskRepository.getTask(taskId);
                final TaskMetadata taskMetadata =
                        TaskTillDawnApplication.this.taskRepository.getTaskMetadata(taskId);

                if (task != null && taskMetadata != null && !taskMetadata.isNotificationsDisabled()) {
                    TaskTillDawnApplication.this.logger.log(Level.FINE,
                            "Task execution was canceled: " + task.getName());

                    // Cancellations are reported as WARN; start and end use INFO.
                    TaskTillDawnApplication.this.getNotificationManager()
                            .fireNotification(
                                    getLocalizedString("notification.executionCanceled.name"),
                                    getLocalizedString("notification.executionCanceled.title"),
                                    getLocalizedString("notification.executionCanceled.message",
                                            new Object[]{task.getName()}),
                                    NotificationManager.NotificationType.WARN);
                }
            }

            @Override
            public void executionEnded(String taskId, String scheduleId) {
                final Task task = TaskTillDawnApplication.this.taskRepository.getTask(taskId);
                final TaskMetadata taskMetadata =
                        TaskTillDawnApplication.this.taskRepository.getTaskMetadata(taskId);

                if (task != null && taskMetadata != null && !taskMetadata.isNotificationsDisabled()) {
                    TaskTillDawnApplication.this.logger.log(Level.FINE, "Task execution ended: " + task.getName());

                    TaskTillDawnApplication.this.getNotificationManager().fireNotification(
                            getLocalizedString("notification.executionStopped.name"),
                            getLocalizedString("notification.executionStopped.title"),
                            getLocalizedString("notification.executionStopped.message",
                                    new Object[]{task.getName()}),
                            NotificationManager.NotificationType.INFO);
                }
            }
        });
    }

    public NotificationManager getNotificationManager() {
        return this.notificationManager;
    }

    public TaskScheduler getTaskScheduler() {
        return scheduler;
    }

    public TaskRepository getTaskRepository() {
        return taskRepository;
    }

    public TaskGroupManager getTaskGroupManager() {
        return taskGroupManager;
    }

    public TriggerEventManager getTriggerEventManager() {
        return triggerEventManager;
    }

    public ActionPackPluginManager getActionPackPluginManager() {
        return actionPackPluginManager;
    }

    public TaskLogger getTaskLogger() {
        return this.taskLogger;
    }

    public TrayManager getTrayManager() {
        return this.trayManager;
    }

    /**
     * Removing all listeners first means repeated calls do not register duplicates. Construction
     * runs on a daemon thread that is joined for at most 1000 ms; if it takes longer, startup
     * continues with whichever listeners have been added so far while the thread finishes in the
     * background.
     */
    private void initNotificationListeners() {
        this.notificationManager.removeAllListeners();

        final Runnable instanciateListeners = () -> {
            final NotificationCenterNotificationListener notificationCenterNotificationListener =
                    new NotificationCenterNotificationListener();
            this.notificationManager.addListener(notificationCenterNotificationListener);

            final WindowsActionCenterNotificationListener windowsActionCenterNotificationListener =
                    new WindowsActionCenterNotificationListener();
            this.notificationManager.addListener(windowsActionCenterNotificationListener);

            final SystemTrayNotificationListener systemTrayNotificationListener =
                    new SystemTrayNotificationListener();
            this.notificationManager.addListener(systemTrayNotificationListener);

            final TextToSpeechNotificationListener textToSpeechNotificationListener =
                    new TextToSpeechNotificationListener();
            this.notificationManager.addListener(textToSpeechNotificationListener);

            final SystemTrayTooltipNotificationListener systemTrayTooltipNotificationListener =
                    new SystemTrayTooltipNotificationListener();
            this.notificationManager.addListener(systemTrayTooltipNotificationListener);

            final SystemLoggerNotificationListener systemLoggerNotificationListener =
                    new SystemLoggerNotificationListener();
            this.notificationManager.addListener(systemLoggerNotificationListener);

            final BeepNotificationListener beepNotificationListener = new BeepNotificationListener();
            this.notificationManager.addListener(beepNotificationListener);

            for (final AbstractNotificationListener listener : this.notificationManager
                    .getListeners()) {
                // Only available listeners get an enabled state. Editable ones read
                // "listener.<name>" with their own default as fallback, and non-editable ones are
                // always set to their default. For example, an editable listener named X with
                // default true and a stored listener.X=false ends up disabled.
                if (listener.isAvailable()) {
                    if (listener.isEditable()) {
                        listener.setEnabled(this.getPreferences().getBoolean(
                                "listener." + listener.getName(),
                                listener.isDefaultEnabled()));
                    } else {
                        listener.setEnabled(listener.isDefaultEnabled());
                    }
                }
            }
        };

        // instantiate in a separate thread and wait at most one second for it
        final Thread thread = new Thread(instanciateListeners);
        thread.setDaemon(true);
        thread.start();

        try {
            thread.join(1000);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Application Menu Handler Methods
    // ///////////////////////////////////////////////////////////////////////

    public void handleOpenTaskListWindow() {
        // At most one task list window is created; later calls bring back the last registered one.
        if (!this.getUIManager().hasRegisteredApplicationWindow(TaskListFrame.class)) {
            final TaskListFrame taskListFrame = new TaskListFrame(this.applicationContext);
            this.getUIManager().registerApplicationWindow(taskListFrame);
            this.getUIManager().showWindow(taskListFrame);
        } else {
            final TaskListFrame frame = (TaskListFrame) this.getUIManager()
                    .getLastRegisteredApplicationWindow(TaskListFrame.class);
            this.getUIManager().showWindow(frame);
        }
    }

    /**
     * Brings an open window for the group to the front if one exists; otherwise it builds a new
     * one and places it.
     */
    public void handleOpenGroupWindow(final String group) {
        for (final GroupListFrame groupListFrame : (List<GroupListFrame>) (List) this.getUIManager()
                .getRegisteredApplicationWindows(GroupListFrame.class)) {
            // Only windows flagged as group windows are compared, so the group name must match
            // exactly.
            if (groupListFrame.isGroupWindow() && groupListFrame.getSelectedGroup().equals(group)) {
                this.getUIManager().showWindow(groupListFrame);
                return;
            }
        }

        final GroupListFrame groupListFrame = new GroupListFrame(this.applicationContext, group);

        boolean centerWindow = true;
        // Windows without a stored state are cascaded from the last group window, or else from the
        // task list window. For example, a source window at (100,80) with getPixelsForDots(20)=20
        // places the new one at (120,100); the size is the source size divided by the DPI
        // multiplier.
        if (!this.getUIManager().isStoredWindowStateAvailable(groupListFrame)) {
            AbstractApplicationWindow frame = this.getUIManager()
                    .getLastRegisteredApplicationWindow(GroupListFrame.class);
            if (frame == null) {
                frame = this.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
            }

            if (frame != null) {
                int x = frame.getX();
                int y = frame.getY();
                int width = frame.getWidth();
                int height = frame.getHeight();

                groupListFrame.setLocation(x + this.getUIManager().getPixelsForDots(20),
                        y + this.getUIManager().getPixelsForDots(20));
                groupListFrame.setSize(
                        (int) (width / this.getUIManager().getDPIMultiplier()),
                        (int) (height / this.getUIManager().getDPIMultiplier()));
                centerWindow = false;
            }
        }
        this.getUIManager().registerApplicationWindow(groupListFrame);
        // Centering is used only when no source window was found to cascade from.
        this.getUIManager().showWindow(groupListFrame, centerWindow);
    }

    public void handlePreferences() {
        // While the UI is blocked, for example during an import or export dialog, this only beeps.
        if (!this.getUIManager().isUiBlocked()) {
            if (!this.getUIManager().hasRegisteredApplicationWindow(PreferencesFrame.class)) {
                final PreferencesFrame preferencesFrame =
                        new PreferencesFrame(this.applicationContext, this.taskRepository);
                this.getUIManager().registerApplicationWindow(preferencesFrame);
                this.getUIManager().showWindow(preferencesFrame);
            } else {
                final PreferencesFrame frame = (PreferencesFrame) this.getUIManager()
                        .getLastRegisteredApplicationWindow(PreferencesFrame.class);
                this.getUIManager().showWindow(frame);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Can be called from any thread. A null name is ignored, and each file is handled later on the
     * file handler thread in the order it arrived.
     */
    public void handleOpenFile(final String fileName) {
        if (fileName != null) {
            this.filesToOpen.add(new File(fileName));
        }
    }

    @Override
    public TaskTillDawnApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * Only existing files ending in .ttdta are imported; anything else is dropped silently. The
     * import is posted to the event thread because it shows dialogs.
     */
    private void handleOpenFile(final File file) {
        if (file.exists() && file.getName().endsWith(".ttdta")) {
            EventQueue.invokeLater(() -> {
                this.handleImportTaskArchive(file);
            });
        }
    }

    /**
     * Exports every task in the repository.
     */
    public void handleExportTaskArchive() {
        handleExportTaskArchive(this.taskRepository.listTasks());
    }

    /**
     * Blocks the UI for the whole export and unblocks it in finally, even when the user cancels
     * and the method returns early.
     */
    public void handleExportTaskArchive(List<Task> tasks) {
        try {
            this.getUIManager().setUiBlocked(true);

            // The last export folder is reused only while it still exists.
            String path = this.getPreferences().get("application_last_directory.export", null);
            if (path != null && !new File(path).exists()) {
                path = null;
            }

            // A hidden frame serves as the dialog parent and is disposed once the dialog returns.
            JFrame parent = new JFrame();
            parent.setVisible(false);

            String filename = "";
            if (tasks.size() == 1) {
                // On macOS the characters \ / : * ? are stripped from the name; elsewhere " < >
                // are stripped too. For example, "Backup: daily?" becomes "Backup daily".
                String illegalCharacters = "[\\\\\\/:\\*\\?]";
                if (getPlatform() != MACOS) {
                    illegalCharacters = "[\\\\\\/:\\*\\?\\\"\\<\\>]";
                }
                filename = tasks.get(0).getName().replaceAll(illegalCharacters, "");
            } else {
                // With zero or several tasks, the name comes from a localized pattern filled with
                // the task count.
                filename = getLocalizedString("application.multiTaskFilename", new Object[]{tasks.size()});
            }

            // A name that is empty or only whitespace after stripping is replaced by the localized
            // untitled name.
            if (filename.trim().equals("")) {
                filename = getLocalizedString("application.untitledTaskFilename");
            }

            final String filenameWithExtension = filename + ".ttdta";

            File file = new JExtendedSaveDialog(getLocalizedString("dialog.SaveDialog.title.archive")).showSaveDialog(parent, null,
                    filenameWithExtension, path, ".ttdta");
            parent.dispose();

            if (file != null) {
                if (file.getParent() != null) {
                    this.getPreferences().put("application_last_directory.export", file.getParent());
                }

                boolean missingExtension = false;
                // The extension is appended when missing, and an overwrite warning is shown only
                // in that case, since the file written then differs from the name chosen in the
                // save dialog.
                if (!file.getName().endsWith(".ttdta")) {
                    file = new File(file.getPath() + ".ttdta");
                    missingExtension = true;
                }

                if (file.exists() && missingExtension) {
                    final JExtendedDialog dialog = new JExtendedDialog(
                            getLocalizedString("dialog.FileExistsDialog.title"),
                            getLocalizedString("dialog.FileExistsDialog.message"), JOptionPane.WARNING_MESSAGE);
                    final Object[] options = new Object[]{getLocalizedString("common.button.ok"),
                            getLocalizedString("common.button.cancel")};
                    dialog.setOptions(options);
                    // Cancel is preselected, and closing the dialog (a null result) counts as
                    // cancel.
                    dialog.setInitialValue(options[1]);

                    final Object selectedValue = dialog.showDialog();

                    if (selectedValue == null || !selectedValue.equals(getLocalizedString("common.button.ok"))) {
                        return;
                    }
                }

                // The archive records the application version and platform; task metadata is keyed
                // by task id and schedule metadata by schedule id.
                final TaskArchive archive = new TaskArchive(this.getApplicationVersion(), getPlatform());

                for (final Task task : tasks) {
                    archive.getTasks().put(task.getId(), task);
                    archive.getTaskMetadata().put(task.getId(),
                            this.taskRepository.getTaskMetadata(task.getId()));

                    for (final AbstractSchedule schedule : task.getSchedules()) {
                        archive.getScheduleMetadata().put(schedule.getId(),
                                this.taskRepository.getScheduleMetadata(schedule.getId()));
                    }
                }

                try {
                    // A failure is logged and reported in an error dialog; the UI is still
                    // unblocked by the outer finally.
                    TaskArchiver.archive(archive, file);
                } catch (IOException e) {
                    this.logger.log(Level.WARNING, "Failed to archive task-archive!", e);
                    final JExtendedDialog jExtendedDialog = new JExtendedDialog(
                            getLocalizedString("dialog.ExportFailedDialog.title"),
                            getLocalizedString("dialog.ExportFailedDialog.message", new Object[]{e.getLocalizedMessage()}),
                            JOptionPane.ERROR_MESSAGE);
                    jExtendedDialog.showDialog();
                }
            }
        } finally {
            this.getUIManager().setUiBlocked(false);
        }
    }

    /**
     * Blocks the UI while the open dialog is shown and always unblocks it in finally.
     */
    public void handleImportTaskArchive() {
        try {
            this.getUIManager().setUiBlocked(true);

            // The last import folder is reused only while it still exists.
            String path = this.getPreferences().get("application_last_directory.import", null);
            if (path != null && !new File(path).exists()) {
                path = null;
            }

            JFrame parent = new JFrame();
            parent.setVisible(false);

            final File[] files = new JExtendedOpenDialog(getLocalizedString("dialog.OpenDialog.title.archive")).showOpenDialog(parent, null, path,
                    ".ttdta", true);
            parent.dispose();

            File file = null;
            if (files != null && files.length > 0) {
                // the first file determines the remembered directory
                file = files[0];
            }

            // Only the first selected file is checked for existence, yet every selected file is
            // handed on.
            if (file != null && file.exists() && file.isFile()) {
                if (file.getParent() != null) {
                    this.getPreferences().put("application_last_directory.import", file.getParent());
                }

                handleImportTaskArchives(Arrays.asList(files));
            }
        } finally {
            this.getUIManager().setUiBlocked(false);
        }
    }

    /**
     * Used by the file handler path to import one file through the same routine that shows the
     * result dialogs.
     */
    private void handleImportTaskArchive(final File file) {
        handleImportTaskArchives(Collections.singletonList(file));
    }

    /**
     * Adds up the counts from all files and shows a single success dialog. The first exception
     * stops the loop: archives imported before it stay imported and only the error dialog is
     * shown.
     */
    public void handleImportTaskArchives(List<File> files) {
        try {
            int importCount = 0;
            for (final File file : files) {
                importCount += importArchiveFile(file);
            }

            new JExtendedDialog(getLocalizedString("dialog.ImportSuccessDialog.title"),
                    getLocalizedString("dialog.ImportSuccessDialog.message",
                            new Object[]{importCount}),
                    JOptionPane.INFORMATION_MESSAGE)
                    .showDialog();

        } catch (NullPointerException | IOException | NoSuchFieldException | SecurityException
                | IllegalArgumentException | IllegalAccessException | IllegalStateException
                | JsonSyntaxException e) {
            this.logger.log(Level.WARNING, "Failed to unarchive task-archive!", e);
            new JExtendedDialog(getLocalizedString("dialog.ImportFailedDialog.title"),
                    getLocalizedString("dialog.ImportFailedDialog.message",
                            new Object[]{e.getLocalizedMessage()}),
                    JOptionPane.ERROR_MESSAGE).showDialog();

        } catch (final UnsupportedArchiveVersionException e) {
            // A version conflict gets its own dialog and is not logged.
            new JExtendedDialog(getLocalizedString("dialog.VersionConflictDialog.title"),
                    getLocalizedString("dialog.VersionConflictDialog.message",
                            new Object[]{e.getLocalizedMessage()}),
                    JOptionPane.ERROR_MESSAGE).showDialog();
        }
    }

    /**
     * Reads one archive and adds its tasks disabled, renaming them on name clashes and giving them
     * new ids on id clashes. Returns how many tasks were added.
     */
    private int importArchiveFile(File file)
            throws IOException, UnsupportedArchiveVersionException, IllegalArgumentException,
            IllegalAccessException, NoSuchFieldException, SecurityException {
        // unarchive task
        final TaskArchive archive = TaskArchiver.unarchive(file);

        // clear last imports group
        final List<String> oldTasks = this.taskGroupManager.listTasksOfGroup("Last import");
        if (oldTasks != null) {
            for (final String taskId : oldTasks) {
                this.taskGroupManager.removeTask("Last import", taskId);
            }
        }

        // remember list of existing tasks for later name verification
        final List<Task> existingTasks = this.taskRepository.listTasks();
        int importCount = 0;

        // insert into task repository, but verify ids and names first
        for (final String id : archive.getTasks().keySet()) {
            boolean assignNewId = false;

            // verify id
            if (this.taskRepository.getTask(id) != null) {
                assignNewId = true;
            }

            Task task = archive.getTasks().get(id);

            // set the id via reflection
            Field field = task.getClass().getDeclaredField("id");
            field.setAccessible(true);

            if (assignNewId) {
                field.set(task, this.taskRepository.nextId());
            } else {
                field.set(task, id);
            }

            // Each rename is checked again against every existing name until none clashes.
            while (true) {
                boolean changedName = false;

                // verify name
                for (final Task t : existingTasks) {
                    // check for name conflict
                    if (t.getName().trim().equals(task.getName().trim())) {
                        // change task name
                        task = new TaskBuilder(task)
                                .withName(task.getName() + " " + getLocalizedString("application.importedCopy")).build();
                        changedName = true;
                        break;
                    }
                }

                // ready
                if (!changedName) {
                    // disable metadata and fix task id
                    TaskMetadata taskMetadata = new TaskMetadataBuilder(archive.getTaskMetadata().get(id))
                            .withTaskEnabled(false).build();
                    // The metadata's taskId is rewritten to the task's final id, which may be a
                    // newly assigned one.
                    Field f = taskMetadata.getClass().getDeclaredField("taskId");
                    f.setAccessible(true);
                    f.set(taskMetadata, task.getId());

                    List<AbstractSchedule> validatedSchedules = new ArrayList<>();
                    for (AbstractSchedule schedule : task.getSchedules()) {
                        // check for triggers with unavailable event type
                        if (schedule instanceof Trigger
                                && !this.getTriggerEventManager().canHandleEvent(((Trigger) schedule).getClass())) {
                            continue;
                        }
                        // now only good cases should be left
                        validatedSchedules.add(schedule);
                    }

                    // create filtered task
                    task = new TaskBuilder(task).withSchedules(new ImmutableArrayList<>(validatedSchedules)).build();

                    // metadata is related to schedules, so modifications to their ids must be applied here
                    List<ScheduleMetadata> scheduleMetadataList = new ArrayList<>();
                    for (AbstractSchedule schedule : task.getSchedules()) {
                        // The old id is captured before any reassignment because the archive's
                        // schedule metadata is keyed by it.
                        String oldScheduleId = schedule.getId();

                        // change schedule id in case of id conflict
                        if (assignNewId) {
                            // set the id via reflection
                            field = AbstractSchedule.class.getDeclaredField("id");
                            field.setAccessible(true);
                            field.set(schedule, this.taskRepository.nextId());
                        }

                        // this metadata was exported
                        if (archive.getScheduleMetadata().get(oldScheduleId) != null) {
                            // set the schedule id via reflection
                            ScheduleMetadata scheduleMetadata = archive.getScheduleMetadata().get(oldScheduleId);
                            Field f1 = scheduleMetadata.getClass().getDeclaredField("scheduleId");
                            f1.setAccessible(true);
                            f1.set(scheduleMetadata, schedule.getId());
                            scheduleMetadataList.add(scheduleMetadata);
                        }
                    }

                    // Schedules without exported metadata are added without any entry in the
                    // metadata list.
                    this.taskRepository.addTask(task, taskMetadata, scheduleMetadataList);
                    this.taskGroupManager.addTaskQuietly("Last import", task.getId());
                    importCount++;
                    break;
                }
                // not ready, other tasks might conflict now
            }
        }
        return importCount;
    }

    /**
     * Opens a new task configuration window. It starts in the group selected in the frontmost task
     * list window, if that window is frontmost, and is cascaded from the last configuration window
     * when one exists.
     */
    public void handleNewTask() {
        String group = null;
        AbstractApplicationWindow lastWindow = this.getUIManager().getFrontmostWindow();
        if (lastWindow != null && lastWindow instanceof TaskListFrame) {
            group = ((TaskListFrame) lastWindow).getSelectedGroup();
        }

        AbstractApplicationWindow taskConfigurationFrame = this.getUIManager()
                .getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);

        final TaskConfigurationFrame frame = new TaskConfigurationFrame(this.applicationContext, group);

        this.getUIManager().registerApplicationWindow(frame);

        if (taskConfigurationFrame == null) {
            this.getUIManager().showWindow(frame);
        } else {
            int x = taskConfigurationFrame.getX();
            int y = taskConfigurationFrame.getY();
            int width = taskConfigurationFrame.getWidth();
            int height = taskConfigurationFrame.getHeight();

            // Offset by 20 dots and sized by dividing by the DPI multiplier, the same placement as
            // in handleOpenGroupWindow.
            frame.setLocation(x + this.getUIManager().getPixelsForDots(20),
                    y + this.getUIManager().getPixelsForDots(20));
            frame.setSize((int) (width / this.getUIManager().getDPIMultiplier()),
                    (int) (height / this.getUIManager().getDPIMultiplier()));

            this.getUIManager().showWindow(frame, false);
        }
    }

    public void handleFeedback() {
        ApplicationUtilities.sendFeedback(this.applicationContext, 85, false);
    }

    public void handleDonation() {
        try {
            // An IOException from opening the browser is ignored, as is a false result.
            this.openURL(getLocalizedString("application.url.donateUrl"));
        } catch (final IOException e) {
            // ignore
        }
    }

    public void handleAbout() {
        if (!this.getUIManager().isUiBlocked()) {
            if (!this.getUIManager().hasRegisteredApplicationWindow(AboutBoxFrame.class)) {
                String extra = null;
                // In portable mode the about box gets an extra localized line naming that mode.
                if (isPortable()) {
                    extra = getLocalizedString("application.mode.portableMode");
                }
                AboutBoxFrame aboutBoxFrame = new AboutBoxFrame(this.applicationContext, 85, extra);

                this.getUIManager().registerApplicationWindow(aboutBoxFrame);
                this.getUIManager().showWindow(aboutBoxFrame);
            } else {
                final AboutBoxFrame frame = (AboutBoxFrame) this.getUIManager()
                        .getLastRegisteredApplicationWindow(AboutBoxFrame.class);
                this.getUIManager().showWindow(frame);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * mailto: links open the mail client and everything else opens the browser. It returns false
     * when the desktop API is unsupported or the URI is malformed; an IOException from the desktop
     * call reaches the caller.
     */
    public boolean openURL(final String urlString) throws IOException {
        if (Desktop.isDesktopSupported()) {
            try {
                if (urlString.startsWith("mailto:")) {
                    Desktop.getDesktop().mail(new URI(urlString));
                } else {
                    Desktop.getDesktop().browse(new URI(urlString));
                }
                return true;
            } catch (URISyntaxException e) {
                // invalid url -> link broken
                this.logger.log(Level.INFO, "Could not open url \"" + urlString + "\"!", e);
                return false;
            }
        } else {
            return false;
        }
    }

    public void handlePauseTaskManager() {
        // Asks for confirmation only before pausing; resuming needs none. When the user does not
        // confirm, the menu checkbox is reset to unchecked and nothing changes.
        if (!this.getPreferences().getBoolean("pauseTaskManager", false)) {
            final AbstractApplicationWindow parent =
                    this.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
            final JExtendedDialog dialog = new JExtendedDialog(
                    getLocalizedString("dialog.PauseTaskScheduler.title"),
                    getLocalizedString("dialog.PauseTaskScheduler.message"),
                    JOptionPane.QUESTION_MESSAGE);
            final Object[] options = new Object[]{getLocalizedString("common.button.ok"),
                    getLocalizedString("common.button.cancel")};
            dialog.setOptions(options);
            dialog.setInitialValue(options[1]);
            final Object selectedValue = dialog.showDialog(parent);

            if (!options[0].equals(selectedValue)) {
                // canceled
                this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", false);
                return;
            }
        }

        handlePauseTaskManager(Optional.empty());
    }

    public void handlePauseTaskManager(Optional<Boolean> desiredState) {
        // The target state is the opposite of the stored one. An empty desiredState always
        // toggles, while a present one applies only if it equals that target. For example, with
        // the stored flag false the target is true: Optional.of(true) pauses, and
        // Optional.of(false) does nothing because the scheduler is already running.
        final boolean pauseTaskManager =
                !this.getPreferences().getBoolean("pauseTaskManager", false);

        if (!desiredState.isPresent() || desiredState.get() == pauseTaskManager) {
            this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager",
                    pauseTaskManager);
            // The stored flag and the menu state are updated by the schedulingPaused and
            // schedulingResumed listener callbacks, which also set the checkbox.
            this.scheduler.setPaused(pauseTaskManager);

            if (pauseTaskManager) {
                enableAppNap();
            } else {
                disableAppNap("Task Till Dawn task scheduler is running.");
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Application Methods
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public double getApplicationVersion() {
        return APPLICATION_VERSION;
    }

    public VersionType getApplicationVersionType() {
        return VERSION_TYPE;
    }

    @Override
    public String getApplicationName() {
        // The debug suffix also changes the storage directory and the bundle name that
        // getCurrentWorkingDirectory cuts at, so debug runs keep their own data.
        if (this.isDebug()) {
            return APPLICATION_NAME + ".debug";
        } else {
            return APPLICATION_NAME;
        }
    }

    /**
     * The timestamp file is written before anything else and deleted at the very end, so if the
     * process dies in between, the next start reports running schedules as canceled instead of
     * crashed.
     */
    protected void processShutdown() {
        this.logger.info("Application shutting down.");

        this.writeShutdownTimestampFile();

        if (this.startupLatch.getCount() == 0) {
            this.schedulerThread.interrupt();

            // Waits at most 100 × 50 ms = 5 s for the scheduler thread, and stops waiting early if
            // this thread is interrupted.
            int i = 0;
            this.logger.fine("Waiting for scheduler to shut down...");
            while (i < 100 && this.schedulerThread.isAlive()) {
                try {
                    Thread.sleep(50);
                    i++;
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (this.schedulerThread.isAlive()) {
                this.logger.warning("Failed to gracefully shutdown scheduler.");
            }

            this.logger.fine("Shutting down notification listeners...");
            for (final AbstractNotificationListener listener : this.getNotificationManager()
                    .getListeners()) {
                // Disabling every listener stops notifications being delivered during the rest of
                // shutdown.
                listener.setEnabled(false);
            }

            File defaultActionPackFile = getDefaultActionPackFile();
            if (defaultActionPackFile != null) {
                // The pack is unloaded before its temporary file is deleted.
                this.actionPackPluginManager.unloadActionPack(defaultActionPackFile);

                if (!defaultActionPackFile.delete()) {
                    this.logger.fine("Failed to delete temporary default action pack file: "
                            + defaultActionPackFile.getPath());
                }
            }
        } else {
            this.logger.fine("Skipped shutdown procedure because application startup was not finished. Startup latch: "
                    + this.startupLatch.getCount());
        }

        this.deleteShutdownTimestampFile();

        this.logger.info("Shutdown complete.");
    }

    private File getShutdownTimestampFile() {
        return new File(this.getStorageDirectory() + File.separator + "shutdown.ts");
    }

    /**
     * Any write failure is ignored; in that case an interrupted shutdown is reported as a crash on
     * the next start.
     */
    private void writeShutdownTimestampFile() {
        try {
            try (FileWriter writer = new FileWriter(this.getShutdownTimestampFile())) {
                // The same pattern is used by readShutdownTimestampFile, so the two must stay in
                // step.
                final String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                writer.write(now);
            }
        } catch (final IOException e) {
            // ignore
        }
    }

    /**
     * Only the first line is parsed. A missing or empty file, an I/O error or a parse error all
     * give an empty result.
     */
    private Optional<Date> readShutdownTimestampFile() {
        final File shutdownTimestampFile = getShutdownTimestampFile();
        if (shutdownTimestampFile.exists()) {
            try (FileReader reader = new FileReader(shutdownTimestampFile)) {
                try (BufferedReader in = new BufferedReader(reader)) {
                    String line = null;
                    if ((line = in.readLine()) != null) {
                        return Optional.of(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(line));
                    }
                }
            } catch (IOException | ParseException e) {
                // ignore
            }
        }
        return Optional.empty();
    }

    private void deleteShutdownTimestampFile() {
        this.getShutdownTimestampFile().delete();
    }

    /**
     * The argument is ignored and the result is always true. The process is ended through
     * System.exit only on platforms other than macOS.
     */
    public boolean handleQuit(String string) {
        this.logger.fine("Application shutdown initiated by user using application menu or application quit event.");
        if (handleQuit() && getPlatform() != Platform.MACOS) {
            System.exit(0);
        }
        return true;
    }

    @Override
    public boolean handleQuit() {
        // Before startup has finished, only the preferences are flushed.
        if (this.startupLatch.getCount() == 0) {
            getNotificationManager().fireNotification(
                    getLocalizedString("notification.applicationExiting.name"),
                    getLocalizedString("notification.applicationExiting.title"),
                    getLocalizedString("notification.applicationExiting.message",
                            new Object[]{getApplicationName() + " " + getApplicationVersion()}),
                    NotificationManager.NotificationType.INFO);

            this.logger.fine("Saving application state.");

            int i = 0;
            for (AbstractApplicationWindow frame : this.getUIManager()
                    .getRegisteredApplicationWindows()) {
                // Pending edits in preference windows are saved before the windows are told they
                // closed.
                if (frame instanceof AbstractPreferencesFrame) {
                    ((AbstractPreferencesFrame) frame).saveChanges();
                }

                WindowListener[] listeners = frame.getWindowListeners();
                for (final WindowListener listener : listeners) {
                    // Calls windowClosed directly on every listener with a synthesized event, so
                    // each window's close handling runs without the window being disposed; i
                    // increases across all windows and is passed as the event id.
                    listener.windowClosed(new WindowEvent(frame, i++));
                }
            }
        }

        // Flushed on every quit, whether or not startup finished.
        this.flushPreferences();

        return true;
    }

    /**
     * Deletes .tmp files and entries named "obsolete" in the action pack folder; a failed delete
     * is only logged.
     */
    private void removeOutdatedTempFiles() {
        File pluginDir = new File(getStorageDirectory() + File.separator + "Action Packs");
        if (pluginDir.exists()) {
            File[] files = pluginDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".tmp") || file.getName().equals("obsolete");
                }
            });

            for (final File file : files) {
                if (!file.delete()) {
                    this.logger.fine("Failed to delete file \"" + file.getPath() + "\" for unknown reason.");
                }
            }
        }
    }

    /**
     * Must be called before the first isPortable call: isPortable stores its result, and any later
     * setPortable throws.
     */
    public synchronized void setPortable(boolean portable) {
        if (this.portable == null) {
            this.portable = portable;
        } else {
            throw new IllegalStateException("Portable state cannot be modified after application start.");
        }
    }

    /**
     * Portable mode is detected by a marker named "portable" or ".portable" in the working
     * directory, and the result is stored for all later calls.
     */
    public synchronized boolean isPortable() {
        if (this.portable != null) {
            return this.portable;
        }

        this.portable = new File(
                getCurrentWorkingDirectory() + File.separator + "portable").exists() || new File(
                getCurrentWorkingDirectory() + File.separator + ".portable").exists();
        return this.portable;
    }

    @Override
    public boolean isAgent() {
        // True only when the system property is exactly "true".
        return "true".equals(System.getProperty("apple.awt.UIElement"));
    }

    private String getCurrentWorkingDirectory() {
        String path = null;

        if (getPlatform() == Platform.WINDOWS) {
            // on windows, the directory of the launch4j executable is preferred
            path = System.getProperty("launch4j.exedir");
        } else if (getPlatform() == Platform.MACOS) {
            // location of the code source, cut off at the application bundle
            try {
                // The code source path is cut at the last occurrence of the bundle name. For
                // example, "/Apps/Name.app/Contents/Java/app.jar" becomes "/Apps/", and the
                // trailing separator is removed further down.
                path = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                if (path.contains(getApplicationName() + ".app")) {
                    path = path.substring(0, path.lastIndexOf(getApplicationName() + ".app"));
                }
            } catch (URISyntaxException e) {
                this.logger.log(Level.WARNING, "Failed to determine bundle path!", e);
            }
        }

        if (path == null) {
            // fallback
            path = System.getProperty("user.dir");
        }

        // Strips one trailing separator so callers can append File.separator without doubling it;
        // "/Apps/" becomes "/Apps".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    private String getStorageDirectory() {
        // Portable runs store "<working dir>/<name> data", macOS uses Library/Application Support
        // in the home folder, and Windows uses APPDATA. On any other platform outside portable
        // mode the result stays the empty string.
        String storageDirectory = "";
        if (this.isPortable()) {
            storageDirectory = getCurrentWorkingDirectory() + File.separator + this.getApplicationName() + " data";
        } else if (this.getPlatform() == MACOS) {
            storageDirectory = System.getProperty("user.home") + File.separator + "Library" + File.separator
                    + "Application Support" + File.separator + this.getApplicationName();
        } else if (this.getPlatform() == Platform.WINDOWS) {
            final String basePath = System.getenv("APPDATA");

            if (basePath != null) {
                storageDirectory = basePath + File.separator + this.getApplicationName();
            } else {
                // fallback: folder named after the application
                storageDirectory = this.getApplicationName();
            }
        }
        return storageDirectory;
    }

    public String getPluginDirectory() {
        return getStorageDirectory() + File.separator + "Action Packs";
    }

    private synchronized File getDefaultActionPackFile() {
        return defaultActionPackFile;
    }

    private synchronized void setDefaultActionPackFile(File defaultActionPackFile) {
        this.defaultActionPackFile = defaultActionPackFile;
    }

    /**
     * The bundled default pack is loaded first, and then every .ttdap file in the plugin folder,
     * after manageExtensions has run on that folder.
     */
    private void loadPlugIns() {
        File path = new File(getPluginDirectory());
        path.mkdirs();

        final String filename = "/resources/actionPacks/de.welribex.ttd.plugin.DefaultActions.ttdap";
        // The classpath resource is copied to a temporary file and loaded from there; any I/O
        // failure is logged as severe and ends the process with status 1.
        try (InputStream inputStream = this.getClass().getResourceAsStream(filename)) {
            // copy the bundled default action pack to a temporary file and load it from there
            File defaultPlugIn = File.createTempFile("DefaultActionPack", ".tmp");
            // The temporary copy is marked for deletion on exit as a backup to the explicit unload
            // and delete in processShutdown.
            defaultPlugIn.deleteOnExit();
            Files.copy(inputStream, defaultPlugIn.toPath(), StandardCopyOption.REPLACE_EXISTING);
            this.actionPackPluginManager.loadActionPack(defaultPlugIn);
            setDefaultActionPackFile(defaultPlugIn);
        } catch (final IOException e) {
            this.logger.log(Level.SEVERE, "Failed to write default action pack!", e);
            System.exit(1);
        }

        manageExtensions(path.toPath(), ".ttdap");

        final File[] directories = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".ttdap");
            }
        });

        // Each matching file is loaded in the order listFiles returns.
        for (final File file : directories) {
            this.actionPackPluginManager.loadActionPack(file);
        }
    }

    /**
     * Returns the stored groups in file order thanks to the LinkedHashMap. It gives an empty map
     * when the file is missing, and it creates the storage directory if it does not exist yet.
     */
    private synchronized Map<String, List<String>> loadTaskGroupsConfiguration() throws IOException {
        String storageDirectory = getStorageDirectory();
        new File(storageDirectory).mkdirs();

        File file = new File(storageDirectory + File.separator + "groups.configuration");
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                final Map<String, List<String>> configuration = new Gson().fromJson(reader,
                        new TypeToken<LinkedHashMap<String, List<String>>>() {
                        }.getType());
                // an empty file yields no configuration
                return configuration != null ? configuration : new LinkedHashMap<>();
            }
        } else {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Overwrites the whole file with a JSON object that maps each group name to its list of task
     * ids. It is synchronized with the loader so a read never meets a half-written file from this
     * instance.
     */
    private synchronized void storeTaskGroupsConfiguration(Map<String, List<String>> configuration) throws IOException {
        String storageDirectory = getStorageDirectory();
        new File(storageDirectory).mkdirs();

        File file = new File(storageDirectory + File.separator + "groups.configuration");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new Gson().toJson(configuration));
        }
    }

    /**
     * Begins a user-initiated activity that still allows idle system sleep, only on macOS and only
     * when none is held yet.
     */
    public synchronized void disableAppNap(String activityDescription) {
        if (getPlatform() == MACOS && activity == null) {
            int[] macVersion = SystemUtil.getMajorMinor();
            int major = macVersion[0];
            int minor = macVersion[1];

            // Needs at least 10.9: for example, 10.8 is skipped, while 11.0 passes because its
            // major version is above 10.
            if (major > 10 || (major == 10 && minor >= 9)) {
                activity = ProcessInfoUtils.beginActivityWithOptions(ProcessInfoUtils.ActivityOption.NSActivityUserInitiatedAllowingIdleSystemSleep, activityDescription);
            }
        }
    }

    public synchronized void enableAppNap() {
        // Ends the held activity and clears the handle, so a later disableAppNap can begin a new
        // one.
        if (getPlatform() == MACOS && activity != null) {
            int[] macVersion = SystemUtil.getMajorMinor();
            int major = macVersion[0];
            int minor = macVersion[1];

            if (major > 10 || (major == 10 && minor >= 9)) {
                ProcessInfoUtils.endActivity(activity);
                activity = null;
            }
        }
    }

    /**
     * Holder class whose static field is initialized on first access, giving lazy and thread-safe
     * creation of the single instance.
     */
    private static class SingletonHolder {
        private static final TaskTillDawnApplication INSTANCE = new TaskTillDawnApplication();
    }
}
