/*
 * Converts the legacy XML tasks.properties file into tasks stored in a TaskRepository.
 * migrateTasks first rewrites older keys inside the file itself (migrate_V2). It then reads each
 * indexed task entry, such as taskName[0] and taskName[1], into a private LegacyTask holder
 * (loadTasks). Each holder is rebuilt as a Task with one ordered action list under "Start", a set
 * of schedules and triggers, and two kinds of metadata (migrate_V3). Both stages find the file
 * through the same platform-dependent path and fall back to a ".previous" file beside it; failures
 * are logged or swallowed per task, so a bad entry is skipped while the others continue.
 */
package de.welribex.ttd.migrate;

import de.welribex.base.Starter;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.system.Platform;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.ApplicationStartedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains the code that migrates the legacy tasks.properties file into the task repository.
 * Additionally migrates older formats of that file.
 *
 */
@SuppressWarnings("Duplicates")
public class MigrationUtil {

    /**
     * Receives SEVERE entries for tasks that fail to convert and WARNING entries for file
     * problems; the FINE messages below are only built after an isLoggable check, so their string
     * concatenation is skipped when FINE is off.
     */
    private static final Logger logger = Logger.getLogger(MigrationUtil.class.getName());

    /**
     * Migrates the old tasks placed in the tasks.properties file into the repository.
     * @param taskRepository The repository to store the tasks in.
     * @param localizationProvider The localization provider to load the labels from.
     */
    public static void migrateTasks(TaskRepository taskRepository, LocalizationProvider localizationProvider) {
        // Single public entry point; all work happens in the pre-TTD2 path. Nothing here removes
        // or marks the legacy file, so each call reads and converts its tasks and passes them to
        // addTask again.
        migrateTasksBeforeTTD2(taskRepository, localizationProvider);
    }

    private static void migrateTasksBeforeTTD2(TaskRepository taskRepository, LocalizationProvider localizationProvider) {
        // Order matters: migrate_V2 turns old keys such as taskExecuteOnce and taskOccurrence into
        // newer keys in the file, and migrate_V3 reads only the newer keys, so swapping these
        // calls would lose those settings.
        migrate_V2();
        migrate_V3(taskRepository, localizationProvider);
    }

    private static void migrate_V3(TaskRepository taskRepository, LocalizationProvider localizationProvider) {
        // loadTasks returns an empty array rather than null when neither the main file nor the
        // backup can be read, so in that case the loop simply does nothing.
        LegacyTask oldTasks[] = loadTasks();

        for (LegacyTask oldTask : oldTasks) {

            // Each legacy task is converted inside its own try block; any exception is logged
            // below, that task never reaches addTask, and the next task is still processed.
            try {
                // read old task data
                Date creationDate = oldTask.getCreationDate();
                Date changeDate = oldTask.getChangeDate();
                // Reusing the legacy id keeps the dependency, success and error task ids copied
                // into the SpecifyTaskAction configurations below in step with the migrated tasks;
                // a freshly generated id would not match those references.
                String oldTaskId = oldTask.getId();
                // Entries without a taskId key get a new repository id. That single id is then
                // used for both the Task and its legacy TaskMetadata, which carries the enabled
                // flag and the two execution counters widened to BigInteger.
                if (oldTaskId == null) {
                    oldTaskId = taskRepository.nextId();
                }

                // prepare legacy metadata
                TaskMetadata.TaskMetadataBuilder legacyMetadataBuilder = new TaskMetadata.TaskMetadataBuilder()
                        .withTaskId(oldTaskId)
                        .withTaskEnabled(oldTask.isEnabled())
                        .withSuccessfulExecutionCount(BigInteger.valueOf(oldTask.getSuccessfulExecutionCount()))
                        .withTotalExecutionCount(BigInteger.valueOf(oldTask.getExecutionCount()));

                // prepare task object
                Task.TaskBuilder taskBuilder = new Task.TaskBuilder()
                        .withId(oldTaskId)
                        .withName(oldTask.getName())
                        .withDescription(oldTask.getDescription())
                        .withCreated(creationDate)
                        .withChanged(changeDate);

                // execution limitation
                if (oldTask.isLimitTaskExecutions()) {
                    // Only reached when the legacy limit flag is set; otherwise the builder
                    // receives neither a maximum count nor a delete flag. An entry converted by
                    // migrate_V2 from taskExecuteOnce=true yields a maximum of 1 with deletion
                    // enabled.
                    taskBuilder.withMaximumExecutionCount(BigInteger.valueOf(oldTask.getMaximumExecutionCount()));

                    // The delete flag is passed in both branches, so whenever a maximum count is
                    // set the builder also gets an explicit true or false for deletion.
                    if (oldTask.isDeleteOnMaximumExecutionCount()) {
                        taskBuilder.withDeleteAfterMaximumExecutionsReached(true);
                    } else {
                        taskBuilder.withDeleteAfterMaximumExecutionsReached(false);
                    }
                }

                // prepare action list
                List<Action> actions = new ArrayList<Action>();

                // task dependencies
                if (oldTask.isDependsOnTask()) {

                    // specify task action
                    {
                        // Dependency block of four actions in fixed order: the SpecifyTaskAction
                        // publishes the referenced task as a variable, the check consumes it, and
                        // the FinishAction followed by the label decide whether the flow
                        // continues.
                        Map<String, String> configurationParameters = new HashMap<String, String>();
                        // The legacy dependsOnTaskId is stored as read, so it only refers to a
                        // migrated task if that task kept its legacy id (see the id handling
                        // above).
                        configurationParameters.put("task", oldTask.getDependsOnTaskId());

                        // The output variable is identified by the localized
                        // "migration.label.taskToCheck" text plus the canonical name of the plugin
                        // Task class; the check action below reads a variable with the same
                        // localized name, which is what links the two actions.
                        Action specifyAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.SpecifyTaskAction")
                                .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                                .withOutput(new Action.ActionVariable(
                                        localizationProvider.getLocalizedString("migration.label.taskToCheck"),
                                        de.welribex.ttd.plugin.task.Task.class.getCanonicalName()))
                                .build();

                        actions.add(specifyAction);
                    }

                    // check for dependent task running action
                    {
                        Map<String, String> configurationParameters = new HashMap<String, String>();
                        // The jump target is the localized "labelTaskIsRunning" text, the same
                        // lookup later given to the LabelAction, so both must resolve to identical
                        // text for the jump to find its label.
                        configurationParameters.put("jumpToLabel", localizationProvider.getLocalizedString("migration.label.labelTaskIsRunning"));
                        configurationParameters.put("condition", "all");

                        // The task variable is read by its localized name and wrapped into a list
                        // by the SingleObjectToListConverter named as third argument, so the check
                        // receives a one-element list.
                        Action checkAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.CheckForRunningTasksAction")
                                .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                                .withInput1(new Action.ConvertibleVariable(
                                        localizationProvider.getLocalizedString("migration.label.taskToCheck"),
                                        de.welribex.ttd.plugin.task.Task.class.getCanonicalName(),
                                        "de.welribex.ttd.plugin.defaultActions.converter.SingleObjectToListConverter"))
                                .build();

                        actions.add(checkAction);
                    }

                    // finish action to avoid running into next action
                    {
                        // Sits between the check and the label: when the check does not jump, the
                        // flow ends here, so the later actions (pause, file opening, handlers) run
                        // only when the check jumps to the label. Without it every run would fall
                        // through regardless of the check.
                        Action finishAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.FinishAction")
                                .build();

                        actions.add(finishAction);
                    }

                    // jump label "task is running"
                    {
                        // Jump target for the check above; from here execution continues with the
                        // remaining actions in list order.
                        Action labelAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.LabelAction")
                                .withLabel(localizationProvider.getLocalizedString("migration.label.labelTaskIsRunning"))
                                .build();

                        actions.add(labelAction);
                    }

                }

                // delayed execution
                if (oldTask.isDelayedExecution()) {

                    // pause action
                    Map<String, String> configurationParameters = new HashMap<String, String>();
                    // The pause is added only when the delayedExecution flag is true; a delay
                    // value without the flag is ignored. The int is stored as decimal text, so an
                    // executionDelay of 30 becomes "30".
                    configurationParameters.put("delay", String.valueOf(oldTask.getExecutionDelay()));

                    Action pauseAction = new Action.ActionBuilder()
                            .withType("de.welribex.ttd.plugin.defaultActions.action.PauseAction")
                            .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                            .build();

                    actions.add(pauseAction);

                }

                // prepare target file action
                {

                    // provide the file to open
                    {
                        // The legacy task has exactly one executable file, so the list always
                        // holds one entry: the path string the File was built from in loadTasks.
                        List<String> files = new ArrayList<String>();
                        files.add(oldTask.getExecutableFile().getPath());

                        // Typed Map<String, Object> because the "files" value is a List rather
                        // than a String, which is why the ImmutableHashMap below is created
                        // without type arguments.
                        Map<String, Object> configurationParameters = new HashMap<String, Object>();
                        configurationParameters.put("files", files);

                        // The output type is given as text, here "java.util.List<java.io.File>";
                        // the OpenFilesAction input below uses the same localized "filesToOpen"
                        // name and type text, which is how the file list is handed from this
                        // action to the next.
                        Action getFileAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.SpecifyFilesAction")
                                .withConfiguration(new ImmutableHashMap(configurationParameters))
                                .withOutput(new Action.ActionVariable(
                                        localizationProvider.getLocalizedString("migration.label.filesToOpen"),
                                        List.class.getCanonicalName() + "<" + File.class.getCanonicalName() + ">"))
                                .build();

                        actions.add(getFileAction);
                    }

                    // open the file
                    {
                        Map<String, String> configurationParameters = new HashMap<String, String>();
                        // Always set; the remaining keys are added only when the matching legacy
                        // option or handler flag is present, so no "false" entries are ever
                        // written.
                        configurationParameters.put("openFilesSequentially", "true");

                        // handle error case: jump to error sub flow
                        if (oldTask.hasErrorHandler()) {
                            // Jumps to the label added in the error block further down; both
                            // places use the localized "labelErrorOccured" text, which must
                            // resolve identically.
                            configurationParameters.put("onErrorJumpToLabel", localizationProvider.getLocalizedString("migration.label.labelErrorOccured"));
                        }

                        // handle wait for task to finish
                        if (oldTask.getExecutionOptions().contains(LegacyTask.ExecutionOptions.WAIT_FOR_TASK_TO_FINISH)) {
                            // Each legacy ExecutionOptions constant maps to one key with the value
                            // "true": WAIT_FOR_TASK_TO_FINISH to waitForApplicationsToFinish,
                            // OPEN_TASK_IN_BACKGROUND to openFilesInBackground and
                            // OPEN_ANOTHER_INSTANCE to openNewInstances.
                            configurationParameters.put("waitForApplicationsToFinish", "true");
                        }

                        // handle open task in background
                        if (oldTask.getExecutionOptions().contains(LegacyTask.ExecutionOptions.OPEN_TASK_IN_BACKGROUND)) {
                            configurationParameters.put("openFilesInBackground", "true");
                        }

                        // handle open another instance
                        if (oldTask.getExecutionOptions().contains(LegacyTask.ExecutionOptions.OPEN_ANOTHER_INSTANCE)) {
                            configurationParameters.put("openNewInstances", "true");
                        }

                        // Consumes the file list from the SpecifyFilesAction above; unlike the
                        // task inputs elsewhere, this ConvertibleVariable is built with two
                        // arguments and names no converter.
                        Action getFileAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.OpenFilesAction")
                                .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                                .withInput1(new Action.ConvertibleVariable(
                                        localizationProvider.getLocalizedString("migration.label.filesToOpen"),
                                        List.class.getCanonicalName() + "<" + File.class.getCanonicalName() + ">"))
                                .build();

                        actions.add(getFileAction);
                    }
                }

                // success handler: if a success task is specified
                if (oldTask.hasSuccessHandler()) {

                    // specify task action
                    {
                        // Success handling follows the open action in list order, so it runs when
                        // opening did not jump to the error label.
                        Map<String, String> configurationParameters = new HashMap<String, String>();
                        configurationParameters.put("task", oldTask.getSuccessTaskId());

                        // Writes the success task to the localized "taskToRun" variable; the error
                        // block reuses that variable name for the error task, and the FinishAction
                        // placed between the two paths keeps them from both running.
                        Action specifyAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.SpecifyTaskAction")
                                .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                                .withOutput(new Action.ActionVariable(
                                        localizationProvider.getLocalizedString("migration.label.taskToRun"),
                                        de.welribex.ttd.plugin.task.Task.class.getCanonicalName()))
                                .build();

                        actions.add(specifyAction);
                    }

                    // action that triggers the success task
                    {
                        // Reads "taskToRun", wrapped into a one-element list by
                        // SingleObjectToListConverter, and hands it to ExecuteTasksAction.
                        Action executeTasksAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.ExecuteTasksAction")
                                .withInput1(new Action.ConvertibleVariable(
                                        localizationProvider.getLocalizedString("migration.label.taskToRun"),
                                        de.welribex.ttd.plugin.task.Task.class.getCanonicalName(),
                                        "de.welribex.ttd.plugin.defaultActions.converter.SingleObjectToListConverter"))
                                .build();

                        actions.add(executeTasksAction);
                    }

                }

                // error handler: if error occurs or error task specified
                if (oldTask.hasErrorHandler()) {

                    // finish action
                    {
                        // Ends the normal path before the error sub flow; without it a run that
                        // opened the file would continue into the label, start the error task and
                        // hit the StopAction.
                        Action finishAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.FinishAction")
                                .build();

                        actions.add(finishAction);
                    }

                    // label action
                    {
                        // label "error occurred"
                        Action labelAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.LabelAction")
                                .withLabel(localizationProvider.getLocalizedString("migration.label.labelErrorOccured"))
                                .build();

                        // Entered only through the onErrorJumpToLabel jump configured on the open
                        // action.
                        actions.add(labelAction);
                    }

                    // specify and execute the error task
                    {
                        // specify task
                        Map<String, String> configurationParameters = new HashMap<String, String>();
                        // The error handler flag and the error task id are separate keys read
                        // independently by loadTasks, so this value is whatever taskErrorTaskId
                        // held.
                        configurationParameters.put("task", oldTask.getErrorTaskId());

                        Action specifyErrorTaskAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.SpecifyTaskAction")
                                .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                                .withOutput(new Action.ActionVariable(
                                        localizationProvider.getLocalizedString("migration.label.taskToRun"),
                                        de.welribex.ttd.plugin.task.Task.class.getCanonicalName()))
                                .build();
                        actions.add(specifyErrorTaskAction);

                        // execute error task
                        Action executeErrorTaskAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.ExecuteTasksAction")
                                .withInput1(new Action.ConvertibleVariable(
                                        localizationProvider.getLocalizedString("migration.label.taskToRun"),
                                        de.welribex.ttd.plugin.task.Task.class.getCanonicalName(),
                                        "de.welribex.ttd.plugin.defaultActions.converter.SingleObjectToListConverter"))
                                .build();
                        actions.add(executeErrorTaskAction);
                    }

                    // stop action
                    {
                        // stops execution and sets a custom error message
                        Map<String, String> configurationParameters = new HashMap<String, String>();
                        // The StopAction ends the error path with the localized
                        // "failedToOpenFileOrFolder" text as its message, after the
                        // ExecuteTasksAction for the error task above.
                        configurationParameters.put("message", localizationProvider.getLocalizedString("migration.label.failedToOpenFileOrFolder"));

                        Action stopAction = new Action.ActionBuilder()
                                .withType("de.welribex.ttd.plugin.defaultActions.action.StopAction")
                                .withConfiguration(new ImmutableHashMap<String, String>(configurationParameters))
                                .build();
                        actions.add(stopAction);
                    }

                }

                // All actions go into one list under the "Start" key; the order in which they were
                // added above is the order the finish actions, labels and jumps rely on.
                Map<String, List<Action>> actionEntries = new HashMap<String, List<Action>>();
                actionEntries.put("Start", new ImmutableArrayList<Action>(actions));

                taskBuilder.withActions(new ImmutableHashMap<String, ImmutableArrayList<Action>>(actionEntries));

                // prepare trigger list
                List schedules = new ArrayList<>();

                // scheduleId is assigned inside each schedule builder call, so afterwards it holds
                // the interval or time schedule's id when one was created and the manual
                // schedule's id otherwise; the ScheduleMetadata below is tied to that schedule.
                // Trigger ids are drawn directly and never stored here. Every task gets a manual
                // schedule and a TaskTrigger, so a MANUAL_EXECUTION task ends with just these two,
                // plus a startup trigger if flagged.
                String scheduleId;

                // manual schedule
                schedules.add(new ManualSchedule.ManualScheduleBuilder()
                        .withId(scheduleId = taskRepository.nextId())
                        .withCreationDate(creationDate)
                        .withChangeDate(changeDate)
                        .build()
                );

                // IntervalInSeconds configuration
                if (oldTask.getInterval() == LegacyTask.Interval.INTERVAL_IN_SECONDS) {
                    // INTERVAL_IN_SECONDS maps to an IntervalSchedule with the legacy interval
                    // (3600 when the LegacyTask default was kept) and the skip-if-missed flag.
                    IntervalSchedule.IntervalScheduleBuilder scheduleBuilder = new IntervalSchedule.IntervalScheduleBuilder()
                            .withId(scheduleId = taskRepository.nextId())
                            .withCreationDate(creationDate)
                            .withChangeDate(changeDate)
                            .withIntervalInSeconds(oldTask.getIntervalInSeconds())
                            .withSkipIfMissed(oldTask.isSkipIfMissed());

                    // time frame
                    if (oldTask.isLimitIntervalExecution()) {
                        // getIntervalLimit returns start at index 0 and end at index 1; loadTasks
                        // only leaves limitIntervalExecution true when both limit times were
                        // parsed, so these are values from the file rather than the LegacyTask
                        // defaults.
                        scheduleBuilder.withIntervalStart(oldTask.getIntervalLimit()[0])
                                .withIntervalEnd(oldTask.getIntervalLimit()[1]);

                    } else {
                        // Without a limit the bounds are explicitly null instead of the LegacyTask
                        // defaults of construction time and one hour later.
                        scheduleBuilder.withIntervalStart(null).withIntervalEnd(null);
                    }

                    // every day by default, may be overwritten below
                    scheduleBuilder.withWeekdays(127);

                    // 127 is EVERY_DAY, the sum of the seven day bits 1 to 64. WEEKDAYS replaces
                    // it with the stored mask, e.g. 31 for Monday to Friday; DAY_OF_MONTH keeps
                    // 127 and also sets the day of month; DATE and DEFAULT keep all seven days.
                    if (oldTask.getExecutionTimeFrame() == LegacyTask.ExecutionTimeFrame.WEEKDAYS) {
                        scheduleBuilder.withWeekdays(oldTask.getTimeFrameWeekdays());
                    } else if (oldTask.getExecutionTimeFrame() == LegacyTask.ExecutionTimeFrame.DAY_OF_MONTH) {
                        scheduleBuilder.withDayOfMonth(oldTask.getTimeFrameDayOfMonth());
                    }

                    schedules.add(scheduleBuilder.build());
                }
                // Specified time interval configuration
                else if (oldTask.getInterval() == LegacyTask.Interval.SPECIFIED_TIME_INTERVAL) {
                    // SPECIFIED_TIME_INTERVAL maps to a TimeSchedule at the legacy executionTime,
                    // which is the LegacyTask construction time when the file had no
                    // taskExecutionTime key. Day selection follows the same rules as for the
                    // interval schedule.
                    TimeSchedule.TimeScheduleBuilder scheduleBuilder = new TimeSchedule.TimeScheduleBuilder()
                            .withId(scheduleId = taskRepository.nextId())
                            .withCreated(creationDate)
                            .withChanged(changeDate)
                            .withSpecifiedTime(oldTask.getExecutionTime())
                            .withSkipIfMissed(oldTask.isSkipIfMissed());

                    // every day by default, may be overwritten below
                    scheduleBuilder.withWeekdays(127);

                    if (oldTask.getExecutionTimeFrame() == LegacyTask.ExecutionTimeFrame.WEEKDAYS) {
                        scheduleBuilder.withWeekdays(oldTask.getTimeFrameWeekdays());
                    } else if (oldTask.getExecutionTimeFrame() == LegacyTask.ExecutionTimeFrame.DAY_OF_MONTH) {
                        scheduleBuilder.withDayOfMonth(oldTask.getTimeFrameDayOfMonth());
                    }

                    schedules.add(scheduleBuilder.build());
                }

                // on start up
                if (oldTask.isExecuteOnStartup()) {
                    // The startup trigger is added only for tasks flagged to run on startup, while
                    // the TaskTrigger below is added for every task; both get the legacy creation
                    // and change dates and null for their last two arguments.
                    schedules.add(new ApplicationStartedTrigger(taskRepository.nextId(), creationDate, changeDate, null, null));
                }

                // on task execution
                schedules.add(new TaskTrigger(taskRepository.nextId(), creationDate, changeDate, null, null));

                // metadata
                ScheduleMetadata.ResultType lastResultType = ScheduleMetadata.ResultType.INFO;
                // NOTIFICATION becomes WARNING, ERROR stays ERROR, and OK or a missing type falls
                // back to INFO. LegacyTask defaults to OK, and loadTasks uses ERROR when a
                // description exists without a type key.
                if (oldTask.getLastResultType() != null) {
                    if (oldTask.getLastResultType() == LegacyTask.ResultType.NOTIFICATION) {
                        lastResultType = ScheduleMetadata.ResultType.WARNING;
                    } else if (oldTask.getLastResultType() == LegacyTask.ResultType.ERROR) {
                        lastResultType = ScheduleMetadata.ResultType.ERROR;
                    }
                }

                // Start and successful start both take the last execution date, while end,
                // intermediate start and result time all take the last result date; each is null
                // when the file had no matching key. The reason is OTHER for every migrated task.
                ScheduleMetadata.ScheduleMetadataBuilder metadataBuilder = new ScheduleMetadata.ScheduleMetadataBuilder()
                        .withScheduleId(scheduleId)
                        .withSuccessfulStart(oldTask.getLastExecutionDate())
                        .withStart(oldTask.getLastExecutionDate())
                        .withEnd(oldTask.getLastResultDate())
                        .withIntermediateStart(oldTask.getLastResultDate())
                        .withResultTime(oldTask.getLastResultDate())
                        .withResultDescription(oldTask.getLastResultDescription())
                        .withResultReason(ScheduleMetadata.ResultReason.OTHER)
                        .withResultType(lastResultType);

                List<ScheduleMetadata> metadata = new ArrayList<ScheduleMetadata>();
                // Exactly one metadata entry is passed, for the schedule whose id scheduleId
                // holds; the other schedules and triggers get none here.
                metadata.add(metadataBuilder.build());

                // set up main object
                taskBuilder.withSchedules(new ImmutableArrayList<>(schedules));

                // add to storage
                taskRepository.addTask(taskBuilder.build(), legacyMetadataBuilder.build(), metadata);

            } catch (Exception e) {
                // Only the task name is logged with the exception; the task is not added and the
                // loop continues with the next legacy task.
                logger.log(Level.SEVERE, "Failed to migrate task: " + oldTask.getName(), e);
            }

        }
    }

    /**
     * Runs the key conversion on the main file and, only if that did not succeed, on the
     * ".previous" backup; the backup's result is not checked.
     */
    private static void migrate_V2() {
        try {

            boolean migrationCarriedOut=false;
            // Null when the main file does not exist, in which case migrationCarriedOut stays
            // false and the backup is considered.
            File taskPropertiesFile = getTaskPropertiesFile();
            if (taskPropertiesFile != null) {
                // migrate_V2(File) returns true once a file was read, whether or not anything
                // needed changing, so the backup is tried only when the main file is missing or
                // failed to load.
                migrationCarriedOut=migrate_V2(taskPropertiesFile);
            }
            if (!migrationCarriedOut) {
                // try to migrate from the previous file
                taskPropertiesFile = new File(getTaskPropertiesFileNameAndPath() + ".previous");
                // Without a platform folder (another platform, or Windows without APPDATA) the
                // path is just "tasks.properties.previous" with no parent, hence the null check;
                // otherwise the application folder is created if missing.
                if (taskPropertiesFile.getParentFile() != null) {
                    taskPropertiesFile.getParentFile().mkdirs();
                }

                // A missing backup is simply skipped.
                if (taskPropertiesFile.exists()) {
                    migrate_V2(taskPropertiesFile);
                }
            }

        } catch (IOException ex) {
            // Catches the FileNotFoundException declared by getTaskPropertiesFileNameAndPath;
            // IOExceptions inside migrate_V2(File) are handled there and do not reach this block.
            logger.log(Level.WARNING, "Error in migrate V2!", ex);
        }
    }

    /**
     * Migrates the task properties file as specified.
     * @return Whether the migration was carried out successful.
     */
    private static boolean migrate_V2(File propertiesFile) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Trying to migrate \"" + propertiesFile.getPath() + "\" (migrate V2) ...");
        }

        // Stays false when the file argument is null or an IOException occurs; it becomes true
        // once the file was loaded and, if needed, written back.
        boolean returnValue = false;

        // migrates Version 1.4 Task Properties File to V 1.6 format

        FileInputStream inputStream = null;
        // Both streams are declared outside the try and set to null after each explicit close, so
        // the finally block only closes a stream that an exception left open.
        FileOutputStream outputStream = null;

        try {

            if (propertiesFile != null) {

                inputStream = new FileInputStream(propertiesFile);

                // load properties from the file
                Properties properties = new Properties();
                // loadFromXML expects the java.util.Properties XML format; each task's keys carry
                // its index in brackets, e.g. taskName[0].
                properties.loadFromXML(inputStream);
                inputStream.close();
                inputStream = null;

                // check properties and convert
                boolean fileHasChanged = false;
                // Indexes are scanned from 0 upward until a taskName key is missing, so entries
                // after a gap in the numbering are not visited.
                for (int i = 0; properties.getProperty("taskName[" + i + "]") != null; i++) {

                    // convert executeOnce
                    // Now using MaximumExecutionCount, deleteOnMaximumExecutionCount, LimitTaskExecutions
                    String executeOnceString = properties.getProperty("taskExecuteOnce[" + i + "]", null);
                    // taskExecuteOnce=true is expanded into three newer keys: a maximum count of
                    // 1, deletion on reaching it, and the limit flag. The old key stays in the
                    // file; false or other text changes nothing, since Boolean.valueOf yields
                    // false for anything but "true".
                    if (executeOnceString != null) {
                        Boolean executeOnce = Boolean.valueOf(executeOnceString);
                        if (executeOnce) {
                            properties.setProperty("taskMaximumExecutionCount[" + i + "]", "1");
                            properties.setProperty("taskDeleteOnMaximumExecutionCount[" + i + "]", "true");
                            properties.setProperty("taskLimitTaskExecutions[" + i + "]", "true");
                            fileHasChanged = true;
                        }
                    }

                    // convert taskOccurance to new TimeFrames
                    String taskOccurenceString = properties.getProperty("taskOccurrence[" + i + "]", null);
                    if (taskOccurenceString != null) {
                        if (taskOccurenceString.equals("WEEKENDS")) {
                            // The int sum is computed before the concatenation with "", so
                            // WEEKENDS stores "96" (32 + 64), not "3264"; WORKDAYS stores 1 + 2 +
                            // 4 + 8 + 16 = 31. EVERY_DAY writes 127 without a time frame, which
                            // migrate_V3 already treats as all days.
                            properties.setProperty("taskTimeFrameWeekdays[" + i + "]", LegacyTask.SATURDAY + LegacyTask.SUNDAY + "");
                            properties.setProperty("taskExecutionTimeFrame[" + i + "]", String.valueOf(LegacyTask.ExecutionTimeFrame.WEEKDAYS));
                            fileHasChanged = true;
                        } else if (taskOccurenceString.equals("WORKDAYS")) {
                            properties.setProperty("taskTimeFrameWeekdays[" + i + "]", (LegacyTask.MONDAY + LegacyTask.TUESDAY + LegacyTask.WEDNESDAY + LegacyTask.THURSDAY + LegacyTask.FRIDAY) + "");
                            properties.setProperty("taskExecutionTimeFrame[" + i + "]", String.valueOf(LegacyTask.ExecutionTimeFrame.WEEKDAYS));
                            fileHasChanged = true;
                        } else if (taskOccurenceString.equals("EVERY_DAY")) {
                            properties.setProperty("taskTimeFrameWeekdays[" + i + "]", LegacyTask.EVERY_DAY + "");
                            fileHasChanged = true;
                        }

                        if (fileHasChanged) {
                            properties.remove("taskOccurrence[" + i + "]");
                        }
                    }
                }

                // save the results to the file
                if (fileHasChanged) {
                    // The file is rewritten in place only when some key changed; an unchanged file
                    // is left untouched but still counts as success.
                    outputStream = new FileOutputStream(propertiesFile);
                    // The XML comment records the current application name and version from
                    // Starter together with a fixed conversion note.
                    properties.storeToXML(outputStream, Starter.getApplication().getApplicationName() + " " + Starter.getApplication().getApplicationVersion() + " - converted task properties (v1.4 / v1.6)");
                    outputStream.close();
                    outputStream = null;
                }

                returnValue = true;
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not migrate task properties (migrate V2)!", ex);
            returnValue = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Could not close input stream (migrate V2)!", ex);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Could not close output stream (migrate V2)!", ex);
                }
            }
        }

        return returnValue;
    }

    /**
     * Provides the path and filename of the task properties file
     *
     * @return Returns the task file and path
     */
    private static String getTaskPropertiesFileNameAndPath() throws FileNotFoundException {
        // Starts empty, so on platforms other than macOS and Windows, or on Windows without
        // APPDATA, the result is the bare name "tasks.properties", which File resolves against the
        // working directory.
        String returnValue = "";
        if (Starter.getApplication().getPlatform() == Platform.MACOS) {
            // macOS gives <home>/Library/Application Support/<application name>/tasks.properties.
            returnValue = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + Starter.getApplication().getApplicationName() + File.separator;
        } else if (Starter.getApplication().getPlatform() == Platform.WINDOWS) {
            // Windows gives <APPDATA>\<application name>\tasks.properties; a missing APPDATA
            // variable leaves the prefix empty instead of failing.
            String appdata = System.getenv("APPDATA");
            if (appdata != null) {
                returnValue = appdata + File.separator + Starter.getApplication().getApplicationName() + File.separator;
            }
        }

        // concat filename
        returnValue += "tasks.properties";

        return returnValue;
    }

    /**
     * Provides the task properties File, or null if it does not exist
     */
    public static File getTaskPropertiesFile() {
        // Returns the file only if it exists and null otherwise, also when the path cannot be
        // determined; as a side effect the parent directory is created whenever the path has one.
        File returnValue = null;

        try {

            // The FileNotFoundException declared by the path helper is caught below as an
            // IOException and turns into a null result.
            File taskPropertiesFilePath = new File(getTaskPropertiesFileNameAndPath());
            if (taskPropertiesFilePath.getParentFile() != null) {
                taskPropertiesFilePath.getParentFile().mkdirs();
            }

            if (taskPropertiesFilePath.exists()) {
                returnValue = taskPropertiesFilePath;
            }

        } catch (IOException ex) {
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Resolution order is main file, then the ".previous" backup, then an empty array. The backup
     * is read only when the main file is absent or loadTasks(File) returned null; a main file that
     * loads with zero tasks yields an empty array and the backup is skipped.
     */
    private static LegacyTask[] loadTasks() {
        LegacyTask[] returnValue = null;

        // Load actual properties
        File propertiesFile = getTaskPropertiesFile();
        if (propertiesFile != null) {
            returnValue = loadTasks(propertiesFile);
        }

        // If the tasks could not be loaded, try the backup
        if (returnValue == null) {
            try {
                // Same directory and name as the main file with ".previous" appended, matching the
                // backup used by migrate_V2.
                propertiesFile = new File(getTaskPropertiesFileNameAndPath() + ".previous");
                if (propertiesFile.exists()) {
                    returnValue = loadTasks(propertiesFile);
                }
            } catch (FileNotFoundException ex) {
                logger.log(Level.WARNING, "Could not determine backup task properties file!", ex);
            }
        }

        if (returnValue == null) {
            // return an empty array instead of null
            returnValue = new LegacyTask[0];
        }

        return returnValue;
    }

    /**
     * Loads the taks from the specified filename.
     *
     * @param propertiesFile Properties file
     * @return Returns an array of tasks. Returns null if an error occurred or if no file is given.
     */
    private static LegacyTask[] loadTasks(File propertiesFile) {
        if (logger.isLoggable(Level.FINE)) {
            if (propertiesFile != null) {
                logger.log(Level.FINE, "Loading tasks from file \"" + propertiesFile.getPath() + "\"...");
            } else {
                logger.log(Level.FINE, "Cannot load tasks, no taskfile provided!");
            }
        }

        // Every date key (change, creation, execution time, last execution, last result, interval
        // limits) uses month/day/year and a 24-hour time with seconds; a value that cannot be
        // parsed throws ParseException and drops that task.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        List<LegacyTask> tasks = new ArrayList<LegacyTask>();

        FileInputStream inputStream = null;

        try {
            // A null file leads to the else branch returning null, which loadTasks() treats like a
            // read failure.
            if (propertiesFile != null) {

                inputStream = new FileInputStream(propertiesFile);

                // load properties from the file
                Properties properties = new Properties();
                properties.loadFromXML(inputStream);

                // Same contiguous-index scan as migrate_V2: reading stops at the first index
                // without a taskName key.
                for (int index = 0; properties.getProperty("taskName[" + index + "]") != null; index++) {

                    // Each index is parsed in its own try; any exception, such as a bad number,
                    // enum name or date, drops that task silently while later indexes are still
                    // read.
                    try {

                        // Starts from the LegacyTask defaults, so each key below that is absent
                        // leaves its default in place.
                        LegacyTask task = new LegacyTask();
                        task.setName(properties.getProperty("taskName[" + index + "]"));
                        task.setDescription(properties.getProperty("taskDescription[" + index + "]"));

                        // ID
                        if (properties.getProperty("taskId[" + index + "]") != null) {
                            task.setId(properties.getProperty("taskId[" + index + "]"));
                        }

                        // taskFile, taskInterval and taskIntervalInSeconds are read without null
                        // checks: if one is missing, the File constructor, valueOf or parseInt
                        // throws and the task is skipped, so these three keys are effectively
                        // required. The interval text must exactly match an Interval constant
                        // name.
                        task.setExecutableFile(new File(properties.getProperty("taskFile[" + index + "]")));
                        task.setInterval(LegacyTask.Interval.valueOf(properties.getProperty("taskInterval[" + index + "]")));

                        if (properties.getProperty("taskExecuteOnStartup[" + index + "]") != null) {
                            task.setExecuteOnStartup(Boolean.parseBoolean(properties.getProperty("taskExecuteOnStartup[" + index + "]")));
                        }


                        task.setIntervalInSeconds(Integer.parseInt(properties.getProperty("taskIntervalInSeconds[" + index + "]")));

                        // execution time frames
                        if (properties.getProperty("taskTimeFrameWeekdays[" + index + "]") != null) {
                            // Weekday masks are read as plain ints, e.g. "96" for Saturday and
                            // Sunday, matching what migrate_V2 writes.
                            task.setTimeFrameWeekdays(Integer.parseInt(properties.getProperty("taskTimeFrameWeekdays[" + index + "]")));
                        }
                        if (properties.getProperty("taskTimeFrameDayOfMonth[" + index + "]") != null) {
                            task.setTimeFrameDayOfMonth(Integer.parseInt(properties.getProperty("taskTimeFrameDayOfMonth[" + index + "]")));
                        }
                        if (properties.getProperty("taskExecutionTimeFrame[" + index + "]") != null) {
                            task.setExecutionTimeFrame(LegacyTask.ExecutionTimeFrame.valueOf(properties.getProperty("taskExecutionTimeFrame[" + index + "]")));
                        }

                        // maximum execution count / delete at maximum occurence
                        if (properties.getProperty("taskMaximumExecutionCount[" + index + "]") != null) {
                            // Maximum count, limit flag and delete flag are independent keys;
                            // migrate_V3 uses the count and the delete flag only when the limit
                            // flag is true.
                            task.setMaximumExecutionCount(Integer.parseInt(properties.getProperty("taskMaximumExecutionCount[" + index + "]")));
                        }
                        if (properties.getProperty("taskLimitTaskExecutions[" + index + "]") != null) {
                            task.setLimitTaskExecutions(Boolean.parseBoolean(properties.getProperty("taskLimitTaskExecutions[" + index + "]")));
                        }
                        if (properties.getProperty("taskDeleteOnMaximumExecutionCount[" + index + "]") != null) {
                            task.setDeleteOnMaximumExecutionCount(Boolean.parseBoolean(properties.getProperty("taskDeleteOnMaximumExecutionCount[" + index + "]")));
                        }


                        if (properties.getProperty("taskSuccessfulExecutionCount[" + index + "]") != null) {
                            task.setSuccessfulExecutionCount(Integer.parseInt(properties.getProperty("taskSuccessfulExecutionCount[" + index + "]")));
                        }

                        // taskExecutionCount
                        if (properties.getProperty("taskExecutionCount[" + index + "]") != null) {
                            task.setExecutionCount(Integer.parseInt(properties.getProperty("taskExecutionCount[" + index + "]")));
                        }


                        if (properties.getProperty("taskExecutionDelay[" + index + "]") != null) {
                            task.setExecutionDelay(Integer.parseInt(properties.getProperty("taskExecutionDelay[" + index + "]")));
                        }
                        if (properties.getProperty("taskDelayedExecution[" + index + "]") != null) {
                            task.setDelayedExecution(Boolean.parseBoolean(properties.getProperty("taskDelayedExecution[" + index + "]")));
                        }

                        if (properties.getProperty("taskSkipIfMissed[" + index + "]") != null) {
                            task.setSkipIfMissed(Boolean.parseBoolean(properties.getProperty("taskSkipIfMissed[" + index + "]")));
                        }

                        if (properties.getProperty("taskEnabled[" + index + "]") != null) {
                            task.setEnabled(Boolean.parseBoolean(properties.getProperty("taskEnabled[" + index + "]")));
                        }

                        if (properties.getProperty("taskLastResultDescription[" + index + "]") != null) {
                            // The result type is read only together with a description; if the
                            // description exists but taskLastResultType is missing, ERROR is used,
                            // and the setter stores both values at once.
                            task.setLastResultDescription(properties.getProperty("taskLastResultDescription[" + index + "]"), LegacyTask.ResultType.valueOf(properties.getProperty("taskLastResultType[" + index + "]", String.valueOf(LegacyTask.ResultType.ERROR))));
                        }

                        if (properties.getProperty("taskChangeDate[" + index + "]") != null) {
                            // Change and creation dates are replaced only when present; otherwise
                            // both keep this LegacyTask's construction time.
                            task.setChangeDate(dateFormat.parse(properties.getProperty("taskChangeDate[" + index + "]")));
                        }

                        if (properties.getProperty("taskCreationDate[" + index + "]") != null) {
                            task.setCreationDate(dateFormat.parse(properties.getProperty("taskCreationDate[" + index + "]")));
                        }

                        if (properties.getProperty("taskExecutionTime[" + index + "]") != null) {
                            task.setExecutionTime(dateFormat.parse(properties.getProperty("taskExecutionTime[" + index + "]")));
                        }

                        if (properties.getProperty("taskLastExecutionDate[" + index + "]") != null) {
                            task.setLastExecutionDate(dateFormat.parse(properties.getProperty("taskLastExecutionDate[" + index + "]")));
                        }

                        if (properties.getProperty("taskLastResultDate[" + index + "]") != null) {
                            task.setLastResultDate(dateFormat.parse(properties.getProperty("taskLastResultDate[" + index + "]")));
                        }


                        if (properties.getProperty("taskExecutionOptions[" + index + "]") != null) {
                            // Options are stored as one comma-separated list, e.g.
                            // "WAIT_FOR_TASK_TO_FINISH,OPEN_TASK_IN_BACKGROUND"; the regex \\,
                            // matches a literal comma.
                            String[] names = properties.getProperty("taskExecutionOptions[" + index + "]").split("\\,");
                            EnumSet<LegacyTask.ExecutionOptions> executionOptions = EnumSet.noneOf(LegacyTask.ExecutionOptions.class);
                            for (String name : names) {
                                if (!name.trim().equals("")) {
                                    // Blank entries, such as one between two adjacent commas, are
                                    // skipped, but names are passed to valueOf untrimmed, so each
                                    // must exactly match a constant; an unknown name throws and
                                    // drops the whole task.
                                    executionOptions.add(LegacyTask.ExecutionOptions.valueOf(name));
                                }
                            }
                            task.setExecutionOptions(executionOptions);
                        }

                        if (properties.getProperty("taskErrorHandler[" + index + "]") != null) {
                            task.setHasErrorHandler(Boolean.parseBoolean(properties.getProperty("taskErrorHandler[" + index + "]")));
                        }
                        if (properties.getProperty("taskErrorTaskId[" + index + "]") != null) {
                            task.setErrorTaskId(properties.getProperty("taskErrorTaskId[" + index + "]"));
                        }

                        if (properties.getProperty("taskSuccessHandler[" + index + "]") != null) {
                            task.setHasSuccessHandler(Boolean.parseBoolean(properties.getProperty("taskSuccessHandler[" + index + "]")));
                        }
                        if (properties.getProperty("taskSuccessTaskId[" + index + "]") != null) {
                            task.setSuccessTaskId(properties.getProperty("taskSuccessTaskId[" + index + "]"));
                        }

                        if (properties.getProperty("taskDependsOnTask[" + index + "]") != null) {
                            task.setDependsOnTask(Boolean.parseBoolean(properties.getProperty("taskDependsOnTask[" + index + "]")));
                        }
                        if (properties.getProperty("taskDependsOnTaskId[" + index + "]") != null) {
                            task.setDependsOnTaskId(properties.getProperty("taskDependsOnTaskId[" + index + "]"));
                        }

                        if (properties.getProperty("taskLimitIntervalExecution[" + index + "]") != null) {
                            task.setLimitIntervalExecution(Boolean.parseBoolean(properties.getProperty("taskLimitIntervalExecution[" + index + "]")));

                            // Both limit times must be present; if either is missing the limit
                            // flag is forced back to false, so migrate_V3 never uses the
                            // constructor's default start and end.
                            if (properties.getProperty("taskIntervalLimitStart[" + index + "]") != null && properties.getProperty("taskIntervalLimitEnd[" + index + "]") != null) {
                                task.setIntervalLimit(dateFormat.parse(properties.getProperty("taskIntervalLimitStart[" + index + "]")), dateFormat.parse(properties.getProperty("taskIntervalLimitEnd[" + index + "]")));
                            } else {
                                task.setLimitIntervalExecution(false);
                            }
                        }

                        // Only tasks whose keys all parsed without an exception are added.
                        tasks.add(task);

                    } catch (Exception ex) {
                        // skip tasks that cannot be parsed
                    }
                }

            } else {
                return null;
            }

        } catch (FileNotFoundException ex) {
            // Any missing file, XML format or read problem prints the stack trace and returns
            // null, which makes loadTasks() try the backup file.
            ex.printStackTrace();
            return null;
        } catch (InvalidPropertiesFormatException ex) {
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Can be an empty array when the file loaded but had no taskName[0]; that non-null result
        // keeps loadTasks() from trying the backup.
        return tasks.toArray(new LegacyTask[0]);
    }

    /**
     * Represents a task
     */
    private static class LegacyTask {

        /**
         * Weekday bit flags: each day is a distinct power of two, so a set of days is their sum,
         * e.g. Monday and Friday give 1 + 16 = 17, and all seven give 127.
         */
        public static int MONDAY = 1;
        public static int TUESDAY = 2;
        public static int WEDNESDAY = 4;
        public static int THURSDAY = 8;
        public static int FRIDAY = 16;
        public static int SATURDAY = 32;
        public static int SUNDAY = 64;
        public static int EVERY_DAY = MONDAY + TUESDAY + WEDNESDAY + THURSDAY + FRIDAY + SATURDAY + SUNDAY;

        /**
         * INTERVAL_IN_SECONDS and SPECIFIED_TIME_INTERVAL become interval and time schedules in
         * migrate_V3; MANUAL_EXECUTION adds nothing beyond the manual schedule every task gets.
         */
        public enum Interval {

            INTERVAL_IN_SECONDS, SPECIFIED_TIME_INTERVAL, MANUAL_EXECUTION
        };

        /**
         * Only NOTIFICATION and ERROR map to distinct new result types; OK ends up as INFO.
         */
        public enum ResultType {

            NOTIFICATION, ERROR, OK
        }

        /**
         * Read from the comma-separated taskExecutionOptions key; each constant turns into one
         * OpenFilesAction configuration flag.
         */
        public enum ExecutionOptions {

            WAIT_FOR_TASK_TO_FINISH, OPEN_TASK_IN_BACKGROUND, OPEN_ANOTHER_INSTANCE
        }

        /**
         * Only WEEKDAYS and DAY_OF_MONTH change the converted schedule; DATE and DEFAULT both
         * leave it on every day.
         */
        public enum ExecutionTimeFrame {

            WEEKDAYS, DAY_OF_MONTH, DATE, DEFAULT
        }

        /**
         * Name and description start as empty strings, but loadTasks assigns both unconditionally,
         * so a missing description key replaces the default with null.
         */
        private String name = "";
        private String description = "";
        /**
         * Null unless the file had a taskId key, in which case migrate_V3 draws a new id from the
         * repository.
         */
        private String id;
        private boolean enabled = true;
        private File executableFile;
        /**
         * Both dates default to construction time; changeDate is a clone, so the fields hold
         * separate Date objects, and this relies on creationDate being declared and initialized
         * first.
         */
        private Date creationDate = new Date();
        private Date changeDate = (Date) creationDate.clone();
        private Date lastExecutionDate;

        private String lastResultDescription;
        private Date lastResultDate;
        private ResultType lastResultType;

        private Interval interval;
        private boolean executeOnStartup;
        /**
         * Starts as DEFAULT, which migrate_V3 treats as every weekday.
         */
        private ExecutionTimeFrame executiomTimeFrame = ExecutionTimeFrame.DEFAULT;
        private int timeFrameWeekdays;
        private int timeFrameDayOfMonth;
        private int intervalInSeconds;
        private boolean limitIntervalExecution;
        private Date limitIntervalBetweenStart;
        private Date limitIntervalBetweenEnd;
        private Date executionTime;

        private int maximumExecutionCount;
        private boolean limitTaskExecutions;
        private boolean deleteOnMaximumExecutionCount;

        private int successfulExecutionCount;
        private int executionCount;
        private int executionDelay;
        private boolean delayedExecution;
        // Skip the job's schedule if it has been missed.
        private boolean skipIfMissed;
        private EnumSet<ExecutionOptions> executionOptions;
        private boolean onErrorHandler;
        private String onErrorTaskId;
        private boolean onSuccessHandler;
        private String onSuccessTaskId;
        private boolean dependsOnTask;
        private String dependsOnTaskId;

        {
            // Instance initializer: it follows the field declarations, so it runs after their
            // initializers on every construction and sets the defaults that loadTasks overrides
            // key by key.
            this.interval = LegacyTask.Interval.SPECIFIED_TIME_INTERVAL;
            this.executeOnStartup = false;

            // run every day
            this.timeFrameWeekdays = LegacyTask.EVERY_DAY;
            // Day-of-month default of 1, used only when the time frame is DAY_OF_MONTH.
            this.timeFrameDayOfMonth = 1;
            this.limitTaskExecutions = false;
            this.maximumExecutionCount = 0;
            this.deleteOnMaximumExecutionCount = false;
            this.successfulExecutionCount = 0;
            this.executionCount = 0;
            this.executionTime = new Date();

            // run every hour
            this.intervalInSeconds = 3600;

            // The default limit window runs from construction time to one hour later, computed
            // with Calendar; loadTasks keeps the limit enabled only when it replaces both values.
            this.limitIntervalExecution = false;
            this.limitIntervalBetweenStart = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.limitIntervalBetweenStart);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.getTime();
            this.limitIntervalBetweenEnd = calendar.getTime();
            this.delayedExecution = false;
            this.executionDelay = 0;
            this.skipIfMissed = false;

            this.onErrorHandler = false;
            this.onSuccessHandler = false;
            this.dependsOnTask = false;
            this.lastResultDescription = null;
            this.lastResultDate = null;
            // OK is the default result type, which migrate_V3 converts to INFO.
            this.lastResultType = LegacyTask.ResultType.OK;
            // An empty set rather than null, so migrate_V3 can call contains for tasks whose file
            // had no options key.
            this.executionOptions = EnumSet.noneOf(LegacyTask.ExecutionOptions.class);
        }

        /**
         * Provides the task name
         *
         * @return the task name
         */
        public String getName() {
            return name;
        }

        /**
         * Set the task name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Provides the task description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Set the task description
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Provides the id of the task
         */
        public String getId() {
            return id;
        }

        /**
         * Sets the id of the task
         *
         * @param id The id of the task
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * Whether the task is enabled (as in switched on) or disabled (as in switched off)
         *
         * @return Enabled or disabled
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Specifies whether the task is enabled or disabled
         *
         * @param enabled Enabled or Disabled
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Provides the executable file of the task
         *
         * @return the file to execute
         */
        public File getExecutableFile() {
            return executableFile;
        }

        /**
         * Set the executable file
         *
         * @param executableFile the file to execute
         */
        public void setExecutableFile(File executableFile) {
            this.executableFile = executableFile;
        }

        /**
         * Indicates when the task should be executed
         *
         * @return the time the task should be executed
         */
        public Interval getInterval() {
            return interval;
        }

        /**
         * Set the interval to trigger the task at
         *
         * @param interval the interval to execute the task
         */
        public void setInterval(Interval interval) {
            this.interval = interval;
        }

        public boolean isExecuteOnStartup() {
            return this.executeOnStartup;
        }

        public void setExecuteOnStartup(boolean executeOnStartup) {
            this.executeOnStartup = executeOnStartup;
        }

        public int getTimeFrameWeekdays() {
            return this.timeFrameWeekdays;
        }

        public void setTimeFrameWeekdays(int timeFrameWeekDays) {
            this.timeFrameWeekdays = timeFrameWeekDays;
        }

        public ExecutionTimeFrame getExecutionTimeFrame() {
            return this.executiomTimeFrame;
        }

        public void setExecutionTimeFrame(ExecutionTimeFrame executiomTimeFrame) {
            this.executiomTimeFrame = executiomTimeFrame;
        }

        public int getTimeFrameDayOfMonth() {
            return this.timeFrameDayOfMonth;
        }

        public void setTimeFrameDayOfMonth(int timeFrameDayOfMonth) {
            this.timeFrameDayOfMonth = timeFrameDayOfMonth;
        }

        /**
         * Provides the creation date
         *
         * @return Returns the date
         */
        public Date getCreationDate() {
            // Returns the stored Date object itself; migrate_V3 passes it to the task and to each
            // of its schedules and triggers.
            return creationDate;
        }

        /**
         * Set the creation date
         *
         * @param date Date when the task was created
         */
        public void setCreationDate(Date date) {
            this.creationDate = date;
        }

        /**
         * Provides the change date
         *
         * @return Returns the date
         */
        public Date getChangeDate() {
            return changeDate;
        }

        /**
         * Specifies the change date
         *
         * @param date Date when this task was last modified
         */
        public void setChangeDate(Date date) {
            this.changeDate = date;
        }

        /**
         * Provides the last execution date
         *
         * @return Returns the date
         */
        public Date getLastExecutionDate() {
            return this.lastExecutionDate;
        }

        /**
         * Specifies the last execution date
         *
         * @param date the date the task was last executed
         */
        public void setLastExecutionDate(Date date) {
            this.lastExecutionDate = date;
        }

        /**
         * Provides the last result description
         */
        public String getLastResultDescription() {
            return this.lastResultDescription;
        }

        /**
         * Sets the last result description and its type
         */
        public void setLastResultDescription(String resultDescription, ResultType resultType) {
            // The only place lastResultType is changed, so description and type are always updated
            // together.
            this.lastResultDescription = resultDescription;
            this.lastResultType = resultType;
        }

        /**
         * Provides the last result date
         */
        public Date getLastResultDate() {
            return this.lastResultDate;
        }

        /**
         * Sets the last result date
         */
        public void setLastResultDate(Date resultDate) {
            this.lastResultDate = resultDate;
        }

        /**
         * Provides the last result type
         */
        public ResultType getLastResultType() {
            return this.lastResultType;
        }

        /**
         * Provides the interval to run the task at
         *
         * @return the interval to run the task at
         */
        public int getIntervalInSeconds() {
            return intervalInSeconds;
        }

        /**
         * Set the interval to run the task at
         *
         * @param intervalInSeconds the interval in seconds to run the task at
         */
        public void setIntervalInSeconds(int intervalInSeconds) {
            this.intervalInSeconds = intervalInSeconds;
        }

        /**
         * Provides the point of time at which the task should be executed
         *
         * @return the time at which to execute the task
         */
        public Date getExecutionTime() {
            return executionTime;
        }

        /**
         * Set the time to execute the task
         */
        public void setExecutionTime(Date executionTime) {
            this.executionTime = executionTime;
        }

        public int getMaximumExecutionCount() {
            return maximumExecutionCount;
        }

        public void setMaximumExecutionCount(int maximumExectuionCount) {
            this.maximumExecutionCount = maximumExectuionCount;
        }

        public boolean isLimitTaskExecutions() {
            return limitTaskExecutions;
        }

        public void setLimitTaskExecutions(boolean limitTaskExecutions) {
            this.limitTaskExecutions = limitTaskExecutions;
        }

        public boolean isDeleteOnMaximumExecutionCount() {
            return deleteOnMaximumExecutionCount;
        }

        public void setDeleteOnMaximumExecutionCount(boolean deleteOnMaximumExecutionCount) {
            this.deleteOnMaximumExecutionCount = deleteOnMaximumExecutionCount;
        }

        public int getSuccessfulExecutionCount() {
            return successfulExecutionCount;
        }

        public void setSuccessfulExecutionCount(int successfulExecutionCount) {
            this.successfulExecutionCount = successfulExecutionCount;
        }

        public int getExecutionCount() {
            return executionCount;
        }

        public void setExecutionCount(int executionCount) {
            this.executionCount = executionCount;
        }

        public int getExecutionDelay() {
            return executionDelay;
        }

        public void setExecutionDelay(int executionDelay) {
            this.executionDelay = executionDelay;
        }

        public boolean isDelayedExecution() {
            return delayedExecution;
        }

        public void setDelayedExecution(boolean delayedExecution) {
            this.delayedExecution = delayedExecution;
        }

        public boolean isSkipIfMissed() {
            return skipIfMissed;
        }

        public void setSkipIfMissed(boolean skipIfMissed) {
            this.skipIfMissed = skipIfMissed;
        }

        public EnumSet<ExecutionOptions> getExecutionOptions() {
            return this.executionOptions;
        }

        public void setExecutionOptions(EnumSet<ExecutionOptions> executionOptions) {
            this.executionOptions = executionOptions;
        }

        public boolean hasErrorHandler() {
            return this.onErrorHandler;
        }

        public void setHasErrorHandler(boolean onErrorHandler) {
            this.onErrorHandler = onErrorHandler;
        }

        public boolean hasSuccessHandler() {
            return this.onSuccessHandler;
        }

        public void setHasSuccessHandler(boolean onSuccessHandler) {
            this.onSuccessHandler = onSuccessHandler;
        }

        public boolean isDependsOnTask() {
            return this.dependsOnTask;
        }

        public void setDependsOnTask(boolean onTaskCompletion) {
            this.dependsOnTask = onTaskCompletion;
        }

        public String getErrorTaskId() {
            return this.onErrorTaskId;
        }

        public void setErrorTaskId(String onErrorTaskId) {
            this.onErrorTaskId = onErrorTaskId;
        }

        public String getSuccessTaskId() {
            return this.onSuccessTaskId;
        }

        public void setSuccessTaskId(String onSuccessTaskId) {
            this.onSuccessTaskId = onSuccessTaskId;
        }

        public String getDependsOnTaskId() {
            return this.dependsOnTaskId;
        }

        public void setDependsOnTaskId(String taskId) {
            this.dependsOnTaskId = taskId;
        }

        public boolean isLimitIntervalExecution() {
            return this.limitIntervalExecution;
        }

        public void setLimitIntervalExecution(boolean limitIntervalExecution) {
            this.limitIntervalExecution = limitIntervalExecution;
        }

        public Date[] getIntervalLimit() {
            // Returns a fresh two-element array with start at index 0 and end at index 1;
            // replacing its elements does not change the task, though the Date objects themselves
            // are shared.
            return new Date[]{this.limitIntervalBetweenStart, this.limitIntervalBetweenEnd};
        }

        public void setIntervalLimit(Date limitIntervalBetweenStart, Date limitIntervalBetweenEnd) {
            this.limitIntervalBetweenStart = limitIntervalBetweenStart;
            this.limitIntervalBetweenEnd = limitIntervalBetweenEnd;
        }
    }
}
