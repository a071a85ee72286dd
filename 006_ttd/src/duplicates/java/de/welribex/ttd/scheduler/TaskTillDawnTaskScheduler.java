/*
 * Runs a background polling scheduler that decides when each stored task should run, starts its
 * actions on a worker pool and records the outcome in the task repository. The run loop wakes
 * every 100 ms, reloads the task list when the repository reports changes, and checks every
 * enabled predictable schedule for being due or missed. Due schedules go through executeTask,
 * which tracks one running execution per task id and walks the task's "Start" actions, following
 * jump results. Missed schedules are handed to a worker that counts the skipped occurrences and
 * writes them back as failures. Every status change is announced to listeners through a
 * single-threaded event executor, so listeners are never called on the scheduling or worker
 * threads.
 */
package de.welribex.ttd.scheduler;

import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.listener.TaskEventListener;
import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.listener.TaskSchedulerEventListener;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.TaskRepository.ScheduleMetadataUpdater;
import de.welribex.ttd.repository.TaskRepository.TaskMetadataUpdater;
import de.welribex.ttd.scheduler.executor.ActionExecutor;
import de.welribex.ttd.scheduler.executor.ActionExecutor.ActionResult;
import de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult;
import de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult.Target;
import de.welribex.ttd.scheduler.executor.ActionExecutor.StatusUpdater;
import de.welribex.ttd.scheduler.executor.exception.ActionExecutionException;
import de.welribex.ttd.scheduler.executor.exception.WorkflowException;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractPredictableSchedule;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultReason;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultType;
import de.welribex.ttd.scheduler.task.trigger.Trigger;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Meant to be driven by calling run on its own thread; the public query, trigger and cancel
 * methods may be called from other threads while it runs, which is why each shared map is only
 * touched inside a synchronized block.
 */
public class TaskTillDawnTaskScheduler implements TaskScheduler {

    private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());

    /**
     * The maximum difference (in milliseconds) between a tasks scheduled
     * execution time and the current time. If the difference is smaller than
     * this value the task is assumed to be "on time", if it is bigger the task
     * will be skipped as its counted as missed.
     */
    private static final int MAXIMUM_TIME_DIFFERENCE = 1000;

    /**
     * Future of the current execution per task id; a task id is present only while its execution
     * is in flight, and this map's lock also guards runningTasksSchedules.
     */
    private final Map<String, Future<?>> runningTasks;

    /**
     * Schedule that started the current execution, keyed by task id, written and removed together
     * with runningTasks under the runningTasks lock.
     */
    private final Map<String, AbstractSchedule> runningTasksSchedules;

    /**
     * Action currently being run for each executing task id, set and cleared by runAction.
     */
    private final Map<String, Action> runningTasksActions;

    /**
     * Latest status text reported by the running action of each task id, removed when the action
     * finishes.
     */
    private final Map<String, String> runningTasksStatusTexts;

    /**
     * Future of the catch-up worker for each schedule id that is being recalculated after being
     * missed; while a schedule id is present the run loop neither recomputes its next fire time
     * nor starts another catch-up worker for it.
     */
    private final Map<String, Future<?>> missedSchedules;

    /**
     * The repository holding all tasks relevant data.
     */
    private TaskRepository taskRepository;

    /**
     * All listeners which are listening for various task related status and
     * event changes.
     */
    private EventListenerList listeners;

    /**
     * Executor to handle firing of events.
     */
    private ExecutorService eventExecutor;

    /**
     * Executor which executes the actual work.
     */
    private ExecutorService taskExecutor;

    /**
     * The action executor to be used to execute tasks.
     */
    private ActionExecutor actionExecutor;

    /**
     * Whether the task list has been modified recently.
     */
    private volatile boolean taskListModified;

    /**
     * Read by the run loop, by trigger and by catch-up workers on other threads, hence volatile;
     * setPaused is the only writer.
     */
    private volatile boolean paused;

    /**
     * Registered with the repository when run starts and removed when the loop ends, so repository
     * changes only influence an active scheduler.
     */
    private TaskRepositoryEventListener taskRepositoryEventListener;

    /**
     * Only builds state; no thread is started and the repository listener is not yet registered
     * until run is called.
     */
    public TaskTillDawnTaskScheduler(final TaskRepository taskRepository, final ActionExecutor actionExecutor) {
        this.paused = false;

        this.taskRepositoryEventListener = new TaskRepositoryEventListener() {

            @Override
            public void taskUpdated(final Task task) {
                // Only flags the change; the run loop reloads the task list on its next pass
                // instead of reacting here on the repository's thread.
                TaskTillDawnTaskScheduler.this.taskListModified = true;
            }

            @Override
            public void taskMetadataUpdated(final Task task, final TaskMetadata taskMetadata) {
                // do nothing
            }

            @Override
            public void scheduleMetadataUpdated(final Task task, final ScheduleMetadata scheduleMetadata) {
                // do nothing
            }

            @Override
            public void taskAdded(final Task task) {
                TaskTillDawnTaskScheduler.this.taskListModified = true;
            }

            @Override
            public void taskRemoved(final Task task) {
                // A deleted task must not keep running, so its in-flight execution is interrupted
                // before the cached list is marked stale.
                TaskTillDawnTaskScheduler.this.cancelTaskExecution(task.getId());
                TaskTillDawnTaskScheduler.this.taskListModified = true;
            }

        };

        this.taskRepository = taskRepository;
        this.runningTasks = new HashMap<>();
        this.runningTasksSchedules = new HashMap<>();
        this.runningTasksActions = new HashMap<>();
        this.runningTasksStatusTexts = new HashMap<>();
        this.missedSchedules = new HashMap<>();

        // A cached pool lets any number of tasks and catch-up workers run side by side, each on a
        // minimum-priority thread so scheduled work yields to the rest of the application.
        this.taskExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
        this.actionExecutor = actionExecutor;
        this.listeners = new EventListenerList();
        // One thread for all events keeps listener notifications in the order they were submitted.
        this.eventExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Blocks the calling thread until it is interrupted, then cancels running executions and
     * catch-up workers and shuts both executors down, waiting up to 2 seconds each before forcing
     * them.
     */
    @Override
    public void run() {
        logger.log(Level.INFO, "Task scheduler started.");
        taskRepository.addTaskRepositoryEventListener(taskRepositoryEventListener);
        List<Task> tasks = null;

        try {

            // Thread.interrupted clears the flag, so an interrupt seen here ends the loop exactly
            // once; an interrupt during sleep is handled by the break below instead.
            while (!Thread.interrupted()) {

                try {
                    // ± 10 Thread:sleep() calls per second
                    do {
                        // While paused the thread keeps sleeping in 100 ms steps, so no schedules
                        // are checked until setPaused(false) is called.
                        Thread.sleep(100);
                    } while (this.isPaused());
                } catch (InterruptedException e) {
                    logger.log(Level.FINE, "Got interrupted while processing the task queue.");
                    break; // we got interrupted
                }

                // update the list of tasks
                if (tasks == null || this.taskListModified) {
                    // unmodify the task list
                    this.taskListModified = false;
                    // cache list of items
                    tasks = this.taskRepository.listTasks();
                    logger.log(Level.FINEST, "Refreshed task cache");
                }

                // get current time
                Date now = new Date();

                // iterate through all tasks and determine which to run

                for (Task task : tasks) {

                    TaskMetadata taskMetadata = this.taskRepository.getTaskMetadata(task.getId());

                    // Disables or deletes the task once its successful execution count has reached
                    // the configured maximum, before any schedule of it is considered.
                    if (taskMetadata != null && this.handleMaximumExecution(task, taskMetadata)) {
                        // max. execution count has been reached, disabled or deleted this task
                        continue;
                    }

                    // Metadata is read fresh for each pass, so a task disabled a moment ago is
                    // skipped even though the cached task list still contains it.
                    if (taskMetadata == null || !taskMetadata.isTaskEnabled()) {
                        // task metadata could not be loaded; this should never happen!
                        // execution of task is disabled
                        continue;
                    }

                    // Each schedule of a task is evaluated independently; a task that is already
                    // running is handled inside executeTask rather than being filtered out here.
                    for (AbstractSchedule schedule : task.getSchedules()) {

                        ScheduleMetadata scheduleMetadata = this.taskRepository.getScheduleMetadata(schedule.getId());

                        if (scheduleMetadata == null) {
                            // schedule metadata could not be loaded; this should never happen!
                            continue;
                        }

                        // Manual and trigger schedules have no computable fire time; they only run
                        // through executeTask(String) or trigger.
                        if (!(schedule instanceof AbstractPredictableSchedule)) {
                            // this is not a schedule type we can handle (ManualSchedule, ...)
                            continue;
                        }

                        AbstractPredictableSchedule predictableSchedule = (AbstractPredictableSchedule) schedule;

                        // this block must be synchronized, because in another thread the next fire time
                        // could already be set, which may cause a race condition
                        synchronized (this.missedSchedules) {
                            // A catch-up worker clears the stored fire time before it starts
                            // counting, so without this check the loop would compute a fresh fire
                            // time and fight the worker over the same metadata.
                            if (!this.missedSchedules.containsKey(predictableSchedule.getId())
                                    && scheduleMetadata.getNextFireTime() == null) {
                                this.updateNextFireTime(predictableSchedule, scheduleMetadata);
                                // Reloaded because updateNextFireTime writes to the repository and
                                // the local copy still holds the old, empty fire time.
                                scheduleMetadata = this.taskRepository.getScheduleMetadata(schedule.getId());
                            }
                        }

                        if (scheduleMetadata == null) {
                            // this should never happen, metadata could still be null if the task was deleted in the meantime
                            continue;
                        }

                        // determine what to do with this schedule
                        if (this.wasScheduleMissed(predictableSchedule, scheduleMetadata, now)) {
                            // the task might be executed immediately or scheduled for a later time!
                            // if, for example, the task should have run 50 zillion years ago but runs
                            // every minute the following must be executed 50 zillion times and for each
                            // execution a check must be made if currently running etc...
                            this.handleMissedSchedule(task, predictableSchedule, scheduleMetadata, now);
                            // A missed schedule is not also checked for execution in the same
                            // pass; the catch-up worker decides where it resumes.
                            continue;
                        }

                        // Reached for schedules that are due within the one-second tolerance, or
                        // that are overdue but do not skip missed runs, so those run late rather
                        // than being counted as failures.
                        if (this.shouldBeExecutedBySchedule(predictableSchedule, scheduleMetadata, now)) {
                            this.executeTask(task, schedule);
                            continue;
                        }

                    }
                }
            }

            // Unregistering first stops repository callbacks from cancelling tasks or flagging
            // changes while shutdown is in progress.
            this.taskRepository.removeTaskRepositoryEventListener(taskRepositoryEventListener);

            // cancel running tasks as the scheduler is beeing shut down
            logger.log(Level.INFO, "Shutting down running tasks.");
            // cancel(true) interrupts the worker; the action loop checks the interrupt flag
            // between actions and records the execution as canceled.
            synchronized (this.runningTasks) {
                for (Future<?> future : this.runningTasks.values()) {
                    future.cancel(true);
                }
            }

            logger.log(Level.INFO, "Cancelling schedule recalculation.");
            // Interrupting a catch-up worker makes its counting loop stop at the next check, after
            // which it still stores the failures it counted so far.
            synchronized (this.missedSchedules) {
                for (Future<?> future : this.missedSchedules.values()) {
                    future.cancel(true);
                }
            }

            try {
                // clean up executor threads
                logger.log(Level.FINE, "Waiting for task executor to shut down...");
                taskExecutor.shutdown();
                // Workers get up to 2 seconds to finish their finally blocks and metadata writes
                // before shutdownNow interrupts them again.
                if (!taskExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    logger.log(Level.FINE, "Killing task executor...");
                    taskExecutor.shutdownNow();
                }

                logger.log(Level.FINE, "Waiting for event executor to shut down...");
                eventExecutor.shutdown();
                if (!eventExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    logger.log(Level.FINE, "Killing event executor...");
                    eventExecutor.shutdownNow();
                }
                logger.log(Level.FINE, "All executors shut down!");
            } catch (InterruptedException e) {
                taskExecutor.shutdownNow();
                eventExecutor.shutdownNow();
            }

        } finally {
            logger.log(Level.INFO, "Task scheduler shut down.");
        }

    }

    /**
     * Computes and stores a fire time only when none is stored and one can be computed; a null
     * result, as for a schedule past its validUntil date, leaves the metadata unchanged.
     */
    private void updateNextFireTime(final AbstractPredictableSchedule predictableSchedule, final ScheduleMetadata scheduleMetadata) {
        // determine when the task should next fire
        if (scheduleMetadata.getNextFireTime() == null && this.calculateNextFireTimeForTask(predictableSchedule, scheduleMetadata) != null) {
            // store the calculated next fire time in the repository
            this.taskRepository.updateScheduleMetadata(predictableSchedule.getId(), new ScheduleMetadataUpdater() {
                @Override
                public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata metadata) {
                    // Recomputed from the metadata the repository hands to the updater, so the
                    // stored value is based on the current record rather than the copy read before
                    // the call.
                    Date nextFireTime = TaskTillDawnTaskScheduler.this.calculateNextFireTimeForTask(predictableSchedule, metadata);
                    return new ScheduleMetadata.ScheduleMetadataBuilder(metadata).withNextFireTime(nextFireTime).build();
                }
            });
        }
    }

    /**
     * A positive maximum execution count that has been reached either removes the task from the
     * repository or, if it is still enabled, switches it off through its task metadata.
     */
    private boolean handleMaximumExecution(final Task task, final TaskMetadata taskMetadata) {
        if (this.isMaximumExecutionCountReached(task, taskMetadata)) {

            // continue if max. execution count is reached
            if (task.isDeleteAfterMaximumExecutionsReached()) {

                // delete task after max. execution count is reached?
                // TODO: this should also remove schedule and action metadata from tables!
                // -> TaskRepository.removeTask(Task task, bool deleteMetadata)?
                this.taskRepository.removeTask(task.getId());

            } else if (taskMetadata.isTaskEnabled()) {

                // disable task if max. execution count is reached
                this.taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {
                    // Only the enabled flag changes; counters and other metadata are copied from
                    // the current record.
                    public TaskMetadata updateTaskMetadata(final TaskMetadata taskMetadata) {
                        return new TaskMetadata.TaskMetadataBuilder(taskMetadata).withTaskEnabled(false).build();
                    };
                });
            }
        }

        return false;
    }

    /**
     * Only schedules flagged to skip missed runs can be missed; for the others an overdue fire
     * time simply makes them due.
     */
    private boolean wasScheduleMissed(final AbstractPredictableSchedule predictableSchedule, final ScheduleMetadata scheduleMetadata,
            final Date now) {

        // Uses the stored fire time when present, otherwise a freshly calculated one; with a
        // stored time of 10:00:00.000 and now at 10:00:00.800 the difference of 800 ms is within
        // tolerance, so the schedule is not missed.
        if (predictableSchedule.isSkipIfMissed()) {
            return this.isPastDate(this.getNextFireTime(predictableSchedule, scheduleMetadata), now);
        }

        return false;
    }

    /**
     * Starts at most one catch-up worker per schedule id and returns at once; the worker walks
     * forward from the missed fire time to the first one not yet in the past, counting each
     * skipped occurrence as a failed execution.
     */
    private void handleMissedSchedule(final Task task, final AbstractPredictableSchedule predictableSchedule,
            final ScheduleMetadata scheduleMetadata, final Date now) {
        // try to determine the next/last execution of the task

        synchronized (this.missedSchedules) {

            // Checking and registering happen under the same lock, so concurrent passes cannot
            // start two workers for one schedule.
            if (!this.missedSchedules.containsKey(predictableSchedule.getId())) {
                // register this schedule as "missed", this means 'this missed schedule' will
                // be worked on an execution thread until all schedules are 'caught up'.
                this.fireScheduleRecalculationStarted(task.getId(), predictableSchedule.getId());
                // Final copy captured by the worker, because the anonymous updater below declares
                // a parameter with the same name as the method parameter.
                final ScheduleMetadata rescheduleMetadata = scheduleMetadata;
                // The future is registered only after submit, but the worker's final removal waits
                // for the missedSchedules lock held here, so removal can never come before
                // registration.
                Future<?> future = this.taskExecutor.submit(new Runnable() {

                    @Override
                    public void run() {
                        // clear current fire time
                        TaskTillDawnTaskScheduler.this.taskRepository.updateScheduleMetadata(predictableSchedule.getId(),
                                new ScheduleMetadataUpdater() {

                                    @Override
                                    public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                                        return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withNextFireTime(null).build();
                                    }
                                });

                        // The clone lives only in memory and carries the intermediate start
                        // advanced by each counted occurrence; the repository sees only the final
                        // result.
                        ScheduleMetadata.ScheduleMetadataBuilder cloneBuilder = new ScheduleMetadata.ScheduleMetadataBuilder(rescheduleMetadata);
                        // BigInteger matches the repository counters, so long catch-up runs cannot
                        // overflow.
                        BigInteger failures = BigInteger.ZERO;

                        // Starts from the fire time read by the run loop, not from the repository,
                        // because the stored one was just cleared above.
                        Date nextFireTime = scheduleMetadata.getNextFireTime();

                        // Stops at the first fire time that is no longer more than one second in
                        // the past, or when interrupted or paused; for a schedule whose fire times
                        // are one minute apart, a stored 10:00 and now at 10:03:30 count 10:00,
                        // 10:01, 10:02 and 10:03, leaving 4 failures.
                        while ((nextFireTime == null || TaskTillDawnTaskScheduler.this.isPastDate(nextFireTime, now))
                                && !Thread.interrupted()
                                && !TaskTillDawnTaskScheduler.this.isPaused()) {

                            // we never want to write to the database in this loop, as this is only to
                            // calculate when the next/last occurence of this task will/was!

                            failures = failures.add(BigInteger.ONE);

                            TaskTillDawnTaskScheduler.this.fireScheduleMissed(task.getId(), predictableSchedule.getId(), nextFireTime);

                            // Moving the intermediate start to the occurrence just counted makes
                            // the next calculation yield the occurrence after it.
                            ScheduleMetadata metadata = cloneBuilder.withIntermediateStart(nextFireTime).build();

                            // Passing false ignores the stored fire time carried over in the
                            // clone, which would otherwise be returned again and again.
                            nextFireTime = TaskTillDawnTaskScheduler.this.getNextFireTime(predictableSchedule, metadata, false);

                            // The schedule has no further occurrence or the next one lies past
                            // validUntil, so counting ends with what has been counted so far.
                            if (nextFireTime == null || predictableSchedule.getValidUntil() != null
                                    && nextFireTime.after(predictableSchedule.getValidUntil())) {
                                // schedule is no longer valid, stop schedule calculation
                                break;
                            }
                        }

                        // actually store the last failed execution and the number of failed executions
                        // in the active ScheduleMetadata instance
                        final Date finalLastFailure = cloneBuilder.build().getIntermediateStart();
                        final BigInteger finalFailures = failures;
                        // Missed occurrences raise the total execution count but not the
                        // successful one, so they show as failures without bringing the task
                        // closer to its maximum execution count.
                        TaskTillDawnTaskScheduler.this.taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {

                            @Override
                            public TaskMetadata updateTaskMetadata(final TaskMetadata taskMetadata) {
                                return new TaskMetadata.TaskMetadataBuilder(taskMetadata).withTotalExecutionCount(
                                        taskMetadata.getTotalExecutionCount().add(finalFailures)).build();
                            }
                        });

                        // With nothing counted the schedule metadata is left as it was apart from
                        // the cleared fire time, so the run loop computes a new one on its next
                        // pass.
                        if (finalFailures.compareTo(BigInteger.ZERO) > 0) {
                            TaskTillDawnTaskScheduler.this.taskRepository.updateScheduleMetadata(predictableSchedule.getId(),
                                    new ScheduleMetadataUpdater() {

                                        @Override
                                        public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                                            return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withStart(finalLastFailure)
                                                    .withEnd(finalLastFailure).withIntermediateStart(finalLastFailure).withNextFireTime(null)
                                                    .withResultTime(finalLastFailure).withResultReason(ResultReason.SCHEDULE_MISSED)
                                                    .withResultType(ResultType.ERROR).build();
                                        }
                                    });
                        }

                        // now it's safe to register this schedule as "missed" again
                        synchronized (TaskTillDawnTaskScheduler.this.missedSchedules) {
                            // Removing the entry lets the run loop compute the next fire time from
                            // the recorded last failure on its following pass; the removal and the
                            // event happen under one lock so no new worker is registered in
                            // between.
                            TaskTillDawnTaskScheduler.this.missedSchedules.remove(predictableSchedule.getId());
                            TaskTillDawnTaskScheduler.this.fireScheduleRecalculationStopped(task.getId(), predictableSchedule.getId());
                        }

                    }
                });

                // add the task, so no threads re-calculate this every time the loop
                // is executed
                this.missedSchedules.put(predictableSchedule.getId(), future);
            }
        }

    }

    /**
     * Offers the trigger to every task; the non-short-circuit &= still calls trigger for each task
     * after one has failed, and the result is true only if every task ran, or if there are no
     * tasks.
     */
    @Override
    public boolean trigger(final Class<? extends Trigger> trigger, final Map<String, Object> configuration) {
        boolean allTriggered = false;
        if (trigger != null) {
            allTriggered = true;
            for (Task task : this.taskRepository.listTasks()) {
                // A task without a matching trigger schedule returns false, so the combined result
                // is often false even when some tasks were started.
                allTriggered &= this.trigger(task.getId(), trigger, configuration);
            }
        }
        return allTriggered;
    }

    /**
     * Runs the task through its first schedule whose class is exactly the given trigger class and
     * that accepts the configuration; returns false when paused, when the task is unknown or
     * disabled, or when no schedule matches.
     */
    @Override
    public boolean trigger(final String taskId, final Class<? extends Trigger> trigger, final Map<String, Object> configuration) {
        // Triggers that arrive while paused are dropped, not queued for later.
        if (this.isPaused()) {
            return false;
        }

        Task task = this.taskRepository.getTask(taskId);

        if (task == null) {
            return false;
        }

        TaskMetadata taskMetadata = this.taskRepository.getTaskMetadata(taskId);

        if (taskMetadata == null || !taskMetadata.isTaskEnabled()) {
            return false;
        }

        for (AbstractSchedule schedule : task.getSchedules()) {

            if (schedule instanceof Trigger) {
                Trigger triggerSchedule = (Trigger) schedule;
                // Compares classes by identity, so a subclass of the requested trigger class does
                // not match.
                if (triggerSchedule.getClass() == trigger &&
                        triggerSchedule.accepts(task, configuration)) {
                    return this.executeTask(task, schedule);
                }
            }
        }

        return false;
    }

    /**
     * Starts a task on demand through its first ManualSchedule; a task without one returns false.
     * Unlike trigger, this path does not consult the paused flag or the enabled flag.
     */
    @Override
    public boolean executeTask(final String taskId) {

        Task task = this.taskRepository.getTask(taskId);

        if (task != null) {
            for (AbstractSchedule schedule : task.getSchedules()) {
                if (schedule instanceof ManualSchedule) {
                    return this.executeTask(task, schedule);
                }
            }
        }

        return false;

    }

    /**
     * Runs with an empty cause, which is stored in the schedule metadata when the execution
     * succeeds.
     */
    private boolean executeTask(final Task task, final AbstractSchedule schedule) {
        return this.executeTask(task, schedule, "");
    }

    /**
     * Returns true when a new execution was submitted; if the task is already running, the request
     * is recorded as a skipped occurrence and false is returned.
     */
    private boolean executeTask(final Task task, final AbstractSchedule schedule, final String cause) {

        // The whole decision runs under the runningTasks lock, so checking for a running execution
        // and registering the new one cannot interleave with another start or with a worker's
        // cleanup.
        synchronized (this.runningTasks) {

            final Date now;

            // The fire time in this metadata decides which time is recorded as the start of this
            // run.
            ScheduleMetadata scheduleMetadata = this.taskRepository.getScheduleMetadata(schedule.getId());

            if (scheduleMetadata != null && scheduleMetadata.getNextFireTime() != null) {
                if (schedule instanceof AbstractPredictableSchedule) {
                    // For a schedule that does not skip missed runs and is overdue by at least one
                    // second, the current time is used instead; with a stored 10:00 and an actual
                    // 10:05, the start becomes 10:05 and the following fire time is computed from
                    // there.
                    if (((AbstractPredictableSchedule) schedule).isSkipIfMissed() || !this.isPastDate(scheduleMetadata.getNextFireTime(), new Date())) {
                        // use the stored fire time, unless the schedule is not skipped when missed
                        // and the stored fire time already lies in the past
                        now = scheduleMetadata.getNextFireTime();
                    } else {
                        now = new Date();
                    }
                } else {
                    now = scheduleMetadata.getNextFireTime();
                }
            } else {
                // we don't have a previously stored fire time (because scheduleMetadata or getNextFireTime() is null)
                now = new Date();
            }

            // One execution per task id at a time, even when several of its schedules fall due
            // together.
            if (!this.runningTasks.containsKey(task.getId())) {

                // update schedule metadata so it won't get fired again

                this.taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {

                    @Override
                    public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                        return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withStart(now).withIntermediateStart(now)
                                .withNextFireTime(null).build();
                    }
                });

                // The worker raises the total count when it starts and the successful count only
                // after every action has run, so an exception leaves the difference as one failed
                // execution.
                Future<?> future = this.taskExecutor.submit(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TaskTillDawnTaskScheduler.this.fireTaskExecutionStarted(task.getId(), schedule.getId());

                            // execute tasks

                            ImmutableArrayList<Action> actions = task.getActions().get("Start");

                            // Counted before the actions run, so an interrupted or failing run
                            // still shows up in the total.
                            TaskTillDawnTaskScheduler.this.incrementTaskTotalExecutionCount(task);

                            if (actions != null) {

                                // create a new map which can be used to pass data between actions
                                Map<String, Object> params = new HashMap<>();

                                // The index is moved by jump results, so the loop can revisit
                                // earlier actions; a jump that keeps pointing backwards only ends
                                // through cancellation or an exception.
                                for (int i = 0; i < actions.size(); i++) {

                                    Action action = actions.get(i);

                                    // check if this thread got interrupted
                                    if (Thread.interrupted()) {
                                        throw new InterruptedException("Thread executing task " + task.getId() + " got interrupted!");
                                    }

                                    ActionResult actionResult = TaskTillDawnTaskScheduler.this.runAction(task, action, params);

                                    if (actionResult instanceof JumpResult) {

                                        JumpResult jumpResult = (JumpResult) actionResult;

                                        if (Target.WORKFLOW_END.equals(jumpResult.getTarget())) {
                                            break;

                                        } else if (Target.WORKFLOW_START.equals(jumpResult.getTarget())) {
                                            // Setting -1 lets the loop's increment bring the index
                                            // back to 0, the first action.
                                            i = -1;
                                            continue;
                                        } else {
                                            boolean foundTarget = false;
                                            if (jumpResult.getTargetLabel() != null) {
                                                for (int j = 0; j < actions.size(); j++) {
                                                    if (jumpResult.getTargetLabel().equals(actions.get(j).getLabel())) {
                                                        // The first action carrying the label wins; with
                                                        // actions A, B labelled "x" and C, a jump to "x"
                                                        // from C sets the index to 0 and the increment
                                                        // resumes at B.
                                                        i = j - 1;
                                                        foundTarget = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            // A jump to an unknown or null label ends the run as a
                                            // workflow error, reported below as a missing jump
                                            // label.
                                            if (!foundTarget) {
                                                throw new WorkflowException(jumpResult.getTargetLabel());
                                            }
                                        }
                                    }
                                }
                            }

                            // Executed only after the whole action list has run or a jump to the
                            // workflow end was returned.
                            TaskTillDawnTaskScheduler.this.incrementTaskSuccessfulExecutionCount(task);

                            // update schedule metadata accordingly
                            TaskTillDawnTaskScheduler.this.taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {

                                public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                                    return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withResultTime(new Date())
                                            .withResultReason(ResultReason.SUCCESS).withResultType(ResultType.INFO).withResultDescription("")
                                            .withCause(cause).withSuccessfulStart(now).build();
                                }
                            });

                        } catch (Exception e) {

                            // Each exception type is mapped to a result type and reason: an
                            // interrupt becomes a canceled warning, action and workflow failures
                            // become errors, and anything else an internal error that is also
                            // logged.
                            final String description = e.getLocalizedMessage();

                            final ResultType resultType;
                            final ResultReason resultReason;

                            if (e instanceof InterruptedException) {
                                resultType = ResultType.WARNING;
                                resultReason = ResultReason.EXECUTION_CANCELED;
                            } else if (e instanceof ActionExecutionException) {
                                resultType = ResultType.ERROR;
                                resultReason = ResultReason.OTHER;
                            } else if (e instanceof WorkflowException) {
                                resultType = ResultType.ERROR;
                                resultReason = ResultReason.JUMP_LABEL_MISSING;
                            } else {
                                // we should never reach this
                                logger.log(Level.WARNING, "Task action threw exception!", e);
                                resultType = ResultType.ERROR;
                                resultReason = ResultReason.INTERNAL_ERROR;
                            }

                            TaskTillDawnTaskScheduler.this.taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {

                                public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                                    return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withResultTime(new Date())
                                            .withResultType(resultType).withResultReason(resultReason).withResultDescription(description).build();
                                }
                            });

                            TaskTillDawnTaskScheduler.this.fireTaskExecutionCanceled(task.getId(), schedule.getId(), description);
                        } finally {

                            // The end time is written on every path, successful or not, after the
                            // result has been stored.
                            TaskTillDawnTaskScheduler.this.taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {

                                public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                                    return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withEnd(new Date()).build();
                                }
                            });

                            // Cleanup takes the same lock as the submitting thread, so a very
                            // short run cannot remove its entry before executeTask has added it.
                            synchronized (TaskTillDawnTaskScheduler.this.runningTasks) {
                                // remove information about running task from scheduler
                                TaskTillDawnTaskScheduler.this.runningTasks.remove(task.getId());
                                TaskTillDawnTaskScheduler.this.runningTasksSchedules.remove(task.getId());
                                TaskTillDawnTaskScheduler.this.fireTaskExecutionEnded(task.getId(), schedule.getId());
                            }
                        }
                    }
                });

                // Registered after submit but still under the lock, so isExecuting and
                // getCurrentSchedule only ever see both entries or neither.
                this.runningTasks.put(task.getId(), future);
                this.runningTasksSchedules.put(task.getId(), schedule);
                return true;
            }

            // update schedule fire time if the task is being executed
            this.taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {
                @Override
                public ScheduleMetadata updateScheduleMetadata(final ScheduleMetadata scheduleMetadata) {
                    return new ScheduleMetadata.ScheduleMetadataBuilder(scheduleMetadata).withIntermediateStart(now).withNextFireTime(null).build();
                }
            });

            // The skipped occurrence counts as a total but not a successful execution, which keeps
            // the two counters apart as failures.
            this.taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {

                @Override
                public TaskMetadata updateTaskMetadata(final TaskMetadata taskMetadata) {

                    return new TaskMetadata.TaskMetadataBuilder(taskMetadata).withTotalExecutionCount(
                            taskMetadata.getTotalExecutionCount().add(BigInteger.ONE)).build();
                }
            });

            // Reached only when the task was already running; the schedule's fire time is still
            // advanced above so the same occurrence does not fire again.
            return false;
        }
    }

    /**
     * Publishes the action and its status texts while the action executor runs it, and removes
     * both again whether the action returns or throws.
     */
    private ActionResult runAction(final Task task, final Action action, final Map<String, Object> params) throws Exception {

        // Each status update is stored for getCurrentStatusText and announced as an event; updates
        // after the action finishes are still stored until the next cleanup.
        StatusUpdater statusUpdater = new StatusUpdater() {
            public void updateStatusText(final String text) {
                synchronized (TaskTillDawnTaskScheduler.this.runningTasksStatusTexts) {
                    TaskTillDawnTaskScheduler.this.runningTasksStatusTexts.put(task.getId(), text);
                }
                TaskTillDawnTaskScheduler.this.fireTaskStatusTextUpdated(task.getId(), action, text);
            };
        };

        // The event is submitted inside the lock, so listeners receive started and stopped events
        // in the same order the map changes.
        synchronized (this.runningTasksActions) {
            this.runningTasksActions.put(task.getId(), action);
            this.fireTaskActionStarted(task.getId(), action);
        }

        // Exceptions from the action executor are passed on to the task worker, which turns them
        // into the stored result.
        try {
            return this.actionExecutor.executeAction(task, action, params, statusUpdater);
        } finally {
            synchronized (this.runningTasksStatusTexts) {
                this.runningTasksStatusTexts.remove(task.getId());
            }

            synchronized (this.runningTasksActions) {
                this.runningTasksActions.remove(task.getId());
                this.fireTaskActionStopped(task.getId(), action);
            }

            // A null text tells listeners that the finished action has no status text any more.
            this.fireTaskStatusTextUpdated(task.getId(), action, null);
        }
    }

    /**
     * A maximum of 0 or less means unlimited; with a maximum of 5 the limit is reached once 5
     * successful executions have been recorded.
     */
    private boolean isMaximumExecutionCountReached(final Task task, final TaskMetadata taskMetadata) {
        return task.getMaximumExecutionCount() > 0 && taskMetadata.getSuccessfulExecutionCount().compareTo(BigInteger.valueOf(
                task.getMaximumExecutionCount())) >= 0;
    }

    /**
     * Returns false when the task is not running; otherwise it interrupts the worker, which stops
     * before its next action.
     */
    @Override
    public boolean cancelTaskExecution(final String taskId) {

        Future<?> future;

        // determine if the task is running at the moment
        synchronized (this.runningTasks) {
            future = this.runningTasks.get(taskId);
        }

        // The future is read under the lock but cancelled outside it, so the worker's cleanup can
        // take the lock without waiting for this call.
        return future != null ? future.cancel(true) : false;
    }

    /**
     * An entry can still be present briefly after the future is done, until the worker's cleanup
     * has removed it, so the future's state decides the answer.
     */
    @Override
    public boolean isExecuting(final String taskId) {

        Future<?> future;

        synchronized (this.runningTasks) {
            future = this.runningTasks.get(taskId);
        }

        return future != null ? !future.isDone() : false;
    }

    /**
     * Keyed by schedule id rather than task id, because each schedule of a task can be caught up
     * separately.
     */
    @Override
    public boolean isRecalculating(final String scheduleId) {

        Future<?> future;

        synchronized (this.missedSchedules) {
            future = this.missedSchedules.get(scheduleId);
        }

        return future != null ? !future.isDone() : false;
    }

    /**
     * Returns null when the task is not running.
     */
    @Override
    public AbstractSchedule getCurrentSchedule(final String taskId) {
        AbstractSchedule schedule = null;

        // Read under the runningTasks lock because that lock, not the schedules map itself, guards
        // writes to both maps.
        synchronized (this.runningTasks) {
            schedule = this.runningTasksSchedules.get(taskId);
        }

        return schedule;
    }

    /**
     * Returns null between actions and when the task is not running.
     */
    @Override
    public Action getCurrentAction(final String taskId) {
        Action action = null;

        synchronized (this.runningTasksActions) {
            action = this.runningTasksActions.get(taskId);
        }

        return action;
    }

    /**
     * Returns null until the running action reports a status text.
     */
    @Override
    public String getCurrentStatusText(final String taskId) {
        String text = null;

        synchronized (this.runningTasksStatusTexts) {
            text = this.runningTasksStatusTexts.get(taskId);
        }

        return text;
    }

    /**
     * Prefers the stored fire time and calculates one only when none is stored.
     */
    private Date getNextFireTime(final AbstractPredictableSchedule schedule, final ScheduleMetadata scheduleMetadata) {
        return this.getNextFireTime(schedule, scheduleMetadata, true);
    }

    /**
     * With acceptStoredFireTime false the stored value is ignored and the time is always
     * calculated from the intermediate start or change time.
     */
    private Date getNextFireTime(final AbstractPredictableSchedule schedule, final ScheduleMetadata scheduleMetadata,
            final boolean acceptStoredFireTime) {
        Date fireTime = null;

        if (acceptStoredFireTime) {
            // get the fire time which was the result from an earlier calculation
            fireTime = scheduleMetadata.getNextFireTime();
        }

        // if not yet calculated...
        if (fireTime == null) {
            // ...do it now.
            fireTime = this.calculateNextFireTimeForTask(schedule, scheduleMetadata);
        }

        return fireTime;
    }

    /**
     * Computes the occurrence after the last intermediate start, or the first occurrence since the
     * schedule was changed, never earlier than validFrom; null means the schedule has no
     * occurrence before validUntil.
     */
    private Date calculateNextFireTimeForTask(final AbstractPredictableSchedule schedule, final ScheduleMetadata scheduleMetadata) {

        Calendar calendar = Calendar.getInstance();
        Date fireTime = null;

        // A schedule that has already fired or been counted as missed continues from that point.
        if (scheduleMetadata.getIntermediateStart() != null) {
            // there has been a previous fire time
            calendar.setTime(scheduleMetadata.getIntermediateStart());

            // When validFrom lies after the last start, the first valid occurrence is taken
            // instead of the follow-up occurrence.
            if (schedule.getValidFrom() != null && schedule.getValidFrom().after(calendar.getTime())) {
                // the task should only be run from the defined start date
                calendar.setTime(schedule.getValidFrom());
                // this will return the actual fire time for the first time
                fireTime = schedule.getInitialFireTimeFor(calendar.getTime());
            } else {
                fireTime = schedule.getFireTimeFor(calendar.getTime());
            }
        } else {
            // no previous fire time, start from the time the schedule was last changed
            calendar.setTime(schedule.getChanged());

            if (schedule.getValidFrom() != null && schedule.getValidFrom().after(calendar.getTime())) {
                // the task should only be run from the defined start date
                calendar.setTime(schedule.getValidFrom());
            }

            // A schedule that has never fired starts from its change time or its validFrom date,
            // whichever is later.
            fireTime = schedule.getInitialFireTimeFor(calendar.getTime());
        }

        // A result after validUntil is turned into null, which makes the run loop and the catch-up
        // worker treat the schedule as finished.
        if (schedule.getValidUntil() != null && fireTime.after(schedule.getValidUntil())) {
            // schedule is no longer valid
            fireTime = null;
        }

        return fireTime;
    }

    /**
     * Runs inside the repository's updater, so both counters are derived from the same current
     * record.
     */
    private void incrementTaskSuccessfulExecutionCount(final Task task) {
        this.taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {

            @Override
            public TaskMetadata updateTaskMetadata(final TaskMetadata taskMetadata) {
                // Total 3 and successful 3 become successful 4 and total 4, since the total is
                // raised to keep it at least equal to the successful count.
                BigInteger successfulExecutionCount = taskMetadata.getSuccessfulExecutionCount().add(BigInteger.ONE);
                BigInteger totalExecutionCount = taskMetadata.getTotalExecutionCount();
                // make sure the total execution count is never lower than the successful execution count
                if (totalExecutionCount.compareTo(successfulExecutionCount) < 0) {
                    totalExecutionCount = successfulExecutionCount;
                }
                return new TaskMetadata.TaskMetadataBuilder(taskMetadata).withSuccessfulExecutionCount(successfulExecutionCount).withTotalExecutionCount(
                        totalExecutionCount).build();
            }
        });
    }

    /**
     * Called at the start of each execution, before any action runs.
     */
    private void incrementTaskTotalExecutionCount(final Task task) {
        this.taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {

            @Override
            public TaskMetadata updateTaskMetadata(final TaskMetadata taskMetadata) {
                return new TaskMetadata.TaskMetadataBuilder(taskMetadata).withTotalExecutionCount(
                        taskMetadata.getTotalExecutionCount().add(BigInteger.ONE)).build();
            }
        });
    }

    /**
     * Determines if a date given in <code>time1</code> happened before a given
     * date <code>time2</code>, excluding a maximum tolerance.
     * <p>
     * The parameter <code>time1</code> describes the scheduled and
     * <code>time2</code> the actual execution time.
     *
     * @return Whether date <code>time1</code> occurs before date
     *         <code>time2</code>, excluding a tolerance of
     *         {@link #MAXIMUM_TIME_DIFFERENCE} milliseconds.
     */
    private boolean isPastDate(final Date time1, final Date time2) {

        // Without a scheduled time nothing can be overdue.
        if (time1 == null) {
            return false;
        }

        // Positive when the actual time lies after the scheduled one; a scheduled 12:00:00.000 and
        // an actual 12:00:01.500 give 1500.
        long time1t2Diff = (long) (time2.getTime() - time1.getTime());

        // The difference of 1500 ms in that example counts as past, while 999 ms or any negative
        // difference does not.
        return time1t2Diff >= MAXIMUM_TIME_DIFFERENCE;
    }

    /**
     * Unlike isPastDate this has no tolerance: the schedule is due as soon as now reaches its fire
     * time.
     */
    private boolean shouldBeExecutedBySchedule(final AbstractPredictableSchedule schedule, final ScheduleMetadata scheduleMetadata,
            final Date now) {

        Date nextFireTime = this.getNextFireTime(schedule, scheduleMetadata);

        if (nextFireTime != null) {
            // compareTo is non-negative both at the exact fire time and after it.
            return now.compareTo(nextFireTime) >= 0;
        }

        return false;
    }

    /**
     * Adds and removes of both listener types share the listeners lock, which the fire methods
     * also take while copying the current listeners.
     */
    @Override
    public void addTaskEventListener(final TaskEventListener taskEventListener) {
        synchronized (this.listeners) {
            this.listeners.add(TaskEventListener.class, taskEventListener);
        }
        logger.fine("Added taskEventListener: " + taskEventListener.hashCode());
    }

    @Override
    public void addTaskSchedulerListener(final TaskSchedulerEventListener taskSchedulerListener) {
        synchronized (this.listeners) {
            this.listeners.add(TaskSchedulerEventListener.class, taskSchedulerListener);
        }
        logger.fine("Added taskManagerListener: " + taskSchedulerListener.hashCode());
    }

    @Override
    public void removeTaskEventListener(final TaskEventListener taskEventListener) {
        synchronized (this.listeners) {
            this.listeners.remove(TaskEventListener.class, taskEventListener);
        }
        logger.fine("Removed taskEventListener: " + taskEventListener.hashCode());
    }

    @Override
    public void removeTaskSchedulerListener(final TaskSchedulerEventListener taskSchedulerListener) {
        synchronized (this.listeners) {
            this.listeners.remove(TaskSchedulerEventListener.class, taskSchedulerListener);
        }
        logger.fine("Removed taskManagerListener: " + taskSchedulerListener.hashCode());
    }

    /**
     * Events fire only on a real change, so repeated calls with the same value announce nothing.
     */
    @Override
    public void setPaused(final boolean paused) {
        // The event is submitted before the flag changes, so it is queued but may still be
        // delivered after the flag has been set.
        if (paused && !this.paused) {
            this.fireTaskSchedulingPaused();
        } else if (!paused && this.paused) {
            this.fireTaskSchedulingResumed();
        }

        this.paused = paused;
    }

    @Override
    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Each fire method copies the listener array under the lock and delivers it on the event
     * executor, so listeners added or removed afterwards do not affect an event already queued.
     */
    private void fireTaskSchedulingPaused() {
        final TaskSchedulerEventListener[] taskManagerListener;
        synchronized (this.listeners) {
            taskManagerListener = this.listeners.getListeners(TaskSchedulerEventListener.class);
        }
        // Delivery happens on the event thread; a slow listener delays later events but not the
        // scheduler or task workers.
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskSchedulerEventListener listener : taskManagerListener) {
                    listener.schedulingPaused();
                }
            }
        });
    }

    private void fireTaskSchedulingResumed() {
        final TaskSchedulerEventListener[] taskManagerListener;
        synchronized (this.listeners) {
            taskManagerListener = this.listeners.getListeners(TaskSchedulerEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskSchedulerEventListener listener : taskManagerListener) {
                    listener.schedulingResumed();
                }
            }
        });
    }

    /**
     * Submitted from the worker thread before the task's actions start, ahead of any action events
     * of the same run.
     */
    private void fireTaskExecutionStarted(final String taskId, final String scheduleId) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.executionStarted(taskId, scheduleId);
                }
            }
        });
    }

    /**
     * The cause is the exception's localized message and may be null.
     */
    private void fireTaskExecutionCanceled(final String taskId, final String scheduleId, final String cause) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.executionCanceled(taskId, scheduleId, cause);
                }
            }
        });
    }

    /**
     * Fired under the runningTasks lock after the running entries are removed, so a listener that
     * asks isExecuting gets false.
     */
    private void fireTaskExecutionEnded(final String taskId, final String scheduleId) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.executionEnded(taskId, scheduleId);
                }
            }
        });
    }

    /**
     * A null text marks that the action's status text was cleared.
     */
    private void fireTaskStatusTextUpdated(final String taskId, final Action action, final String text) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.statusTextUpdated(taskId, action, text);
                }
            }
        });
    }

    /**
     * Fired while runningTasksActions is locked, right after the action is registered as current.
     */
    private void fireTaskActionStarted(final String taskId, final Action action) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.actionStarted(taskId, action);
                }
            }
        });
    }

    /**
     * Fired after the action is removed from runningTasksActions.
     */
    private void fireTaskActionStopped(final String taskId, final Action action) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.actionStopped(taskId, action);
                }
            }
        });
    }

    /**
     * Fired by the run loop thread when a catch-up worker is registered for the schedule.
     */
    private void fireScheduleRecalculationStarted(final String taskId, final String scheduleId) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.scheduleRecalculationStarted(taskId, scheduleId);
                }
            }
        });
    }

    /**
     * Fired once for each skipped occurrence, with the time it should have run.
     */
    private void fireScheduleMissed(final String taskId, final String scheduleId, final Date time) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.scheduleMissed(taskId, scheduleId, time);
                }
            }
        });
    }

    /**
     * Fired under the missedSchedules lock after the schedule is removed, so isRecalculating
     * reports false once listeners see it.
     */
    private void fireScheduleRecalculationStopped(final String taskId, final String scheduleId) {
        final TaskEventListener[] taskEventListeners;
        synchronized (this.listeners) {
            taskEventListeners = this.listeners.getListeners(TaskEventListener.class);
        }
        this.eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (TaskEventListener listener : taskEventListeners) {
                    listener.scheduleRecalculationStopped(taskId, scheduleId);
                }
            }
        });
    }

}
