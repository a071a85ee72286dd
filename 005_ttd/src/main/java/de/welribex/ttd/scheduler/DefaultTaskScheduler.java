/*
 * Polls task schedules in a loop and runs each due task's "Start" action list on a background
 * thread pool, recording start, end, result and execution counts in the task repository. run()
 * wakes every 100 ms and keeps a cached task list until repository events mark it modified. For
 * each enabled task it checks every predictable schedule and does one of three things: starts a
 * background next-fire-time calculation, handles a missed fire time, or launches the task once its
 * fire time is reached. Triggers and manual execution enter through the public trigger and
 * executeTask methods and share the same launch path. Running executions, pending calculations,
 * current actions and status texts live in maps keyed by task or schedule id, each guarded by
 * synchronizing on a map, and listener events are delivered one at a time on a single event
 * thread.
 */
package de.welribex.ttd.scheduler;

import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.TaskRepository.ScheduleMetadataUpdater;
import de.welribex.ttd.repository.TaskRepository.TaskMetadataUpdater;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.calculator.ScheduleCalculator;
import de.welribex.ttd.scheduler.calculator.listener.CalculationListener;
import de.welribex.ttd.scheduler.executor.ActionExecutor;
import de.welribex.ttd.scheduler.executor.ActionExecutor.ActionResult;
import de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult;
import de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult.Target;
import de.welribex.ttd.scheduler.executor.ActionExecutor.StatusUpdater;
import de.welribex.ttd.scheduler.executor.exception.ActionExecutionException;
import de.welribex.ttd.scheduler.executor.exception.WorkflowException;
import de.welribex.ttd.scheduler.listener.TaskEventListener;
import de.welribex.ttd.scheduler.listener.TaskSchedulerEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata.TaskMetadataBuilder;
import de.welribex.ttd.scheduler.task.schedule.AbstractPredictableSchedule;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultReason;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ResultType;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata.ScheduleMetadataBuilder;
import de.welribex.ttd.scheduler.task.trigger.Trigger;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

public class DefaultTaskScheduler implements TaskScheduler {

    private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());

    /**
     * Future of each launched execution keyed by task id; its monitor also guards
     * runningTasksSchedules, and while a key is present a second launch of that task is refused.
     */
    private final Map<String, Future<?>> runningTasks;
    /**
     * Schedule that launched the current execution, keyed by task id; it is read and written only
     * while holding the runningTasks monitor.
     */
    private final Map<String, AbstractSchedule> runningTasksSchedules;
    /**
     * Action currently executing per task id; it is set before and removed after each
     * ActionExecutor call.
     */
    private final Map<String, Action> runningTasksActions;
    /**
     * Latest status text reported by the running action per task id; it is removed when that
     * action returns.
     */
    private final Map<String, String> runningTasksStatusTexts;

    /**
     * Future of each pending next-fire-time calculation keyed by schedule id; while an id is
     * present, run() neither recalculates nor launches that schedule.
     */
    private final Map<String, Future<?>> scheduleCalculations;
    /**
     * Schedule ids whose calculation produced no next fire time. run() skips them until one of
     * three things happens: the repository reports new metadata for the schedule, the owning task
     * is removed, or the schedule is found to have changed.
     */
    private final Set<String> expiredSchedules;

    private TaskRepository taskRepository;
    private ScheduleCalculator scheduleCalculator;
    private EventListenerList listeners;

    private ExecutorService eventExecutor;
    private ExecutorService taskExecutor;
    private ActionExecutor actionExecutor;

    /**
     * Set by repository callbacks on other threads and cleared by run(); it is volatile so the
     * polling thread sees the change and reloads its cached task list.
     */
    private volatile boolean taskListModified;
    /**
     * Volatile because setPaused is called from other threads while run() reads it on every pass.
     */
    private volatile boolean paused = false;

    /**
     * Repository callbacks that keep the scheduler's cached state in step with the repository;
     * registered when run() starts and removed in shutdownScheduler.
     */
    private TaskRepositoryEventListener taskRepositoryEventListener = new TaskRepositoryEventListener() {
        @Override public void taskUpdated(final Task task) {
            taskListModified = true;
        }
        @Override public void taskMetadataUpdated(final Task task, final TaskMetadata taskMetadata) {
        }
        @Override public void scheduleMetadataUpdated(final Task task, final ScheduleMetadata scheduleMetadata) {
            // Any new metadata for a schedule, such as a stored next fire time, lifts its expired
            // mark so run() evaluates it again.
            synchronized (expiredSchedules) {
                expiredSchedules.remove(scheduleMetadata.getScheduleId());
            }
        }

        @Override public void taskAdded(final Task task) {
            taskListModified = true;
        }

        @Override public void taskRemoved(final Task task) {
            // A removed task's running execution is interrupted, and its schedule ids are dropped
            // from the expired set so the set does not keep ids of deleted schedules.
            cancelTaskExecution(task.getId());
            taskListModified = true;

            synchronized (expiredSchedules) {
                task.getSchedules().asList().forEach(s -> expiredSchedules.remove(s.getId()));
            }
        }
    };

    public DefaultTaskScheduler(final TaskRepository taskRepository, final ActionExecutor actionExecutor) {
        this.taskRepository = taskRepository;
        this.scheduleCalculator = new ScheduleCalculator();
        runningTasks = new HashMap<>();
        runningTasksSchedules = new HashMap<>();
        runningTasksActions = new HashMap<>();
        runningTasksStatusTexts = new HashMap<>();
        scheduleCalculations = new HashMap<>();
        expiredSchedules = new HashSet<>();
        // A cached pool starts a thread for each concurrent submission, so a long calculation
        // never blocks a task execution or another calculation; all of its threads get minimum
        // priority.
        taskExecutor = Executors.newCachedThreadPool((runnable) -> { Thread t = new Thread(runnable); t.setPriority(Thread.MIN_PRIORITY); return t; });
        this.actionExecutor = actionExecutor;
        listeners = new EventListenerList();
        // A single thread delivers listener events one at a time, in the order the fire methods
        // submitted them.
        eventExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Blocks the calling thread until it is interrupted, then stops all background work. Each pass
     * sleeps at least 100 ms, refreshes the task cache if needed and checks every schedule of each
     * enabled task against one timestamp taken for that pass.
     */
    @Override
    @SuppressWarnings("all")
    public void run() {
        logger.log(Level.INFO, "Task scheduler started.");
        // Registered here rather than in the constructor, so the caches are maintained only while
        // the loop runs.
        taskRepository.addTaskRepositoryEventListener(taskRepositoryEventListener);
        List<Task> cachedTasks = null;

        try {
            while (!Thread.interrupted()) {
                try {
                    // While paused the thread keeps sleeping in 100 ms steps; an interrupt during
                    // any sleep ends the loop the same way an interrupt seen at the loop head
                    // does.
                    do {
                        Thread.sleep(100);
                    } while (isPaused());
                } catch (InterruptedException ex) {
                    logger.log(Level.FINE, "Got interrupted while processing the task queue.");
                    break;
                }

                // The flag is cleared before listTasks is called, so a modification that arrives
                // during the reload sets it again and forces another refresh on the next pass.
                if (cachedTasks == null || taskListModified) {
                    taskListModified = false;
                    cachedTasks = taskRepository.listTasks();
                    logger.log(Level.FINEST, "Refreshed task cache");
                }

                // One timestamp for the whole pass, so every schedule in it is compared against
                // the same instant.
                Date now = new Date();

                for (Task task : cachedTasks) {
                    TaskMetadata taskMetadata = taskRepository.getTaskMetadata(task.getId());

                    // A task without metadata is skipped. handleMaximumExecution is only called
                    // when metadata exists; when it returns true, the task has just been disabled
                    // or deleted and is skipped as well.
                    if ((taskMetadata != null && handleMaximumExecution(task, taskMetadata)) || (taskMetadata == null || !taskMetadata.isTaskEnabled())) {
                        continue;
                    }

                    for (AbstractSchedule schedule : task.getSchedules()) {
                        synchronized (expiredSchedules) {
                            if (expiredSchedules.contains(schedule.getId())) {
                                continue;
                            }
                        }

                        ScheduleMetadata scheduleMetadata = taskRepository.getScheduleMetadata(schedule.getId());

                        // Only predictable schedules that have metadata are driven by time here;
                        // other schedule kinds run only through trigger or executeTask.
                        if (scheduleMetadata != null && (schedule instanceof AbstractPredictableSchedule)) {
                            AbstractPredictableSchedule predictableSchedule = (AbstractPredictableSchedule) schedule;

                            // The check and the dispatch happen under one lock, and a finishing
                            // calculation needs this same lock to remove its entry. Because
                            // executeTask is reached while this lock is held, the lock order is
                            // scheduleCalculations first, then runningTasks.
                            synchronized (scheduleCalculations) {
                                if (!scheduleCalculations.containsKey(predictableSchedule.getId())) {
                                    // Branches are tried in order: a missing fire time is
                                    // computed, a past time on a skip-if-missed schedule is
                                    // handled as missed, otherwise the task launches once now
                                    // reaches the time. Example: stored fire time 10:00:00.000,
                                    // now 10:00:00.050, skip flag off, so the task launches.
                                    if (scheduleMetadata.getNextFireTime() == null) {
                                        calculateNextFireTime(task, predictableSchedule, scheduleMetadata, now);
                                    }
                                    else if (wasScheduleMissed(predictableSchedule, scheduleMetadata, now)) {
                                        handleMissedSchedule(task, predictableSchedule, scheduleMetadata, now);
                                    }
                                    else if (shouldBeExecutedBySchedule(predictableSchedule, scheduleMetadata, now)) {
                                        // The launch clears the stored next fire time, so the
                                        // following pass takes the first branch and computes the
                                        // next one.
                                        executeTask(task, schedule, Collections.emptyMap());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when the loop breaks on an interrupt; the finally log line runs however
            // run() ends.
            shutdownScheduler();
        } finally {
            logger.log(Level.INFO, "Task scheduler shut down.");
        }
    }

    /**
     * Unregisters the repository listener, cancels running executions and pending calculations,
     * then gives each executor up to 2 seconds before forcing it down. The task executor stops
     * first so events submitted from finishing executions' finally blocks can still be queued on
     * the event executor.
     */
    private void shutdownScheduler() {
        taskRepository.removeTaskRepositoryEventListener(taskRepositoryEventListener);

        logger.log(Level.INFO, "Shutting down running tasks.");

        synchronized (runningTasks) {
            // cancel(true) interrupts the worker thread; an execution notices between actions and
            // records EXECUTION_CANCELED.
            for (Future f : runningTasks.values()) {
                f.cancel(true);
            }
        }

        logger.log(Level.INFO, "Cancelling schedule recalculation.");

        synchronized (scheduleCalculations) {
            for (Future f : scheduleCalculations.values()) {
                f.cancel(true);
            }
        }

        try {
            logger.log(Level.FINE, "Waiting for task executor to shut down...");
            taskExecutor.shutdown();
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
        } catch (InterruptedException ex) {
            taskExecutor.shutdownNow();
            eventExecutor.shutdownNow();
        }
    }

    /**
     * Returns true once the task's successful executions reach its maximum, which makes run() skip
     * it. The task is then deleted if configured that way; otherwise it is disabled, and the
     * update is written only while it is still enabled, so it happens once and not on every 100 ms
     * pass.
     */
    private boolean handleMaximumExecution(Task task, TaskMetadata taskMetadata) {
        if (isMaximumExecutionCountReached(task, taskMetadata)) {
            if (task.isDeleteAfterMaximumExecutionsReached()) {
                taskRepository.removeTask(task.getId());
            }
            else {
                if (taskMetadata.isTaskEnabled()) {
                    taskRepository.updateTaskMetadata(task.getId(), (t) -> {
                        return new TaskMetadataBuilder(t)
                                .withTaskEnabled(false)
                                .build();
                    });
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A schedule counts as missed only when it has skip-if-missed set and its stored fire time is
     * judged past now by ScheduleCalculator.isPastDate under the configured grace period.
     */
    private boolean wasScheduleMissed(AbstractPredictableSchedule schedule, ScheduleMetadata scheduleMetadata, Date now) {
        return schedule.isSkipIfMissed()
            && scheduleMetadata.getNextFireTime() != null
            && scheduleCalculator.isPastDate(scheduleMetadata.getNextFireTime(), now, getGracePeriod());
    }

    /**
     * Computes the next fire time on the task executor and stores it in the schedule metadata. A
     * schedule id already in scheduleCalculations is ignored, so at most one calculation per
     * schedule is pending; the lock is re-entrant when called from run().
     */
    private void calculateNextFireTime(Task task, AbstractPredictableSchedule schedule, ScheduleMetadata scheduleMetadata, Date now) {
        synchronized (scheduleCalculations) {
            if (!scheduleCalculations.containsKey(schedule.getId())) {
                Future<?> future = taskExecutor.submit(() -> {
                    Date nextFireTime = null;

                    try {
                        nextFireTime = scheduleCalculator.calculateNextFireTime(schedule, scheduleMetadata, now);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag; nextFireTime stays null, so an interrupted
                        // calculation marks the schedule expired.
                        Thread.currentThread().interrupt();
                    } finally {
                        // The finally block also runs if the calculator throws. A null result
                        // marks the schedule expired so run() stops recalculating it every pass.
                        if (nextFireTime != null) {
                            final Date n = nextFireTime;
                            taskRepository.updateScheduleMetadata(schedule.getId(), (m) -> {
                                return new ScheduleMetadataBuilder(m)
                                        .withNextFireTime(n)
                                        .build();
                            });
                        } else {
                            synchronized (expiredSchedules) {
                                expiredSchedules.add(schedule.getId());
                            }
                        }

                        // If the task was edited while this ran, the stored time may belong to the
                        // old settings; this clears it so run() computes it again.
                        resetNextFireTimeIfScheduleChanged(task, schedule);

                        // The entry is removed last, so run() does not look at this schedule again
                        // until its metadata and expiry mark are written.
                        synchronized (scheduleCalculations) {
                            scheduleCalculations.remove(schedule.getId());
                            fireScheduleRecalculationStopped(task.getId(), schedule.getId());
                        }
                    }
                });

                // The put happens after submit but inside the lock, and the worker's removal needs
                // the same lock, so the removal can never come before the put.
                scheduleCalculations.put(schedule.getId(), future);
                fireScheduleRecalculationStarted(task.getId(), schedule.getId());
            }
        }
    }

    /**
     * Recovers a skip-if-missed schedule whose fire time has passed. It clears the stored time,
     * recomputes from the missed point while a listener counts each past fire time the calculator
     * reports, adds that count to the total execution count, records an ERROR/SCHEDULE_MISSED
     * result and stores the new time. Example: three reported past times raise the total count by
     * 3 and set the result times to the third.
     */
    private void handleMissedSchedule(Task task, AbstractPredictableSchedule schedule, ScheduleMetadata scheduleMetadata, Date now) {
        synchronized (scheduleCalculations) {
            if (!scheduleCalculations.containsKey(schedule.getId())) {
                Future<?> future = taskExecutor.submit(() -> {
                    // Cleared first so a trigger that arrives during the recalculation does not
                    // take the missed time as its start time in executeTask.
                    taskRepository.updateScheduleMetadata(schedule.getId(), (s) -> {
                        return new ScheduleMetadataBuilder(s)
                                .withNextFireTime(null)
                                .build();
                    });

                    Date nextFireTime = null;
                    MissedScheduleRecalculationListener listener = new MissedScheduleRecalculationListener(task, schedule);

                    try {
                        nextFireTime = scheduleCalculator.calculateNextFireTime(schedule, scheduleMetadata, now, listener);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    } finally {
                        // Runs even with zero failures; adding zero leaves the count unchanged.
                        taskRepository.updateTaskMetadata(task.getId(), (t) -> {
                            return new TaskMetadataBuilder(t)
                                    .withTotalExecutionCount(t.getTotalExecutionCount().add(listener.getFailures()))
                                    .build();
                        });

                        // Start, end, intermediate start and result time all become the last
                        // missed fire time, and this happens only when at least one was reported.
                        if (listener.getFailures().compareTo(BigInteger.ZERO) > 0) {
                            taskRepository.updateScheduleMetadata(schedule.getId(), (m) -> {
                                return new ScheduleMetadataBuilder(m)
                                        .withStart(listener.getLastFireTime())
                                        .withEnd(listener.getLastFireTime())
                                        .withIntermediateStart(listener.getLastFireTime())
                                        .withResultTime(listener.getLastFireTime())
                                        .withResultReason(ResultReason.SCHEDULE_MISSED)
                                        .withResultType(ResultType.ERROR)
                                        .build();
                            });
                        }

                        // This may store null; unlike calculateNextFireTime, null does not mark
                        // the schedule expired, so run() starts a regular calculation on the next
                        // pass.
                        final Date n = nextFireTime;
                        taskRepository.updateScheduleMetadata(schedule.getId(), (m) -> {
                            return new ScheduleMetadataBuilder(m)
                                    .withNextFireTime(n)
                                    .build();
                        });

                        resetNextFireTimeIfScheduleChanged(task, schedule);

                        synchronized (scheduleCalculations) {
                            scheduleCalculations.remove(schedule.getId());
                            fireScheduleRecalculationStopped(task.getId(), schedule.getId());
                        }
                    }
                });

                scheduleCalculations.put(schedule.getId(), future);
                fireScheduleRecalculationStarted(task.getId(), schedule.getId());
            }
        }
    }

    /**
     * Loads the current version of the task and compares the schedule with the same id by its
     * changed timestamp. If the stored version is newer, it clears the next fire time and the
     * expired mark so run() recalculates with the new settings. Nothing happens if the task or
     * schedule no longer exists.
     */
    private void resetNextFireTimeIfScheduleChanged(Task task, AbstractPredictableSchedule schedule) {
        Task currentTask = taskRepository.getTask(task.getId());
        if (currentTask != null) {
            Optional<AbstractSchedule> matchingSchedule = currentTask.getSchedules()
                                                              .asList()
                                                              .stream()
                                                              .filter(s -> s.getId().equals(schedule.getId()))
                                                              .findFirst();

            if (matchingSchedule.isPresent()) {
                if (matchingSchedule.get().getChanged().after(schedule.getChanged())) {
                    taskRepository.updateScheduleMetadata(schedule.getId(), (m) -> {
                        return new ScheduleMetadataBuilder(m)
                                .withNextFireTime(null)
                                .build();
                    });

                    synchronized (expiredSchedules) {
                        expiredSchedules.remove(schedule.getId());
                    }
                }
            }
        }
    }

    /**
     * Listeners are notified only on an actual state change; repeating the current value notifies
     * no one.
     */
    @Override
    public void setPaused(boolean paused) {
        if (paused && !this.paused) {
            fireTaskSchedulingPaused();
        } else if (!paused && this.paused) {
            fireTaskSchedulingResumed();
        }

        this.paused = paused;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean trigger(Class<? extends Trigger> triggerClass, Map<String, Object> parameters) {
        return trigger(triggerClass, parameters, Collections.emptyMap());
    }

    /**
     * Offers the trigger to every task and returns true only if each task launched; &= still
     * evaluates every task after a false. With no tasks the result is true, and a null class gives
     * false.
     */
    @Override
    public boolean trigger(Class<? extends Trigger> triggerClass, Map<String, Object> parameters, Map<String, Object> actionParameters) {
        boolean success = false;

        if (triggerClass != null) {
            success = true;

            for (Task task : taskRepository.listTasks()) {
                success &= trigger(task.getId(), triggerClass, parameters, actionParameters);
            }
        }

        return success;
    }

    @Override
    public boolean trigger(String taskId, Class<? extends Trigger> triggerClass, Map<String, Object> parameters) {
        return trigger(taskId, triggerClass, parameters, Collections.emptyMap());
    }

    /**
     * Launches the first schedule whose class is exactly triggerClass (a subclass does not match)
     * and whose accepts returns true. Returns false when scheduling is paused, the task is
     * unknown, disabled or has no matching schedule, or when it is already running.
     */
    @Override
    public boolean trigger(String taskId, Class<? extends Trigger> triggerClass, Map<String, Object> parameters, Map<String, Object> actionParameters) {
        if (!isPaused()) {
            Task task = taskRepository.getTask(taskId);

            if (task != null) {
                TaskMetadata taskMetadata = taskRepository.getTaskMetadata(taskId);

                if (taskMetadata != null && taskMetadata.isTaskEnabled()) {
                    for (AbstractSchedule schedule : task.getSchedules()) {
                        if (schedule instanceof Trigger
                        && schedule.getClass() == triggerClass
                        && ((Trigger) schedule).accepts(task, parameters)) {
                            return executeTask(task, schedule, actionParameters);
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean executeTask(String taskId) {
        return executeTask(taskId, Collections.emptyMap());
    }

    /**
     * Launches through the task's first ManualSchedule; unlike trigger, it checks neither the
     * paused state nor the enabled flag.
     */
    @Override
    public boolean executeTask(String taskId, Map<String, Object> parameters) {
        Task task = taskRepository.getTask(taskId);

        if (task != null) {
            for (AbstractSchedule schedule : task.getSchedules()) {
                if (schedule instanceof ManualSchedule) {
                    return executeTask(task, schedule, parameters);
                }
            }
        }

        return false;
    }

    /**
     * Launches with an empty cause string, which the success branch stores in the schedule
     * metadata.
     */
    private boolean executeTask(Task task, AbstractSchedule schedule, Map<String, Object> parameters) {
        return executeTask(task, schedule, "", parameters);
    }

    /**
     * Chooses a start time, then either submits the execution or, if the task is already running,
     * records the fire without running it. The start time is the stored next fire time, except on
     * a predictable schedule without skip-if-missed whose stored time isPastDate judges past using
     * the fixed value 700 rather than getGracePeriod(); then it is the current time.
     */
    @SuppressWarnings("unchecked")
    private boolean executeTask(Task task, AbstractSchedule schedule, String cause, Map<String, Object> parameters) {
        synchronized (runningTasks) {
            Date now;
            ScheduleMetadata scheduleMetadata = taskRepository.getScheduleMetadata(schedule.getId());

            if (scheduleMetadata != null && scheduleMetadata.getNextFireTime() != null) {
                if (schedule instanceof AbstractPredictableSchedule) {
                    if (!((AbstractPredictableSchedule) schedule).isSkipIfMissed() && scheduleCalculator.isPastDate(scheduleMetadata.getNextFireTime(), new Date(), 700)) {
                        now = new Date();
                    }
                    else {
                        now = scheduleMetadata.getNextFireTime();
                    }
                }
                else {
                    now = scheduleMetadata.getNextFireTime();
                }
            }
            else {
                now = new Date();
            }

            // The check and the later put are made under the same monitor, so two concurrent
            // launches of one task cannot both pass.
            if (!runningTasks.containsKey(task.getId())) {
                // Sets the lowest flag bit for the duration of this execution (the finally block
                // clears it) and clears the next fire time so run() computes the following one.
                taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {
                    @Override
                    public ScheduleMetadata updateScheduleMetadata(ScheduleMetadata scheduleMetadata) {
                        return new ScheduleMetadataBuilder(scheduleMetadata)
                                .withStart(now)
                                .withIntermediateStart(now)
                                .withNextFireTime(null)
                                .withFlag(scheduleMetadata.getFlag() | 1)
                                .build();
                    }
                });

                Future<?> future = taskExecutor.submit(() -> {
                    try {
                        fireTaskExecutionStarted(task.getId(), schedule.getId());
                        // Only the "Start" action list runs; if it is absent, the execution still
                        // counts and ends as a success.
                        ImmutableArrayList<Action> actions = (ImmutableArrayList<Action>) task.getActions().get("Start");
                        // The total count rises before any action runs, so failed and cancelled
                        // executions are counted too.
                        incrementTaskTotalExecutionCount(task);

                        if (actions != null) {
                            Map<String, Object> data = new HashMap<>();

                            // A jump assigns i one less than the target because the loop's i++
                            // follows. Example: a label on index 3 sets i to 2, so action 3 runs
                            // next; WORKFLOW_START sets -1, so action 0 runs next.
                            for (int i = 0; i < actions.size(); i++) {
                                Action action = actions.get(i);

                                // The interrupt is checked only between actions;
                                // Thread.interrupted clears the flag, and the resulting exception
                                // is recorded as EXECUTION_CANCELED.
                                if (Thread.interrupted()) {
                                    throw new InterruptedException("Thread executing task " + task.getId() + " got interrupted!");
                                }

                                ActionResult actionResult = executeAction(task, action, data, parameters);

                                if (actionResult != null) {
                                    if (actionResult instanceof JumpResult) {
                                        JumpResult jumpResult = (JumpResult) actionResult;

                                        if (Target.WORKFLOW_END.equals(jumpResult.getTarget())) {
                                            break;
                                        } else if (Target.WORKFLOW_START.equals(jumpResult.getTarget())) {
                                            i = -1;
                                        } else {
                                            boolean found = false;

                                            // The first action carrying the label wins; a null
                                            // label or no match ends the run as
                                            // JUMP_LABEL_MISSING.
                                            if (jumpResult.getTargetLabel() != null) {
                                                for (int j = 0; j < actions.size(); j++) {
                                                    if (jumpResult.getTargetLabel().equals(actions.get(j).getLabel())) {
                                                        i = j - 1;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!found) {
                                                throw new WorkflowException(jumpResult.getTargetLabel());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        incrementTaskSuccessfulExecutionCount(task);

                        // The successful start stored is the start time chosen above, not the time
                        // the actions finished.
                        taskRepository.updateScheduleMetadata(schedule.getId(), (s) -> {
                            return new ScheduleMetadataBuilder(s)
                                    .withResultTime(new Date())
                                    .withResultReason(ResultReason.SUCCESS)
                                    .withResultType(ResultType.INFO)
                                    .withResultDescription("")
                                    .withCause(cause)
                                    .withSuccessfulStart(now)
                                    .build();
                        });
                    } catch (Exception ex) {
                        // Maps the exception type to a result type and reason; only unexpected
                        // exceptions are logged with their stack trace.
                        String description = ex.getLocalizedMessage();
                        ResultType type;
                        ResultReason reason;

                        if (ex instanceof InterruptedException) {
                            type = ResultType.WARNING;
                            reason = ResultReason.EXECUTION_CANCELED;
                        }
                        else if (ex instanceof ActionExecutionException) {
                            type = ResultType.ERROR;
                            reason = ResultReason.OTHER;
                        }
                        else if (ex instanceof WorkflowException) {
                            type = ResultType.ERROR;
                            reason = ResultReason.JUMP_LABEL_MISSING;
                        }
                        else {
                            logger.log(Level.WARNING, "Task action threw exception!", ex);
                            type = ResultType.ERROR;
                            reason = ResultReason.INTERNAL_ERROR;
                        }

                        taskRepository.updateScheduleMetadata(schedule.getId(), (s) -> {
                            return new ScheduleMetadataBuilder(s)
                                    .withResultTime(new Date())
                                    .withResultType(type)
                                    .withResultReason(reason)
                                    .withResultDescription(description)
                                    .build();
                        });

                        // The canceled event is fired only on failure; a successful run fires just
                        // started and ended.
                        fireTaskExecutionCanceled(task.getId(), schedule.getId(), type, reason, description);
                    } finally {
                        // The end time and the cleared flag bit are written before the task is
                        // released from runningTasks, so a new launch finds the previous run fully
                        // recorded.
                        taskRepository.updateScheduleMetadata(schedule.getId(), (s) -> {
                            return new ScheduleMetadataBuilder(s)
                                    .withEnd(new Date())
                                    .withFlag(s.getFlag() & ~1)
                                    .build();
                        });

                        synchronized (runningTasks) {
                            runningTasks.remove(task.getId());
                            runningTasksSchedules.remove(task.getId());
                            fireTaskExecutionEnded(task.getId(), schedule.getId());
                        }
                    }
                });

                // Stored while the lock is still held; the worker's finally needs this lock, so it
                // cannot remove these entries before they are put.
                runningTasks.put(task.getId(), future);
                runningTasksSchedules.put(task.getId(), schedule);

                return true;
            }
            else {
                // The fire is dropped while the previous run continues: the intermediate start is
                // recorded, the fire time is cleared for recalculation, and the total count rises
                // without the success count, so the fire counts as an unsuccessful execution.
                taskRepository.updateScheduleMetadata(schedule.getId(), new ScheduleMetadataUpdater() {
                    @Override
                    public ScheduleMetadata updateScheduleMetadata(ScheduleMetadata scheduleMetadata) {
                        return new ScheduleMetadataBuilder(scheduleMetadata)
                                .withIntermediateStart(now)
                                .withNextFireTime(null)
                                .build();
                    }
                });

                taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {
                    @Override
                    public TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata) {
                        return new TaskMetadataBuilder(taskMetadata)
                                .withTotalExecutionCount(taskMetadata.getTotalExecutionCount().add(BigInteger.ONE))
                                .build();
                    }
                });

                return false;
            }
        }
    }

    /**
     * Publishes the action as current and hands the executor a StatusUpdater that stores each
     * status text and fires an event. The finally block clears both even if the action throws, and
     * sends listeners a null status text to mark the text as cleared.
     */
    private ActionResult executeAction(Task task, Action action, Map<String, Object> data, Map<String, Object> parameters) throws Exception {
        StatusUpdater updater = (statusText) -> {
            synchronized (runningTasksStatusTexts) {
                runningTasksStatusTexts.put(task.getId(), statusText);
            }

            fireTaskStatusTextUpdated(task.getId(), action, statusText);
        };

        synchronized (runningTasksActions) {
            runningTasksActions.put(task.getId(), action);
            fireTaskActionStarted(task.getId(), action);
        }

        try {
            return actionExecutor.executeAction(task, action, data, parameters, updater);
        }
        finally {
            synchronized (runningTasksStatusTexts) {
                runningTasksStatusTexts.remove(task.getId());
            }

            synchronized (runningTasksActions) {
                runningTasksActions.remove(task.getId());
                fireTaskActionStopped(task.getId(), action);
            }

            fireTaskStatusTextUpdated(task.getId(), action, null);
        }
    }

    /**
     * The grace period lives in the ScheduleCalculator; both accessors synchronize on this
     * scheduler.
     */
    @Override
    public synchronized void setGracePeriod(int gracePeriod) {
        scheduleCalculator.setGracePeriod(gracePeriod);
    }

    @Override
    public synchronized int getGracePeriod() {
        return scheduleCalculator.getGracePeriod();
    }

    /**
     * A maximum of zero or less means no limit. Example: maximum 3 and 3 successful executions, so
     * the limit is reached.
     */
    private boolean isMaximumExecutionCountReached(Task task, TaskMetadata taskMetadata) {
        return task.getMaximumExecutionCount().compareTo(BigInteger.ZERO) > 0 &&
               taskMetadata.getSuccessfulExecutionCount().compareTo(task.getMaximumExecutionCount()) >= 0;
    }

    /**
     * Interrupts the worker thread; returns false if the task is not running or its future has
     * already completed. The lock is held only for the lookup, and cancel runs outside it.
     */
    @Override
    public boolean cancelTaskExecution(String taskId) {
        Future<?> f;

        synchronized (runningTasks) {
            f = runningTasks.get(taskId);
        }

        return f != null && f.cancel(true);
    }

    @Override
    public boolean isExecuting(String taskId) {
        synchronized (runningTasks) {
            return runningTasks.get(taskId) != null;
        }
    }

    @Override
    public boolean isRecalculating(String scheduleId) {
        synchronized(scheduleCalculations) {
            return scheduleCalculations.get(scheduleId) != null;
        }
    }

    @Override
    public AbstractSchedule getCurrentSchedule(String taskId) {
        // runningTasksSchedules is guarded by the runningTasks monitor, not its own.
        synchronized (runningTasks) {
            return runningTasksSchedules.get(taskId);
        }
    }

    @Override
    public Action getCurrentAction(String taskId) {
        synchronized (runningTasksActions) {
            return runningTasksActions.get(taskId);
        }
    }

    @Override
    public String getCurrentStatusText(String taskId) {
        synchronized (runningTasksStatusTexts) {
            return runningTasksStatusTexts.get(taskId);
        }
    }

    /**
     * Adds one success and raises the total to at least the success count, keeping total >=
     * successful. Example: total 4, successful 4, giving successful 5 and total 5.
     */
    private void incrementTaskSuccessfulExecutionCount(Task task) {
        taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {
            @Override
            public TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata) {
                BigInteger succ = taskMetadata.getSuccessfulExecutionCount().add(BigInteger.ONE);
                BigInteger tot = taskMetadata.getTotalExecutionCount();

                if (tot.compareTo(succ) < 0) {
                    tot = succ;
                }

                return new TaskMetadataBuilder(taskMetadata)
                        .withSuccessfulExecutionCount(succ)
                        .withTotalExecutionCount(tot)
                        .build();
            }
        });
    }

    /**
     * Called at the start of every launched execution, before its actions run.
     */
    private void incrementTaskTotalExecutionCount(Task task) {
        taskRepository.updateTaskMetadata(task.getId(), new TaskMetadataUpdater() {
            @Override
            public TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata) {
                return new TaskMetadataBuilder(taskMetadata)
                        .withTotalExecutionCount(taskMetadata.getTotalExecutionCount().add(BigInteger.ONE))
                        .build();
            }
        });
    }

    /**
     * Due when now is at or after the stored time; a null time is never due.
     */
    private boolean shouldBeExecutedBySchedule(AbstractPredictableSchedule schedule, ScheduleMetadata scheduleMetadata, Date now) {
        if (scheduleMetadata.getNextFireTime() != null) {
            return now.compareTo(scheduleMetadata.getNextFireTime()) >= 0;
        }

        return false;
    }

    /**
     * The listener list is locked only for add, remove and snapshot reads; events are delivered
     * from the copied array on the event thread.
     */
    @Override
    public void addTaskEventListener(TaskEventListener listener) {
        synchronized (listeners) {
            listeners.add(TaskEventListener.class, listener);
        }

        logger.fine("Added TaskEventListener: " + listener.hashCode());
    }

    @Override
    public void addTaskSchedulerListener(TaskSchedulerEventListener listener) {
        synchronized (listeners) {
            listeners.add(TaskSchedulerEventListener.class, listener);
        }

        logger.fine("Added TaskSchedulerEventListener: " + listener.hashCode());
    }

    @Override
    public void removeTaskEventListener(TaskEventListener listener) {
        synchronized (listeners) {
            listeners.remove(TaskEventListener.class, listener);
        }

        logger.fine("Removed TaskEventListener: " + listener.hashCode());
    }

    @Override
    public void removeTaskSchedulerListener(TaskSchedulerEventListener listener) {
        synchronized (listeners) {
            listeners.remove(TaskSchedulerEventListener.class, listener);
        }

        logger.fine("Removed TaskSchedulerEventListener: " + listener.hashCode());
    }

    /**
     * Each fire method copies the current listeners under the lock and submits delivery to the
     * single event thread, so listeners never run on the caller's thread and see events in
     * submission order.
     */
    private void fireTaskSchedulingPaused() {
        TaskSchedulerEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskSchedulerEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskSchedulerEventListener listener : listeners) {
                listener.schedulingPaused();
            }
        });
    }

    private void fireTaskSchedulingResumed() {
        TaskSchedulerEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskSchedulerEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskSchedulerEventListener listener : listeners) {
                listener.schedulingResumed();
            }
        });
    }

    private void fireTaskExecutionStarted(String taskId, String scheduleId) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.executionStarted(taskId, scheduleId);
            }
        });
    }

    /**
     * The type, reason and description are the same values just written to the schedule metadata.
     */
    private void fireTaskExecutionCanceled(final String taskId, final String scheduleId, final ResultType type, final ResultReason reason, final String description) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.executionCanceled(taskId, scheduleId, type, reason, description);
            }
        });
    }

    private void fireTaskExecutionEnded(String taskId, String scheduleId) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.executionEnded(taskId, scheduleId);
            }
        });
    }

    /**
     * A null statusText is sent when an action finishes.
     */
    private void fireTaskStatusTextUpdated(String taskId, Action action, String statusText) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.statusTextUpdated(taskId, action, statusText);
            }
        });
    }

    private void fireTaskActionStarted(String taskId, Action action) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.actionStarted(taskId, action);
            }
        });
    }

    private void fireTaskActionStopped(String taskId, Action action) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.actionStopped(taskId, action);
            }
        });
    }

    private void fireScheduleRecalculationStarted(String taskId, String scheduleId) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.scheduleRecalculationStarted(taskId, scheduleId);
            }
        });
    }

    /**
     * Called from the task executor thread while a missed schedule is recalculated, once for each
     * past fire time.
     */
    private void fireScheduleMissed(String taskId, String scheduleId, Date missedAt) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.scheduleMissed(taskId, scheduleId, missedAt);
            }
        });
    }

    private void fireScheduleRecalculationStopped(String taskId, String scheduleId) {
        TaskEventListener[] listeners;

        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(TaskEventListener.class);
        }

        eventExecutor.submit(() -> {
            for (TaskEventListener listener : listeners) {
                listener.scheduleRecalculationStopped(taskId, scheduleId);
            }
        });
    }

    /**
     * Collects, during one missed-schedule recalculation, how many past fire times were reported
     * and which was last; handleMissedSchedule reads both once the calculation ends.
     */
    private class MissedScheduleRecalculationListener implements CalculationListener {

        private Task task;
        private AbstractPredictableSchedule predictableSchedule;

        private BigInteger failures = BigInteger.ZERO;
        /**
         * Stays null when no past fire time was reported; handleMissedSchedule reads it only when
         * failures is above zero.
         */
        private Date lastFireTime;

        public MissedScheduleRecalculationListener(Task task, AbstractPredictableSchedule predictableSchedule) {
            this.task = task;
            this.predictableSchedule = predictableSchedule;
        }

        @Override
        public void pastFireTimeCalculated(Date pastFireTime) {
            failures = failures.add(BigInteger.ONE);
            lastFireTime = pastFireTime;

            fireScheduleMissed(task.getId(), predictableSchedule.getId(), pastFireTime);
        }

        public BigInteger getFailures() {
            return failures;
        }

        public Date getLastFireTime() {
            return lastFireTime;
        }

    }

}
