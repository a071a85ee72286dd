/*
 * Boots and runs a desktop task scheduler as a single shared instance. run() checks the stored
 * licence and setup state and may show a modal setup dialog first; continueStartup() then loads
 * action-pack plug-ins, restores task groups from a JSON file, and wires the repository,
 * scheduler, task logger and notification listeners together before starting the scheduler and
 * file-import threads on the event thread. A two-count latch records whether both halves of
 * startup finished, and handleQuit() only tears things down once it has. Export and import
 * handlers block the UI, rewrite ids by reflection and keep the task groups in step, while plug-in
 * actions reach the scheduler and repository only through adapter objects built in
 * getActionExecutor().
 */
package de.welribex.ttd.application;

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
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.executor.PluginActionContextFactory;
import de.welribex.ttd.executor.PluginActionExecutor;
import de.welribex.ttd.impex.TaskArchive;
import de.welribex.ttd.impex.TaskArchiver;
import de.welribex.ttd.impex.exception.UnsupportedArchiveVersionException;
import de.welribex.ttd.listener.TaskEventAdapter;
import de.welribex.ttd.listener.TaskGroupEventListener;
import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.listener.TaskSchedulerEventListener;
import de.welribex.ttd.logging.DefaultTaskLogger;
import de.welribex.ttd.logging.TaskLogger;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.JarActionPackPluginManager;
import de.welribex.ttd.manager.NotificationManager;
import de.welribex.ttd.manager.TaskGroupManager;
import de.welribex.ttd.manager.TrayManager;
import de.welribex.ttd.manager.TriggerEventManager;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.notification.AbstractNotificationListener;
import de.welribex.ttd.notification.BeepNotificationListener;
import de.welribex.ttd.notification.NotificationCenterNotificationListener;
import de.welribex.ttd.notification.SystemLoggerNotificationListener;
import de.welribex.ttd.notification.SystemTrayNotificationListener;
import de.welribex.ttd.notification.SystemTrayTooltipNotificationListener;
import de.welribex.ttd.notification.TextToSpeechNotificationListener;
import de.welribex.ttd.notification.WindowsActionCenterNotificationListener;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.toolbox.ActionToolbox;
import de.welribex.ttd.plugin.preferences.Preferences;
import de.welribex.ttd.repository.CachedTaskRepository;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.TaskScheduler;
import de.welribex.ttd.scheduler.TaskTillDawnTaskScheduler;
import de.welribex.ttd.scheduler.executor.ActionExecutor;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;
import de.welribex.ttd.scheduler.task.trigger.Trigger;
import de.welribex.ttd.storage.JSONTaskStorageProvider;
import de.welribex.ttd.ui.dialog.SetupDialog;
import de.welribex.ttd.ui.frame.GroupListFrame;
import de.welribex.ttd.ui.frame.PreferencesFrame;
import de.welribex.ttd.ui.frame.TaskConfigurationFrame;
import de.welribex.ttd.ui.frame.TaskListFrame;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * Most fields are filled in by continueStartup() or by the Runnable it posts to the event thread,
 * so getters such as getTriggerEventManager(), getTrayManager() and getTaskScheduler() return null
 * until startup has reached the matching step.
 */
public class TaskTillDawnApplication extends AbstractApplication {

  private final Logger logger = Logger.getLogger(TaskTillDawnApplication.class.getName());

  /** Logger for all task related activities. */
  private DefaultTaskLogger taskLogger;

  /** Version of the application. */
  private final double applicationVersion = 2.0;

  /** Name of the application. */
  private final String applicationName = "Task Till Dawn";

  /** Latch used to determine whether the start sequence is completed. */
  private final CountDownLatch startupLatch = new CountDownLatch(2);

  /** Manager instance reference. */
  private NotificationManager notificationManager = new NotificationManager();
  /**
   * Runs on schedulerThread, is created in continueStartup() and is interrupted and awaited in
   * handleQuit().
   */
  private TaskScheduler scheduler;
  private Thread schedulerThread;
  /**
   * Created in run() before any setup dialog, so it already exists whichever path leads into
   * continueStartup().
   */
  private TaskRepository taskRepository;
  /**
   * Must exist before loadPlugIns() and before getActionExecutor() is called for the scheduler,
   * which is why continueStartup() creates it first.
   */
  private ActionPackPluginManager actionPackPluginManager;
  /**
   * Created eagerly so group listeners and the "All tasks" default group can be set up before the
   * scheduler exists.
   */
  private TaskGroupManager taskGroupManager = new TaskGroupManager();
  /**
   * Only assigned inside the startup Runnable on the event thread; the import code calls
   * getTriggerEventManager(), so it relies on startup having reached that point.
   */
  private TriggerEventManager triggerEventManager;
  private TrayManager trayManager;
  private TaskTillDawnApplicationContext applicationContext;

  /**
   * Temporary copy of the bundled action pack written by loadPlugIns(); read and written only
   * through the synchronized accessors and unloaded and deleted in handleQuit().
   */
  private File defaultActionPackFile = null;

  /**
   * Unbounded hand-off between handleOpenFile(String), which may be called from any thread at any
   * time, and fileHandlerThread, which only starts consuming once startup has finished, so earlier
   * requests simply wait here.
   */
  private BlockingQueue<File> filesToOpen = new LinkedBlockingQueue<>();
  /**
   * Daemon consumer of filesToOpen, started near the end of startup.
   */
  private Thread fileHandlerThread;

  /**
   * The holder class is initialised on first call, so the single instance is created lazily and,
   * by the JVM's class-initialisation rules, only once even under concurrent calls.
   */
  public static TaskTillDawnApplication getInstance() {

    return SingletonHolder.INSTANCE;
  }

  /**
   * Constructor is not public because this is a singleton.
   */
  private TaskTillDawnApplication() { super(); }

  /**
   * Runs the application.
   *
   * @param args the application arguments
   */
  public void run(String[] args) {

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Application " + getApplicationName() + " " + getApplicationVersion() + " started!");
    }

    // Task files live in a "Tasks" folder below the platform storage directory; the repository is
    // created before the licence check so it is available to continueStartup() on either path.
    this.taskRepository = new CachedTaskRepository(new JSONTaskStorageProvider(this.getStorageDirectory() + File.separator + "Tasks"));

    // The licence counts as accepted only when a nonzero acceptance date is stored and the
    // accepted version equals 1; for example a stored date with version 0 still yields false and
    // the setup dialog is shown with the licence step.
    boolean licenseAccepted = this.getPreferences().getLong("licenceAcceptedDate", 0) != 0 && this.getPreferences().getInt("acceptedLicenceVersion", 0) == 1;
    // The setup assistant is shown unless the stored value is exactly 2, so a missing preference
    // (default 0) shows it.
    boolean showSetupAssistant = this.getPreferences().getInt("setupAssistantLastRun", 0) != 2;

    // With nothing to ask, startup continues directly on the calling thread; otherwise it
    // continues on the event thread after the dialog closes.
    if (licenseAccepted && !showSetupAssistant) {

      this.continueStartup(args);

    } else {

      // Show setup assistant to update license or setup
      EventQueue.invokeLater(new Runnable() {

        @Override
        public void run() {

          // The third argument is true only when the licence still needs accepting; because the
          // dialog is application-modal, setVisible blocks here until the user closes it, so the
          // check below sees the final answer.
          SetupDialog setupDialog = new SetupDialog(null, Dialog.ModalityType.APPLICATION_MODAL, !licenseAccepted);
          setupDialog.setLocationRelativeTo(null);
          setupDialog.setVisible(true);

          // Declining ends the process with status 0 and continueStartup() never runs.
          if (setupDialog.isLicenceAccepted()) {
            TaskTillDawnApplication.this.continueStartup(args);
          } else {
            // Stop application
            System.exit(0);
          }
        }
      });
    }
  }

  /**
   * Continues loading the application for finishing the startup process.
   *
   * @param args the application arguments
   */
  private void continueStartup(String[] args) {

    // First of the two latch counts; it marks that the licence stage is passed, while the second
    // count at the end of the event-thread block marks full startup.
    this.startupLatch.countDown();

    // The plug-in manager has to exist before loadPlugIns() and before getActionExecutor() is
    // called for the scheduler a few steps below.
    this.actionPackPluginManager = new JarActionPackPluginManager(this.getPlatform());
    this.loadPlugIns();

    // This snapshot is used both to filter stored group entries and to fill the default group.
    List<Task> taskList = this.taskRepository.listTasks();

    // Load task groups from the stored configuration
    try {

      // Stored entries are kept only for tasks that exist; for example a file holding
      // {"Work":["a","b"]} with only task "a" in the repository yields group Work containing just
      // "a". Groups are created even if none of their tasks survive.
      Map<String, List<String>> groupsConfiguration = this.loadTaskGroupsConfiguration();

      for (String groupName : groupsConfiguration.keySet()) {

        this.taskGroupManager.addGroup(groupName);

        for (String taskId : groupsConfiguration.get(groupName)) {

          // Linear search through the whole task list for each stored id; the break stops at the
          // first match so an id is added at most once per entry.
          for (Task task : taskList) {

            if (task.getId().equals(taskId)) {

              this.taskGroupManager.addTask(groupName, taskId);
              break;
            }
          }
        }
      }
    } catch (IOException $ex) {

      // On a read failure startup continues with only the default group below.
      this.logger.log(Level.WARNING, "Failed to load task list configuration!", $ex);
    }

    // The default group is added after the stored groups and receives every task; later additions
    // come from the repository listener registered in addTaskRepositoryEventListener().
    this.taskGroupManager.addGroup("All tasks");

    // Add all tasks to the default task group
    for (Task task : taskList) {
      this.taskGroupManager.addTask("All tasks", task.getId());
    }

    this.applicationContext = new TaskTillDawnApplicationContext(this);

    // Create task scheduler
    this.scheduler = new TaskTillDawnTaskScheduler(this.taskRepository, this.getActionExecutor());

    // Notification listeners
    this.initNotificationListeners();

    // Task logger
    this.taskLogger = new DefaultTaskLogger(this.getStorageDirectory() + File.separator + "Logs", this.taskRepository, this.actionPackPluginManager);

    // Add listeners
    this.addSchedulerEventListener();
    // addSchedulerEventListener() just above and addTaskRepositoryEventListener() both register
    // taskLogger, so all three calls must stay after the logger is constructed.
    this.addTaskGroupManagerEventListener();
    this.addTaskRepositoryEventListener();

    // Read once on this thread and captured as final for the event-thread Runnable below.
    final boolean paused = this.getPreferences().getBoolean("pauseTaskManager", false);

    EventQueue.invokeLater(new Runnable() {
      public void run() {

        // Keeps the menu check mark in line with the stored pause state before the scheduler
        // starts.
        TaskTillDawnApplication.this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", paused);

        // Continue loading GUI elements
        TaskTillDawnApplication.this.trayManager = new TrayManager(TaskTillDawnApplication.this.applicationContext);

        // Start scheduler thread
        TaskTillDawnApplication.this.scheduler.setPaused(paused);
        // The pause flag is set before the thread starts, so a scheduler stored as paused never
        // runs a single unpaused cycle.
        TaskTillDawnApplication.this.schedulerThread = new Thread(TaskTillDawnApplication.this.scheduler, "TaskScheduler");
        TaskTillDawnApplication.this.schedulerThread.start();

        // Start trigger manager
        TaskTillDawnApplication.this.triggerEventManager = new TriggerEventManager(TaskTillDawnApplication.this.getPlatform(), TaskTillDawnApplication.this.scheduler);

        // File handler thread
        TaskTillDawnApplication.this.fileHandlerThread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // Each take() blocks until a file is queued; an interrupt during take() leaves the
              // loop through the catch below, and as a daemon the thread does not keep the JVM
              // alive.
              while (!Thread.interrupted()) {
                File fileToOpen = TaskTillDawnApplication.this.filesToOpen.take();
                // Calls the private File overload, which checks the file and hands the import back
                // to the event thread.
                TaskTillDawnApplication.this.handleOpenFile(fileToOpen);
              }
            } catch (InterruptedException $ex) {
              $ex.printStackTrace();
            }
          }
        });
        TaskTillDawnApplication.this.fileHandlerThread.setDaemon(true);
        TaskTillDawnApplication.this.fileHandlerThread.start();

        // Finished startup
        TaskTillDawnApplication.this.startupLatch.countDown();

        // The task list window opens by default unless the preference is set to false.
        if (TaskTillDawnApplication.this.getPreferences().getBoolean("showTasklistOnStartup", true)) {
          TaskTillDawnApplication.this.handleOpenTaskListWindow();
        }

        // Unblock UI
        TaskTillDawnApplication.this.getUIManager().setUiBlocked(false);

        // Fire startup notification
        TaskTillDawnApplication.this.getNotificationManager()
         .fireNotification(TaskTillDawnApplication.this.getLocalizedString("notification.applicationStarted.name"),
            TaskTillDawnApplication.this.getLocalizedString("notification.applicationStarted.title"),
            TaskTillDawnApplication.this.getLocalizedString("notification.applicationStarted.message", new Object[]{TaskTillDawnApplication.this.getApplicationName() + " " + TaskTillDawnApplication.this.getApplicationVersion()}),
            NotificationManager.NotificationType.INFO);

        // Runs after the UI is unblocked so any feedback prompt can be answered.
        TaskTillDawnApplication.this.handleStartupUserInteraction();

        // Update checks are off unless the preference is explicitly enabled.
        if (TaskTillDawnApplication.this.getPreferences().getBoolean("checkForUpdatesOnStartup", false)) {
          ApplicationUtilities.checkForUpdates(false);
        }
      }
    });
  }

  /**
   * Asks for feedback on certain application starts.
   */
  private void handleStartupUserInteraction() {

    // Prompts only on selected starts: for example the 15th, 50th, 100th and 150th starts prompt,
    // the 30th does not.
    int startupCount = this.getApplicationStartupCount();

    // Excludes a count of 0, which would otherwise pass the modulo test.
    if (startupCount > 0) {
      if (startupCount ==  15 || startupCount % 50 == 0) {
        // Once the feedbackSent preference is true, no further prompts appear.
        if (!this.getPreferences().getBoolean("feedbackSent", false)) {
          ApplicationUtilities.sendFeedback(85, true);
        }
      }
    }
  }

  /**
   * Every group or membership change rewrites the whole groups file, so the file always mirrors
   * groupsMap() after the last event.
   */
  private void addTaskGroupManagerEventListener() {

    this.taskGroupManager.addTaskGroupEventListener(new TaskGroupEventListener() {

      /**
       * Stores current task group configuration.
       */
      private void storeConfiguration() {

        // Write failures are only printed; the in-memory groups keep the change and the next event
        // tries to write again.
        try {
          TaskTillDawnApplication.this.storeTaskGroupsConfiguration(TaskTillDawnApplication.this.taskGroupManager.groupsMap());
        } catch (IOException $ex) {
          $ex.printStackTrace();
        }
      }

      // Per-group state is stored under keys built from the group name, so a later group with the
      // same name would otherwise inherit the old window state and view options.
      private void removeGroupPreferences(String group) {

        TaskTillDawnApplication.this.getUIManager().removeStoredWindowState("GroupListFrame." + group);
        TaskTillDawnApplication.this.getPreferences().remove("group_viewOptions." + group);
      }

      @Override
      public void taskAdded(String group, String taskId, int position) {

        this.storeConfiguration();
      }

      @Override
      public void taskMoved(String group, String taskId, int fromPosition, int toPosition) {

        this.storeConfiguration();
      }

      @Override
      public void taskRemoved(String group, String taskId, int position) {

        this.storeConfiguration();
      }

      @Override
      public void groupAdded(String group, int position) {

        this.storeConfiguration();
      }

      @Override
      public void groupMoved(String group, int fromPosition, int toPosition) {

        this.storeConfiguration();
      }

      @Override
      public void groupRemoved(final String group, int position) {

        this.storeConfiguration();

        EventQueue.invokeLater(new Runnable() {
          @SuppressWarnings("unchecked")
          @Override
          public void run() {

            // The manager returns windows of a wider type; the raw double cast narrows the list to
            // GroupListFrame.
            List<GroupListFrame> windows = (List<GroupListFrame>) (List) TaskTillDawnApplication.this.getUIManager().getRegisteredApplicationWindows(GroupListFrame.class);

            for (GroupListFrame gw : windows) {

              // Only windows that are group windows and show the removed group are closed.
              if (gw.isGroupWindow() && group.equals(gw.getSelectedGroup())) {

                // The listener is attached before dispose() so the preferences are also removed
                // from windowClosed once that window has closed.
                gw.addWindowListener(new WindowAdapter() {
                  @Override
                  public void windowClosed(WindowEvent e) {

                    removeGroupPreferences(group);
                  }
                });
                gw.dispose();
              }
            }

            // Also runs when no window showed the group, so stored state is cleared in every case.
            removeGroupPreferences(group);
          }
        });
      }
    });
  }

  private void addTaskRepositoryEventListener() {

    // The task logger listens first, then the group synchronisation listener below.
    this.taskRepository.addTaskRepositoryEventListener(this.taskLogger);

    // Add listener for adding tasks to task groups
    this.taskRepository.addTaskRepositoryEventListener(new TaskRepositoryEventListener() {

      @Override
      public void taskUpdated(Task task) { }

      @Override
      public void taskMetadataUpdated(Task task, TaskMetadata taskMetadata) { }

      @Override
      public void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata) { }

      @Override
      public void taskAdded(Task task) {

        // Every task added to the repository, imported ones included, joins the default group.
        TaskTillDawnApplication.this.taskGroupManager.addTask("All tasks", task.getId());
      }

      @Override
      public void taskRemoved(Task task) {

        // The single-argument overload is used, removing the task id from the groups it belongs to
        // rather than from one named group.
        TaskTillDawnApplication.this.taskGroupManager.removeTask(task.getId());
      }
    });
  }

  /**
   * Pausing or resuming from any source, the menu or a plug-in action alike, ends up here, which
   * writes the pause preference and updates the menu check mark.
   */
  private void addSchedulerEventListener() {

    this.scheduler.addTaskSchedulerListener(new TaskSchedulerEventListener() {
      @Override
      public void schedulingResumed() {

        TaskTillDawnApplication.this.getPreferences().putBoolean("pauseTaskManager", false);
        TaskTillDawnApplication.this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", false);
      }

      @Override
      public void schedulingPaused() {

        TaskTillDawnApplication.this.getPreferences().putBoolean("pauseTaskManager", true);
        TaskTillDawnApplication.this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", true);
      }
    });

    this.scheduler.addTaskEventListener(this.taskLogger);

    this.scheduler.addTaskEventListener(new TaskEventAdapter() {

      @Override
      public void executionStarted(String taskId, String executionId) {

        // Events are matched to tasks by id; if the repository no longer holds the task, no log
        // line or notification is produced.
        Task task = TaskTillDawnApplication.this.taskRepository.getTask(taskId);

        if (task != null) {

          TaskTillDawnApplication.this.logger.log(Level.FINE, "Task execution started: " + task.getName());
          TaskTillDawnApplication.this.getNotificationManager()
           .fireNotification(TaskTillDawnApplication.this.getLocalizedString("notification.executionStarted.name"),
              TaskTillDawnApplication.this.getLocalizedString("notification.executionStarted.title"),
              TaskTillDawnApplication.this.getLocalizedString("notification.executionStarted.message", new Object[]{task.getName()}),
              NotificationManager.NotificationType.INFO);
        }
      }

      @Override
      public void executionCanceled(String taskId, String executionId, String errorMessage) {

        Task task = TaskTillDawnApplication.this.taskRepository.getTask(taskId);

        if (task != null) {

          TaskTillDawnApplication.this.logger.log(Level.FINE, "Task execution was canceled: " + task.getName());
          TaskTillDawnApplication.this.getNotificationManager()
           .fireNotification(TaskTillDawnApplication.this.getLocalizedString("notification.executionCanceled.name"),
              TaskTillDawnApplication.this.getLocalizedString("notification.executionCanceled.title"),
              TaskTillDawnApplication.this.getLocalizedString("notification.executionCanceled.message", new Object[]{task.getName()}),
              NotificationManager.NotificationType.WARN);
        }
      }

      @Override
      public void executionEnded(String taskId, String executionId) {

        Task task = TaskTillDawnApplication.this.taskRepository.getTask(taskId);

        if (task != null) {

          TaskTillDawnApplication.this.logger.log(Level.FINE, "Task execution ended: " + task.getName());
          TaskTillDawnApplication.this.getNotificationManager()
           .fireNotification(TaskTillDawnApplication.this.getLocalizedString("notification.executionStopped.name"),
              TaskTillDawnApplication.this.getLocalizedString("notification.executionStopped.title"),
              TaskTillDawnApplication.this.getLocalizedString("notification.executionStopped.message", new Object[]{task.getName()}),
              NotificationManager.NotificationType.INFO);
        }
      }
    });
  }

  /**
   * Returns a reference to the notification manager.
   *
   * @return NotificationManager
   */
  public NotificationManager getNotificationManager() {

    return this.notificationManager;
  }

  /**
   * Returns a reference to the task scheduler.
   *
   * @return TaskScheduler
   */
  public TaskScheduler getTaskScheduler() {

    return this.scheduler;
  }

  public TaskRepository getTaskRepository() {

    return this.taskRepository;
  }

  public TaskGroupManager getTaskGroupManager() {

    return this.taskGroupManager;
  }

  /**
   * Null until the startup Runnable on the event thread has run.
   */
  public TriggerEventManager getTriggerEventManager() {

    return this.triggerEventManager;
  }

  /**
   * Returns a reference to the action pack plug-in manager.
   *
   * @return ActionPackPluginManager
   */
  public ActionPackPluginManager getActionPackPluginManager() {

    return this.actionPackPluginManager;
  }

  /**
   * Returns a reference to the task logger.
   *
   * @return TaskLogger
   */
  public TaskLogger getTaskLogger() {

    return this.taskLogger;
  }

  /**
   * Returns a reference to the system tray manager.
   *
   * @return TrayManager
   */
  public TrayManager getTrayManager() {

    return this.trayManager;
  }

  /**
   * Initialises all known notification listeners
   * without waiting longer than a second for the setup to be finished.
   */
  private void initNotificationListeners() {

    // Clearing first means a repeated call does not register every listener twice.
    this.notificationManager.removeAllListeners();

    Runnable nlRunnable = new Runnable() {

      @Override
      public void run() {

        TaskTillDawnApplication.this.notificationManager.addListener(new NotificationCenterNotificationListener());
        TaskTillDawnApplication.this.notificationManager.addListener(new WindowsActionCenterNotificationListener());
        TaskTillDawnApplication.this.notificationManager.addListener(new SystemTrayNotificationListener());
        TaskTillDawnApplication.this.notificationManager.addListener(new TextToSpeechNotificationListener());
        TaskTillDawnApplication.this.notificationManager.addListener(new SystemTrayTooltipNotificationListener());
        TaskTillDawnApplication.this.notificationManager.addListener(new SystemLoggerNotificationListener());
        TaskTillDawnApplication.this.notificationManager.addListener(new BeepNotificationListener());

        for (AbstractNotificationListener nl : TaskTillDawnApplication.this.notificationManager.getListeners()) {

          // Unavailable listeners are left in the manager without their enabled state being
          // touched.
          if (nl.isAvailable()) {

            if (nl.isEditable()) {
              // Editable listeners read the "listener." + name preference, falling back to their
              // own default; non-editable ones always use the default.
              nl.setEnabled(TaskTillDawnApplication.this.getPreferences().getBoolean("listener." + nl.getName(), nl.isDefaultEnabled()));
            } else {
              nl.setEnabled(nl.isDefaultEnabled());
            }
          }
        }
      }
    };

    // Setup runs on a separate daemon thread so a slow listener constructor cannot hold up exit.
    Thread nlThread = new Thread(nlRunnable);
    nlThread.setDaemon(true);
    nlThread.start();

    // Wait for a short period of time
    try {
      // Waits at most 1000 ms; after that startup proceeds while the thread may still be adding
      // listeners, and an interrupt simply ends the wait early.
      nlThread.join(1000);
    } catch (InterruptedException $ex) { }
  }

  /**
   * Dispatches select-all event to the frontmost window.
   */
  @Override
  public void handleSelectAll() {

    // The frontmost registered window handles select-all itself when it is a task list, group list
    // or about box; any other window, or none, falls through to the superclass.
    AbstractApplicationWindow window = this.getUIManager().getFrontmostWindow();

    if (window != null) {

      if (window instanceof TaskListFrame || window instanceof GroupListFrame) {

        ((TaskListFrame) window).handleSelectAll();
        return;

      } else if (window instanceof AboutBoxFrame) {

        ((AboutBoxFrame) window).handleSelectAll();
        return;
      }
    }

    super.handleSelectAll();
  }

  /**
   * Opens the task list window or brings it to the front.
   */
  public void handleOpenTaskListWindow() {

    // Only one task list window is kept; later calls bring the last registered one to the front.
    if (!this.getUIManager().hasRegisteredApplicationWindow(TaskListFrame.class)) {

      TaskListFrame frame = new TaskListFrame(this.applicationContext);
      this.getUIManager().registerApplicationWindow(frame);
      this.getUIManager().showWindow(frame);

    } else {

      TaskListFrame frame = (TaskListFrame) this.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
      this.getUIManager().showWindow(frame);
    }
  }

  @SuppressWarnings("unchecked")
  public void handleOpenGroupWindow(String group) {

    // Check if window for group is already shown
    List<GroupListFrame> windows = (List<GroupListFrame>) (List) this.getUIManager().getRegisteredApplicationWindows(GroupListFrame.class);

    // An open window for the same group is reused instead of creating a second one.
    for (GroupListFrame g : windows) {

      if (g.isGroupWindow() && g.getSelectedGroup().equals(group)) {

        this.getUIManager().showWindow(g);
        return;
      }
    }

    GroupListFrame ngw = new GroupListFrame(this.applicationContext, group);
    boolean isPositionOK = true;

    // Cascading applies only when no stored window state exists. The new window takes the size of
    // the last group window, or else the task list window, offset by 20 dots; with a reference at
    // (100, 80) and getPixelsForDots(20) returning 20 it opens at (120, 100).
    if (!getUIManager().isStoredWindowStateAvailable(ngw)) {

      AbstractApplicationWindow rw = getUIManager().getLastRegisteredApplicationWindow(GroupListFrame.class);

      if (rw == null) {
        rw = this.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
      }

      if (rw != null) {

        int x = rw.getX();
        int y = rw.getY();

        ngw.setLocation(x + this.getUIManager().getPixelsForDots(20), y + this.getUIManager().getPixelsForDots(20));
        ngw.setSize(rw.getSize());
        isPositionOK = false;
      }
    }

    this.getUIManager().registerApplicationWindow(ngw);
    // isPositionOK is false exactly when the location and size were set just above.
    this.getUIManager().showWindow(ngw, isPositionOK);
  }

  public void handlePreferences() {

    // While the UI is blocked, for example during import or export, the request is refused with a
    // beep.
    if (!this.getUIManager().isUiBlocked()) {

      if (!this.getUIManager().hasRegisteredApplicationWindow(PreferencesFrame.class)) {

        PreferencesFrame frame = new PreferencesFrame(this.taskRepository);
        this.getUIManager().registerApplicationWindow(frame);
        this.getUIManager().showWindow(frame);

      } else {

        PreferencesFrame frame = (PreferencesFrame) this.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class);
        this.getUIManager().showWindow(frame);
      }
    } else {
      Toolkit.getDefaultToolkit().beep();
    }
  }

  @Override
  public void handleOpenFile(String filename) {

    // A null name is ignored; anything else is only queued here, and the file is checked when the
    // handler thread takes it.
    if (filename != null) {
      this.filesToOpen.add(new File(filename));
    }
  }

  private void handleOpenFile(final File fileToOpen) {

    // Files that do not exist or do not end in ".ttdta" are dropped without a message; accepted
    // files are imported on the event thread.
    if (fileToOpen.exists() && fileToOpen.getName().endsWith(".ttdta")) {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          TaskTillDawnApplication.this.handleImportTaskArchive(fileToOpen);
        }
      });
    }
  }

  /**
   * Exports all tasks as task-archive.
   */
  public void handleExportTaskArchive() {

    // Exports every task currently in the repository.
    this.handleExportTaskArchive(this.taskRepository.listTasks());
  }


  /**
   * Exports selected tasks as task-archive.
   */
  public void handleExportTaskArchive(List<Task> tasks) {

    try {

      // The UI stays blocked for the whole export; the finally block unblocks it even on the early
      // returns below.
      this.getUIManager().setUiBlocked(true);

      String initialDir = this.getPreferences().get("application_last_directory.export", null);
      // A remembered directory that no longer exists is discarded so the dialog starts from its
      // default location.
      if (initialDir != null && !new File(initialDir).exists()) { initialDir = null; }

      // An invisible throwaway frame serves as the dialog owner and is disposed right after the
      // dialog returns.
      JFrame $parentFrame = new JFrame();
      $parentFrame.setVisible(false);

      JExtendedSaveDialog $fsd = new JExtendedSaveDialog(this.getLocalizedString("dialog.SaveDialog.title.archive"));
      File outputFile = $fsd.showSaveDialog($parentFrame, null, initialDir, ".ttdta");

      $parentFrame.dispose();

      // Check if filename was returned
      if (outputFile != null) {

        if (outputFile.getParent() != null) {
          this.getPreferences().put("application_last_directory.export", outputFile.getParent());
        }

        boolean hasExtension = true;

        // The extension is appended when missing, for example "backup" becomes "backup.ttdta", and
        // the append is recorded in hasExtension.
        if (!outputFile.getName().endsWith(".ttdta")) {
          hasExtension = false;
          outputFile = new File(outputFile.getPath() + ".ttdta");
        }

        // Ask for confirmation if file is already existing
        if (outputFile.exists()) {

          // On macOS the overwrite question is asked only when the extension was appended here; on
          // other platforms it is asked whenever the file exists.
          if (this.getPlatform() != Platform.MACOS || hasExtension == false) {

            JExtendedDialog $dialog = new JExtendedDialog(this.getLocalizedString("dialog.FileExistsDialog.title"),
                       this.getLocalizedString("dialog.FileExistsDialog.message"), 2);

            Object $options[] = {this.getLocalizedString("common.button.ok"), this.getLocalizedString("common.button.cancel")};

            $dialog.setOptions($options);
            $dialog.setInitialValue($options[1]);
            Object $result = $dialog.showDialog();

            // Any answer other than OK, including closing the dialog (null), cancels the export.
            if ($result == null || !$result.equals(this.getLocalizedString("common.button.ok"))) {
              return;
            }
          }
        }
      } else {
        // Operation canceled
        return;
      }

      // The archive records the application version and platform, and its maps are keyed by task
      // id and schedule id.
      TaskArchive archive = new TaskArchive(this.getApplicationVersion(), this.getPlatform());

      for (Task task : tasks) {

        archive.getTasks().put(task.getId(), task);
        // Metadata is looked up per task and per schedule, so a missing entry is stored as
        // whatever the repository returns for it.
        archive.getTaskMetadata().put(task.getId(), this.taskRepository.getTaskMetadata(task.getId()));

        for (AbstractSchedule schedule : task.getSchedules()) {
          archive.getScheduleMetadata().put(schedule.getId(), this.taskRepository.getScheduleMetadata(schedule.getId()));
        }
      }

      try {
        // Failures are logged and shown in a dialog; a successful export shows no message.
        TaskArchiver.archive(archive, outputFile);
      } catch (IOException $ex) {
        this.logger.log(Level.WARNING, "Failed to archive task-archive!", $ex);

        JExtendedDialog e = new JExtendedDialog(this.getLocalizedString("dialog.ExportFailedDialog.title"),
                  this.getLocalizedString("dialog.ExportFailedDialog.message", new Object[]{$ex.getLocalizedMessage()}), 0);

        e.showDialog();
      }
    } finally {

      this.getUIManager().setUiBlocked(false);
    }
  }

  /**
   * Imports a task-archive from disk.
   */
  public void handleImportTaskArchive() {

    try {

      // Blocks the UI while choosing a file and importing, with the finally block unblocking it
      // again.
      this.getUIManager().setUiBlocked(true);

      JFrame $parentFrame;
      String initialDir = this.getPreferences().get("application_last_directory.import", null);
      // A stale remembered directory is dropped, as in the export handler.
      if (initialDir != null && !new File(initialDir).exists()) { initialDir = null; }

      $parentFrame = new JFrame();
      $parentFrame.setVisible(false);

      JExtendedOpenDialog $fod = new JExtendedOpenDialog(this.getLocalizedString("dialog.OpenDialog.title.archive"));
      File[] $inputFiles = $fod.showOpenDialog($parentFrame, null, initialDir, ".ttdta", false);

      $parentFrame.dispose();

      File $imputFile = null;

      // Check if filename was returned
      if ($inputFiles != null && $inputFiles.length == 1) {
        $imputFile = $inputFiles[0];
      }

      // Check if a file was selected
      if ($imputFile != null) {

        if ($imputFile.getParent() != null) {
          this.getPreferences().put("application_last_directory.import", $imputFile.getParent());
        }

        // The chosen directory is remembered before delegating to the File overload, which does
        // the actual import.
        this.handleImportTaskArchive($imputFile);
      }
    } finally {

      this.getUIManager().setUiBlocked(false);
    }
  }

  public void handleImportTaskArchive(File file) {

    try {

      // Reading the archive may throw IOException, JsonSyntaxException or
      // UnsupportedArchiveVersionException, each handled by the catch blocks at the end.
      TaskArchive archive = TaskArchiver.unarchive(file);

      // Remove previously imported tasks from the import group
      List<String> importedTasks = this.taskGroupManager.listTasksOfGroup(this.getLocalizedString("application.importTaskGroup"));
      int taskImportCount = 0;

      // The import group is emptied first so that afterwards it lists only this import's tasks; a
      // null list is skipped.
      if (importedTasks != null) {
        for (String taskId : importedTasks) {
          this.taskGroupManager.removeTask(this.getLocalizedString("application.importTaskGroup"), taskId);
        }
      }

      // Import tasks from archive
      for (String importedTaskId : archive.getTasks().keySet()) {

        // A task keeps its archived id unless the repository already holds a task with that id.
        boolean changeTaskId = false;

        // Check if id was already taken
        if (this.taskRepository.getTask(importedTaskId) != null) {
          changeTaskId = true;
        }

        // Get the imported task
        Task task = archive.getTasks().get(importedTaskId);

        // Set default task id
        Field taskIdField = task.getClass().getDeclaredField("id");
        // The id is written by reflection on a field named "id" declared by the task's runtime
        // class, taking a fresh repository id on a clash.
        taskIdField.setAccessible(true);

        if (changeTaskId) {
          taskIdField.set(task, this.taskRepository.nextId());
        } else {
          taskIdField.set(task, importedTaskId);
        }

        // Continue task name refactoring
        boolean refactorName = true;

        // Repeats until the name is free, comparing trimmed names. If "Backup" exists the task
        // becomes "Backup" plus the localized copy suffix; if that also exists, the suffix is
        // appended again on the next pass.
        while (refactorName) {

          refactorName = false;

          // Check if task name was already taken
          for (Task t : this.taskRepository.listTasks()) {
            if (t.getName().trim().equals(task.getName().trim())) {

              refactorName = true;
              // A renamed copy is built and the loop restarts, checking the whole repository
              // again.
              task = new Task.TaskBuilder(task)
               .withName(task.getName() + " " + this.getLocalizedString("application.importedCopy"))
               .build();
              break;
            }
          }

          // Reached only on a pass that found no clash; the break at the end leaves the while loop
          // after exactly one import.
          if (!refactorName) {
            // Name of the task is unique/free

            // Continue metadata extraction
            TaskMetadata taskMetadata = archive.getTaskMetadata().get(importedTaskId);
            // Metadata is fetched under the archived id and re-pointed by reflection to the task's
            // current id; if the archive holds no metadata for the task, the call fails with a
            // NullPointerException, which leads to the import-failed dialog.
            Field taskMetadataTaskIdField = taskMetadata.getClass().getDeclaredField("taskId");
            taskMetadataTaskIdField.setAccessible(true);

            taskMetadataTaskIdField.set(taskMetadata, task.getId());

            // Handle non imported triggers
            List<AbstractSchedule> newSchedules = new ArrayList<>();

            for (AbstractSchedule schedule : task.getSchedules()) {

              // Trigger schedules whose class the trigger manager cannot handle are dropped; all
              // other schedules are kept.
              if ((schedule instanceof Trigger)) {

                Trigger trigger = (Trigger) schedule;

                if (!this.getTriggerEventManager().canHandleEvent(trigger.getClass())) {
                  continue;
                }
              }

              newSchedules.add(schedule);
            }

            // The task is rebuilt with the filtered schedule list wrapped in an
            // ImmutableArrayList.
            task = new Task.TaskBuilder(task).withSchedules(new ImmutableArrayList<>(newSchedules)).build();

            // Rebuild meta data list for updated schedule ids
            List<ScheduleMetadata> archivedScheduleMetadata = new ArrayList<>();

            for (AbstractSchedule schedule : task.getSchedules()) {

              // The archived id is captured before any rewrite, because the schedule metadata in
              // the archive is keyed by it.
              String importedScheduleId = schedule.getId();

              // Schedule ids are renewed only when the task id was renewed, by reflection on the
              // field declared in AbstractSchedule.
              if (changeTaskId) {

                Field scheduleIdField = AbstractSchedule.class.getDeclaredField("id");
                scheduleIdField.setAccessible(true);
                scheduleIdField.set(schedule, this.taskRepository.nextId());
              }

              // Metadata is carried over only when the archive has an entry for the old schedule
              // id, and that entry is re-pointed to the schedule's current id.
              if (archive.getScheduleMetadata().get(importedScheduleId) != null) {

                ScheduleMetadata scheduleMetadata = archive.getScheduleMetadata().get(importedScheduleId);
                Field scheduleId = scheduleMetadata.getClass().getDeclaredField("scheduleId");
                scheduleId.setAccessible(true);
                scheduleId.set(scheduleMetadata, schedule.getId());

                archivedScheduleMetadata.add(scheduleMetadata);
              }
            }

            // Import task
            this.taskRepository.addTask(task, taskMetadata, archivedScheduleMetadata);
            // Each imported task joins the import group, whose name comes from the localized
            // strings, in addition to the default group that the repository listener adds.
            this.taskGroupManager.addTask(this.getLocalizedString("application.importTaskGroup"), task.getId());

            // Counts only tasks that reached the repository; the count is shown in the success
            // dialog.
            taskImportCount++;
            break;
          }
        }
      }

      // Print success message
      JExtendedDialog e = new JExtendedDialog(this.getLocalizedString("dialog.ImportSuccessDialog.title"),
              this.getLocalizedString("dialog.ImportSuccessDialog.message", new Object[]{Integer.valueOf(taskImportCount)}), 1);
      // The success dialog appears only if every archived task was processed; tasks added before a
      // failure stay imported while the failure dialog is shown instead.
      e.showDialog();

    } catch (NullPointerException | IOException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | IllegalStateException | JsonSyntaxException $ex) {
      // Reflection, JSON and I/O problems are all reported as one import-failed dialog showing the
      // exception's message.
      this.logger.log(Level.WARNING, "Failed to unarchive task-archive!", $ex);

      JExtendedDialog e = new JExtendedDialog(this.getLocalizedString("dialog.ImportFailedDialog.title"),
              this.getLocalizedString("dialog.ImportFailedDialog.message", new Object[]{$ex.getLocalizedMessage()}), 0);

      e.showDialog();
    } catch (UnsupportedArchiveVersionException $ex) {

      // Archives with an unsupported version get their own dialog and are not logged.
      JExtendedDialog e = new JExtendedDialog(this.getLocalizedString("dialog.VersionConflictDialog.title"),
              this.getLocalizedString("dialog.VersionConflictDialog.message", new Object[]{$ex.getLocalizedMessage()}), 0);
      e.showDialog();
    }
  }

  public void handleNewTask() {

    String group = null;

    AbstractApplicationWindow currentWindow = this.getUIManager().getFrontmostWindow();

    // A new task is preselected for the group shown in the frontmost task list window; otherwise
    // the group stays null.
    if (currentWindow != null && currentWindow instanceof TaskListFrame) {
      group = ((TaskListFrame) currentWindow).getSelectedGroup();
    }

    // The reference window is looked up before the new frame is registered, so a frame never
    // cascades from itself.
    AbstractApplicationWindow rw = this.getUIManager().getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);

    TaskConfigurationFrame frame = new TaskConfigurationFrame(this.applicationContext, group);
    this.getUIManager().registerApplicationWindow(frame);

    if (rw == null) {

      this.getUIManager().showWindow(frame);

    } else {

      int x = rw.getX();
      int y = rw.getY();
      int w = rw.getWidth();
      int h = rw.getHeight();

      // Cascades 20 dots down and right of the last configuration window and copies its size; the
      // first such window uses the default placement.
      frame.setLocation(x + this.getUIManager().getPixelsForDots(20), y + this.getUIManager().getPixelsForDots(20));
      frame.setSize(new Dimension(w, h));
      this.getUIManager().showWindow(frame, false);
    }
  }

  /**
   * Starts sending feedback.
   */
  public void handleFeedback() {

    ApplicationUtilities.sendFeedback(85, false);
  }

  /**
   * Opens donate link in default browser.
   */
  public void handleDonation() {

    try {
      // Both a false result and an IOException are ignored, so a missing browser leaves no
      // message.
      this.openURL(this.getLocalizedString("application.url.donateUrl"));
    } catch (IOException $ex) { }
  }

  /**
   * Opens about box window.
   */
  public void handleAbout() {

    if (!this.getUIManager().isUiBlocked()) {

      // The about box is kept single like the task list window, and the request is refused with a
      // beep while the UI is blocked.
      if (!this.getUIManager().hasRegisteredApplicationWindow(AboutBoxFrame.class)) {

        AboutBoxFrame frame = new AboutBoxFrame(85);
        this.getUIManager().registerApplicationWindow(frame);
        this.getUIManager().showWindow(frame);

      } else {

        AboutBoxFrame frame = (AboutBoxFrame) this.getUIManager().getLastRegisteredApplicationWindow(AboutBoxFrame.class);
        this.getUIManager().showWindow(frame);
      }
    } else {
      Toolkit.getDefaultToolkit().beep();;
    }
  }

  /**
   * Tries to open this URL address in the default browser or mail client.
   *
   * @param url Web address
   * @return boolean Tells whether the URL was successfully opened
   */
  public boolean openURL(String url) throws IOException {

    if (Desktop.isDesktopSupported()) {

      try {

        // "mailto:" addresses go to the mail client; everything else goes to the browser.
        if (url.startsWith("mailto:")) {
          Desktop.getDesktop().mail(new URI(url));
        } else {
          Desktop.getDesktop().browse(new URI(url));
        }

        // True once the desktop call returns; an IOException from it is passed on to the caller,
        // while a malformed URI is logged and yields false.
        return true;
      } catch (URISyntaxException $ex) {
        this.logger.log(Level.INFO, "Could not open url \"" + url + "\"!", $ex);
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Handles pause menu item.
   */
  public void handlePauseTaskManager() {

    // The new state is the opposite of the stored preference, not of the scheduler's own flag.
    boolean pause = !this.getPreferences().getBoolean("pauseTaskManager", false);

    if (pause) {

      AbstractApplicationWindow rw = this.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
      // Confirmation is asked only when pausing; resuming happens without a dialog.
      JExtendedDialog dialog = new JExtendedDialog(this.getLocalizedString("dialog.PauseTaskScheduler.title"),
              this.getLocalizedString("dialog.PauseTaskScheduler.message"), 3);

      Object $options[] = {this.getLocalizedString("common.button.ok"), this.getLocalizedString("common.button.cancel")};
      dialog.setOptions($options);
      dialog.setInitialValue($options[1]);

      Object result = dialog.showDialog(rw);

      // Any answer other than OK, including closing the dialog, keeps the scheduler running and
      // clears the check mark the menu click may already have set.
      if (!$options[0].equals(result)) {
        // Reset menu item
        this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", false);
        return;
      }
    }

    this.getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", pause);
    // The scheduler's paused and resumed events then store the new preference through the listener
    // in addSchedulerEventListener().
    this.scheduler.setPaused(pause);
  }

  /**
   * Returns the version of the application.
   *
   * @return double
   */
  @Override
  public double getApplicationVersion() {

    return this.applicationVersion;
  }

  /**
   * Returns the name of the application.
   *
   * @return String
   */
  @Override
  public String getApplicationName() {

    // In debug mode the name gets a ".debug" suffix, for example "Task Till Dawn.debug", which
    // also gives debug runs a separate storage directory.
    if (this.isDebug()) {
      return this.applicationName + ".debug";
    }

    return this.applicationName;
  }

  /**
   * Shuts down the application.
   *
   * @return boolean
   */
  @Override
  @SuppressWarnings("unchecked")
  public boolean handleQuit() {

    if (this.logger.isLoggable(Level.FINE)) {
      this.logger.log(Level.FINE, "Application shutting down!");
    }

    // Teardown runs only when both latch counts are done; a quit during setup or before the
    // event-thread block finished skips straight to exit.
    if (this.startupLatch.getCount() == 0) {

      int windowEventId = 0;

      for (AbstractApplicationWindow window : (List<AbstractApplicationWindow>) (List) this.getUIManager().getRegisteredApplicationWindows()) {

        // Open preference windows save their pending changes before shutdown.
        if (window instanceof AbstractPreferencesFrame) {
          ((AbstractPreferencesFrame) window).saveChanges();
        }

        // Trigger window closed listeners to store window frames before systems shuts down
        WindowListener[] wls = window.getWindowListeners();

        for (WindowListener wl : wls) {
          // Each registered window listener's windowClosed is called directly, with event ids 0,
          // 1, 2 and so on, while the windows are still open, so their state gets stored before
          // exit.
          wl.windowClosed(new WindowEvent(window, windowEventId++));
        }
      }

      // Fire notification
      this.getNotificationManager()
       .fireNotification(this.getLocalizedString("notification.applicationExiting.name"),
          this.getLocalizedString("notification.applicationExiting.title"),
          this.getLocalizedString("notification.applicationExiting.message", new Object[]{this.getApplicationName() + " " + this.getApplicationVersion()}),
          NotificationManager.NotificationType.INFO);

      // Interrupt scheduler thread
      this.schedulerThread.interrupt();

      // Wait for 5 seconds tops for the scheduler to shut down
      int tries = 0;

      this.logger.log(Level.FINE, "Waiting for scheduler to shut down...");
      // Polls at most 100 times with 50 ms sleeps, about 5 seconds in all; an interrupt during a
      // sleep stops waiting early.
      while (tries < 100 && this.schedulerThread.isAlive()) {
        try {
          Thread.sleep(50);
          tries++;
        } catch (InterruptedException $ex) {
          break;
        }
      }

      // Disable all notification listeners
      this.logger.log(Level.FINE, "Shutting down notification listeners...");
      // Listeners are disabled only after the exiting notification has been fired.
      AbstractNotificationListener[] listeners = this.getNotificationManager().getListeners();

      for (AbstractNotificationListener nl : listeners) { // Disable all listeners
        nl.setEnabled(false);
      }

      // Clean-up default action pack file
      File actionPackCache = this.getDefaultActionPackFile();

      // The temporary pack is unloaded before its file is deleted.
      if (actionPackCache != null && actionPackCache.exists()) {

        this.actionPackPluginManager.unloadActionPack(actionPackCache);
        actionPackCache.delete();
      }

    } else {
      this.logger.log(Level.FINEST, "Startup latch not reached: " + this.startupLatch.getCount());
    }

    this.logger.log(Level.FINE, "Good bye!");

    // On macOS the method returns true instead of exiting the process; everywhere else it exits
    // with status 0.
    if (this.getPlatform() != Platform.MACOS) {
      System.exit(0);
    }

    return true;
  }

  @Override
  public boolean isAgent() {

    // True only when the system property is exactly "true".
    return "true".equals(System.getProperty("apple.awt.UIElement"));
  }

  private String getStorageDirectory() {

    // Only macOS and Windows get a directory; other platforms, and Windows without APPDATA, get
    // the empty string.
    String storageDirectory = "";

    if (this.getPlatform() == Platform.MACOS) {

      storageDirectory = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + this.getApplicationName();

    } else if (this.getPlatform() == Platform.WINDOWS) {

      String appdata = System.getenv("APPDATA");

      if (appdata != null) {
        storageDirectory = appdata + File.separator + this.getApplicationName();
      }
    }

    return storageDirectory;
  }

  /**
   * Getter method for the defaultActionPackFile variable.
   *
   * @return File
   */
  private synchronized File getDefaultActionPackFile() {
    return this.defaultActionPackFile;
  }

  /**
   * Sets the defaultActionPackFile variable.
   *
   * @param defaultActionPackFile new value for defaultActionPackFile
   */
  private synchronized void setDefaultActionPackFile(File defaultActionPackFile) {
    this.defaultActionPackFile = defaultActionPackFile;
  }

  private void loadPlugIns() {

    // Action packs live in a folder below the storage directory, created here if missing.
    String actionPacksPath = this.getStorageDirectory() + File.separator + "Action Packs";

    File actionPacksDirectory = new File(actionPacksPath);
    actionPacksDirectory.mkdirs();

    // First cache internal action pack to the file system to load it
    try (InputStream actionPack = this.getClass().getResourceAsStream("/resources/actionPacks/de.welribex.ttd.plugin.DefaultActions.ttdap")) {

      // The ".tmp" suffix keeps the copy out of the ".ttdap" filter below, so the bundled pack is
      // loaded once, from this temporary copy.
      File actionPackFileCache = File.createTempFile("CachedDefaultActionPack", ".tmp", actionPacksDirectory);

      Files.copy(actionPack, actionPackFileCache.toPath(), StandardCopyOption.REPLACE_EXISTING);

      this.actionPackPluginManager.loadActionPack(actionPackFileCache);
      // The copy is remembered so handleQuit() can unload and delete it.
      this.setDefaultActionPackFile(actionPackFileCache);

    } catch (IOException $ex) {

      this.logger.log(Level.SEVERE, "Failed to write default action pack!", $ex);
      // Without the bundled pack the application stops with status 1.
      System.exit(1);
    }

    File[] availableActionPackFiles = actionPacksDirectory.listFiles(new FileFilter() {

      @Override
      public boolean accept(File f) {

        return f.getName().endsWith(".ttdap");
      }
    });

    // Load all action packs found in the directory
    for (File actionPackFile : availableActionPackFiles) {
      // Every ".ttdap" file in the folder is passed to the manager in the order listFiles returns
      // them.
      this.actionPackPluginManager.loadActionPack(actionPackFile);
    }
  }

  private ActionExecutor getActionExecutor() {

    // The factory builds one ActionContext per action run, capturing the task, action, workflow
    // variables and status updater for that run.
    return new PluginActionExecutor(this, this.actionPackPluginManager, new PluginActionContextFactory() {
      @Override
      public ActionContext newContext(final Task task, final Action action, final Map<String, Object> variablesMap, final ActionExecutor.StatusUpdater updater) {

        return new ActionContext() {

          @Override
          public Object get(String name) {

            // Always returns null, whatever the name.
            return null;
          }

          @Override
          public Map<String, Object> getWorkflowVariables() {

            // Actions get a new HashMap copy each call, so changes to the returned map do not
            // reach the executor's variables map.
            return new HashMap<String, Object>(variablesMap);
          }

          @Override
          public String getApplicationName() {

            return TaskTillDawnApplication.this.getApplicationName();
          }

          @Override
          public String getCurrentTaskId() {

            return task.getId();
          }

          @Override
          public de.welribex.ttd.plugin.system.Platform getPlatform() {

            // Maps the application's platform to the plug-in platform enum; any value other than
            // the three listed becomes ANY.
            switch (TaskTillDawnApplication.this.getPlatform()) {

              case LINUX:
                return de.welribex.ttd.plugin.system.Platform.LINUX;

              case MACOS:
                return de.welribex.ttd.plugin.system.Platform.MACOS;

              case WINDOWS:
                return de.welribex.ttd.plugin.system.Platform.WINDOWS;

              default:
                return de.welribex.ttd.plugin.system.Platform.ANY;
            }
          }

          @Override
          public de.welribex.ttd.plugin.task.scheduler.TaskScheduler getTaskScheduler() {

            // A new adapter is made per call; it forwards to the live scheduler by task id, and a
            // null task yields false.
            return new de.welribex.ttd.plugin.task.scheduler.TaskScheduler() {

              @Override
              public void setPaused(boolean paused) {

                TaskTillDawnApplication.this.scheduler.setPaused(paused);
              }

              @Override
              public boolean isPaused() {

                return TaskTillDawnApplication.this.scheduler.isPaused();
              }

              @Override
              public boolean isExecuting(de.welribex.ttd.plugin.task.Task task) {

                if (task != null) {
                  return TaskTillDawnApplication.this.scheduler.isExecuting(task.getId());
                }
                return false;
              }

              @Override
              public boolean executeTask(de.welribex.ttd.plugin.task.Task task) {

                if (task != null) {
                  // Execution requests are issued as a TaskTrigger with an empty variables map.
                  return TaskTillDawnApplication.this.scheduler.trigger(task.getId(), TaskTrigger.class, new HashMap<String, Object>());
                }
                return false;
              }

              @Override
              public boolean cancelTaskExecution(de.welribex.ttd.plugin.task.Task task) {

                if (task != null) {
                  return TaskTillDawnApplication.this.scheduler.cancelTaskExecution(task.getId());
                }
                return false;
              }
            };
          }

          @Override
          public de.welribex.ttd.plugin.task.repostitory.TaskRepository getTaskRepository() {

            // Repository adapter for plug-ins, which may remove tasks, look them up by id and
            // check whether they exist; null ids and null tasks yield false or null.
            return new de.welribex.ttd.plugin.task.repostitory.TaskRepository() {

              @Override
              public boolean removeTask(de.welribex.ttd.plugin.task.Task task) {

                if (task != null) {
                  return TaskTillDawnApplication.this.taskRepository.removeTask(task.getId());
                }
                return false;
              }

              @Override
              public de.welribex.ttd.plugin.task.Task getTask(String taskId) {

                if (taskId != null) {

                  final Task localTask = TaskTillDawnApplication.this.taskRepository.getTask(taskId);

                  if (localTask != null) {

                    // The returned wrapper reads the repository task captured here, while
                    // isEnabled and setEnabled go to the repository's metadata on every call.
                    return new de.welribex.ttd.plugin.task.Task() {

                      @Override
                      public String getId() {

                        return localTask.getId();
                      }

                      @Override
                      public String getName() {

                        return localTask.getName();
                      }

                      @Override
                      public String getDescription() {

                        return localTask.getDescription();
                      }

                      @Override
                      public boolean isEnabled() {

                        TaskMetadata md = TaskTillDawnApplication.this.taskRepository.getTaskMetadata(localTask.getId());

                        if (md != null) {
                          return md.isTaskEnabled();
                        } else {
                          // A task without metadata reports false.
                          return false;
                        }
                      }

                      @Override
                      public void setEnabled(final boolean enabled) {

                        TaskTillDawnApplication.this.taskRepository.updateTaskMetadata(localTask.getId(), new TaskRepository.TaskMetadataUpdater() {
                          @Override
                          public TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata) {

                            // Builds a copy of the current metadata with only the enabled flag
                            // changed.
                            return new TaskMetadata.TaskMetadataBuilder(taskMetadata).withTaskEnabled(enabled).build();
                          }
                        });
                      }
                    };
                  }
                }

                return null;
              }

              @Override
              public boolean existsTask(String taskId) {

                if (taskId != null) {
                  return TaskTillDawnApplication.this.taskRepository.getTask(taskId) != null;
                }

                return false;
              }
            };
          }

          @Override
          public Preferences getPreferences() {

            // Preferences are not provided to actions
            return null;
          }

          @Override
          public ActionToolbox getActionToolbox() {

            return new ActionToolbox() {

              @Override
              public String replaceTextVariables(String text) {

                // Two-state scan: plain characters are copied, and text between two opening
                // markers is read as a variable record whose fields are split at the field
                // separator. For example the text "Hi ", marker, "user", separator, "User", marker
                // yields "Hi " plus the value stored under "user".
                StringBuilder sb = new StringBuilder();

                if (text != null) {

                  int MODE_TEXT = 0;
                  int MODE_VARIABLE = 1;

                  int state = MODE_TEXT;

                  StringBuilder varBuffer = null;

                  for (int pos = 0, length = text.length(); pos < length; pos++) {

                    switch (state) {

                      case 0:
                        String currentCharacter = text.substring(pos, pos + 1);

                        // The marker character switches to variable mode and starts a new buffer;
                        // it is never copied to the output.
                        if (currentCharacter.equals("\u001e")) {

                          state = MODE_VARIABLE;
                          varBuffer = new StringBuilder();
                        } else {
                          sb.append(currentCharacter);
                        }

                        break;

                      case 1:
                        currentCharacter = text.substring(pos, pos + 1);

                        if (currentCharacter.equals("\u001e")) {

                          state = MODE_TEXT;
                          // The closing marker ends the record, which is split into key, label,
                          // optional converter name and optional converter data.
                          String varData[] = varBuffer.toString().split("\u001f");

                          // Records with fewer than two fields, such as a key without a label, are
                          // dropped without output.
                          if (varData.length > 1) {

                            String key = varData[0];
                            String label = varData[1]; // Not required for interpreting the variable

                            String converterName = null;
                            if (varData.length > 2) { converterName = varData[2]; }

                            String converterData = null;
                            if (varData.length > 3) { converterData = varData[3]; }

                            // A missing key gives null, which appends nothing unless a converter
                            // turns it into a value.
                            Object data = variablesMap.get(key);

                            if (converterName != null) {

                              try {
                                // The converter receives the raw value and the optional fourth
                                // field; an unknown converter name turns the value into null.
                                data = actionPackPluginManager.getTypeConverterForName(converterName).convert(data, converterData);
                              } catch (UnknownTypeConverterException $ex) {
                                data = null;
                              }
                            }

                            if (data != null) {
                              sb.append(data.toString());
                            }
                          }
                        } else {
                          // Characters inside a record are buffered; a record still open at the
                          // end of the text is discarded.
                          varBuffer.append(currentCharacter);
                        }

                        break;
                    }
                  }
                }

                return sb.toString();
              }

              @Override
              public void updateStatusText(String statusText) {

                // Forwards to the status updater captured for this action run.
                updater.updateStatusText(statusText);
              }
            };
          }
        };
      }
    });
  }

  /**
   * Synchronized with storeTaskGroupsConfiguration() so a read never overlaps a write from a group
   * event.
   */
  private synchronized Map<String, List<String>> loadTaskGroupsConfiguration() throws FileNotFoundException, IOException {

    String dataDir = this.getStorageDirectory();

    // Create missing directories
    new File(dataDir).mkdirs();

    File groupsConfigurationFile = new File(dataDir + File.separator + "groups.configuration");

    if (groupsConfigurationFile.exists()) {

      try (FileReader fr = new FileReader(groupsConfigurationFile)) {

        Gson gson = new Gson();
        // Parsed into a LinkedHashMap so groups come back in the order stored in the file.
        Map<String, List<String>> groups = gson.fromJson(fr, new TypeToken<LinkedHashMap<String, List<String>>>() { }.getType());

        // An empty file yields no map
        if (groups != null) {
          // Gson returns null for an empty file, which falls through to the empty map below.
          return groups;
        }
      }
    }

    // A missing or empty file yields an empty map, so startup continues with only the default
    // group.
    return new LinkedHashMap<String, List<String>>();
  }

  private synchronized void storeTaskGroupsConfiguration(Map<String, List<String>> groups) throws IOException {

    String dataDir = this.getStorageDirectory();

    // Create missing directories
    new File(dataDir).mkdirs();

    File groupsConfigurationFile = new File(dataDir + File.separator + "groups.configuration");

    // The FileWriter truncates the file, so each call replaces the whole configuration with the
    // JSON of the given map.
    try (FileWriter fw = new FileWriter(groupsConfigurationFile)) {

      Gson gson = new Gson();
      fw.write(gson.toJson(groups));
    }
  }

  /**
   * Singleton reference holder class.
   */
  private static class SingletonHolder {

    /** Singleton reference. */
    private static final TaskTillDawnApplication INSTANCE = new TaskTillDawnApplication();
  }
}
