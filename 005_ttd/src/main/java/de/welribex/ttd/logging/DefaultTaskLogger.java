/*
 * Turns scheduler execution events and task repository changes into readable lines in each task's
 * logfile, using the file handling and rollover inherited from SimpleTaskLogger. Execution events,
 * missed schedules and action starts look the task up by id in the repository and log nothing if
 * it is no longer there. When a task is removed, its current logfile and all rolled-over parts are
 * deleted while the inherited mutex is held. Cancel reasons are turned into text by a built-in
 * static localization provider with fixed English wording.
 */
package de.welribex.ttd.logging;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.listener.TaskEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.util.TaskResultUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger, which creates logfiles for every task, logs to them and performs logrotate on them, if they become too large.
 * 
 */
public class DefaultTaskLogger extends SimpleTaskLogger implements TaskEventListener, TaskRepositoryEventListener {

  private TaskRepository repository;
  private ActionPackPluginManager actionPackPluginManager;
  /**
   * SimpleDateFormat is not thread-safe, so scheduleMissed locks on this shared instance around
   * each format call.
   */
  private DateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  /**
   * Shared by all instances. It supplies fixed English texts for result reasons, so the logs do
   * not depend on the application's localization.
   */
  private static LocalizationProvider localizationProvider = new DummyLocalizationProvider();

  public DefaultTaskLogger(String storagePath, TaskRepository repository, ActionPackPluginManager actionPackPluginManager) {
    super(storagePath);
    this.repository = repository;
    this.actionPackPluginManager = actionPackPluginManager;
  }

  @Override
  public void executionStarted(String taskId, String executionId) {
    Task task = repository.getTask(taskId);
    if (task != null) {
      log(task, "Task execution started.");
    }
  }

  @Override
  public void executionCanceled(String taskId, String executionId, ScheduleMetadata.ResultType resultType, ScheduleMetadata.ResultReason resultReason, String resultDetail) {
    Task task = repository.getTask(taskId);
    if (task != null) {
      // The text can be null or empty; for example, KEY_EXECUTION_CANCELED maps to "". In that
      // case the message falls back to "Task execution canceled." without a detail.
      String worker = TaskResultUtil.getLocalizedTextForResult(localizationProvider, resultReason, resultDetail);

      StringBuilder logMessage = new StringBuilder("Task execution canceled");
      // A whitespace-only text counts as empty. A non-empty text is trimmed before it is added
      // after the colon.
      if ((worker != null) && !worker.trim().equals("")) {
        logMessage.append(": ");
        logMessage.append(worker.trim());
      } else {
        logMessage.append(".");
      }

      log(task, logMessage.toString());
    }
  }

  @Override
  public void executionEnded(String taskId, String executionId) {
    Task task = repository.getTask(taskId);
    if (task != null) {
      log(task, "Task execution ended.");
    }
  }

  @Override
  public void scheduleRecalculationStarted(String taskId, String scheduleId) {
    // ignored
  }

  @Override
  public void scheduleRecalculationStopped(String taskId, String scheduleId) {
    // ignored
  }

  @Override
  public void scheduleMissed(String taskId, String scheduleId, Date missedTime) {
    Task task = repository.getTask(taskId);
    if (task != null) {
      String formattedScheduleMissedTime;
      synchronized (timestampFormat) {
        formattedScheduleMissedTime = timestampFormat.format(missedTime);
      }
      log(task, "Failed to start task execution on " + formattedScheduleMissedTime + " because schedule was missed.");
    }
  }

  @Override
  public void actionStarted(String taskId, Action executedAction) {
    Task task = repository.getTask(taskId);
    if (task != null) {
      // label actions only mark jump targets, so log the jump instead of an action execution
      if (executedAction.getType().equals("de.welribex.ttd.plugin.defaultActions.action.LabelAction")) {
        log(task, "-> Continuing execution at jump label \"" + executedAction.getLabel() + "\".");
      } else {
        String actionTitle;
        try {
          // Resolves the type name to its action class, then reads that class's "title" entry in
          // the default locale (null locale). An unknown type is caught and logged as a failure,
          // not rethrown.
          actionTitle = actionPackPluginManager.getLocalizedStringForActionClass(actionPackPluginManager.getActionClassForName(executedAction.getType()), "title", null);
          log(task, "Executing action \"" + actionTitle + "\".");
        } catch (UnknownActionException e) {
          log(task, "Failed to execute action.");
        }

      }
    }
  }

  @Override
  public void statusTextUpdated(String taskId, Action executedAction, String statusTextShort) {
    // ignored
  }

  @Override
  public void actionStopped(String taskId, Action executedAction) {
    // ignored
  }

  @Override
  public void taskAdded(Task task) {
    log(task, "Task \"" + task.getName() + "\" created.");
  }

  @Override
  public void taskUpdated(Task task) {
    log(task, "Task \"" + task.getName() + "\" updated.");
  }

  @Override
  public void taskRemoved(Task task) {
    log(task, "Task removed.");

    // Holding the mutex stops log writes and rollovers from touching the files during deletion.
    // log and getLogFileFor take the same mutex again, which Java monitors allow.
    synchronized (mutex) {
      File logfile = getLogFileFor(task);

      if (logfile.exists()) {
        if (!logfile.delete()) {
          // If deletion fails, this line is appended to the logfile that remained.
          log(task, "Failed to delete logfile.");
        }
        if (logfile.getParentFile() != null) {
          // Rolled-over parts are named after the logfile plus an underscore and a seconds
          // timestamp. For example, "abc.log_1234567" matches the prefix "abc.log_" and is
          // deleted.
          File[] parts = logfile.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              return name.startsWith(logfile.getName() + "_");
            }
          });

          for (File part : parts) {
            part.delete();
          }
        }
      }
    }
  }

  @Override
  public void taskMetadataUpdated(Task task, TaskMetadata newTaskMetadata) {
    // ignored
  }

  @Override
  public void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata) {
    // ignored
  }

  /**
   * Provides default translations for common events
   */
  private static class DummyLocalizationProvider implements LocalizationProvider {

    /**
     * True only for keys that TaskResultUtil's ResultReasonTranslationKey recognizes; every other
     * key has no translation here.
     */
    public boolean existsLocalizedString(String key) {
      return TaskResultUtil.ResultReasonTranslationKey.forKey(key).isPresent();
    }

    @Override
    public String getLocalizedString(String key) {
      // Passes an empty array, so any placeholder resolved through getParam becomes "".
      return getLocalizedString(key, new String[] {});
    }

    @Override
    public String getLocalizedString(String key, Object... params) {
      if (TaskResultUtil.ResultReasonTranslationKey.forKey(key).isPresent()) {
        switch (TaskResultUtil.ResultReasonTranslationKey.forKey(key).get()) {
          // An empty text here leads executionCanceled to log just "Task execution canceled.",
          // because the cancel event itself already carries the meaning.
          case KEY_EXECUTION_CANCELED:
            // principally, no canceled display message is needed, because the canceling will generate an executionCanceled event, which will be logged
            return "";
          case KEY_INTERNAL_ERROR:
            // For example, the first param "disk full" gives "Internal error occured: disk full".
            return "Internal error occured: " + getParam(params);
          case KEY_JUMP_LABEL_MISSING:
            return "Unknown jump label \"" + getParam(params) + "\".";
          case KEY_SCHEDULE_MISSED:
            return "Schedule time missed.";
        }
      }

      // Unknown keys come back wrapped in hashes, so "foo" yields "#foo#" and a missing
      // translation is easy to spot in the log.
      return "#" + key + "#";
    }

    /**
     * Get the given param at position 0, or, if the param list is empty, then return an empty string.
     */
    private String getParam(Object... params) {
      String param = "";

      // Only the first param is used. When it is not null it must be a String, or the cast throws
      // ClassCastException.
      if ((params != null) && (params.length > 0) && (params[0] != null)) {
        param = (String) params[0];
      }

      return param;
    }

  }

}
