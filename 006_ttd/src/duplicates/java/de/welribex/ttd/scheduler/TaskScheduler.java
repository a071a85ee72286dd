package de.welribex.ttd.scheduler;

import de.welribex.ttd.listener.TaskEventListener;
import de.welribex.ttd.listener.TaskSchedulerEventListener;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.trigger.Trigger;

import java.util.Map;

/**
 * Extends Runnable so the scheduler can be handed to a thread. In TaskTillDawnTaskScheduler, run()
 * polls schedules until the thread is interrupted, then cancels running executions and shuts down
 * its executors.
 */
public interface TaskScheduler extends Runnable {
	/**
	 * In TaskTillDawnTaskScheduler, pausing stops the polling loop, makes triggers return false
	 * and ends a missed-schedule catch-up early. Executions already running go on, and
	 * executeTask(String) still starts manual runs. Listeners are told only when the value
	 * actually changes.
	 */
	public void setPaused(boolean paused);
	
	/**
	 * In TaskTillDawnTaskScheduler the flag is volatile and read without a lock, so every thread
	 * sees a change.
	 */
	public boolean isPaused();
	
	/**
	 * Attempts to trigger the immediate execution of a task.
	 * Task must be existent. This check is only a formal,
	 * it is not ensured that the Task does still exist
	 * (or at least defined as as of yet).
	 * Note: The take won't be performed immediately, as multiple tasks
	 * may be scheduled to run at the same time and the maximum count
	 * of concurrent executions may be reached.
	 * @param taskid The ID of the task that should be executed.
	 * @return The attempt to schedule the task was successful.
	 */
	public boolean executeTask(String taskid);
	
	/**
	 * Triggers the given trigger on this TaskScheduler.
	 * @param triggerclass The class of the trigger.
	 * @param parameters The parameters of the trigger event.
	 * @return The trigger was successfully set off or not.
	 * May return false even if the trigger doesn't have an
	 * effect on any defined Tasks.
	 * Note: The take won't be performed immediately, as multiple tasks
	 * may be scheduled to run at the same time and the maximum count
	 * of concurrent executions may be reached.
	 */
	public boolean trigger(Class<? extends Trigger> triggerclass, Map<String, Object> parameters);
	
	/**
	 * Triggers the given trigger if its task ID is equal to the provided task ID.
	 * @param taskid The ID of the task that should be triggered for the given trigger.
	 * @param triggerclass The class of the trigger.
	 * @param parameters The parameters of the trigger event.
	 * @return The trigger was successfully set off or not. Returns false if there is no
	 * Task with the given ID or there is a trigger set off but the task doesn't contain
	 * that trigger.
	 * Note: The take won't be performed immediately, as multiple tasks
	 * may be scheduled to run at the same time and the maximum count
	 * of concurrent executions may be reached.
	 */
	public boolean trigger(String taskid, Class<? extends Trigger> triggerclass, Map<String, Object> parameters);
	
	/**
	 * Cancels the execution of the given task.
	 * @param taskid The id of the task whose execution should be cancelled.
	 * @return The successfulness of the action.
	 * May return false even if a cancel action was performed.
	 */
	public boolean cancelTaskExecution(String taskid);
	
	/**
	 * Tells whether this task is currently getting executed.
	 * @param taskid The id of the task to check
	 * @return Execution status of the given task. Returns true
	 * even if the task is scheduled to execute but hasn't actually started yet.
	 */
	public boolean isExecuting(String taskid);
	
	/**
	 * Tells whether this scheduler is currently recalculating
	 * the next execution point in time of the given schedule.
	 * @param scheduleId The id of the schedule to check.
	 * @return The result as a boolean.
	 */
	public boolean isRecalculating(String scheduleId);
	
	/**
	 * The currently active schedule on the given task,
	 * only valid while the task is getting executed.
	 * @param taskid The id of the task that should be checked.
	 * @return The active schedule of that task or null if the
	 * task doesn't exist or isn't being executed.
	 * @see isExecuting
	 */
	public AbstractSchedule getCurrentSchedule(String taskid);
	
	/**
	 * The currently executing action on the given task.
	 * @param taskid The id of the task that should be checked.
	 * @return The currently executing action of the given task
	 * or null if the task doesn't exist or isn't being executed.
	 */
	public Action getCurrentAction(String taskid); 
	
	/**
	 * Returns the status text of the task.
	 * @param taskid The id of the task that should be checked.
	 * @return The status text of the task or an empty String
	 * if the task doesn't exist or the status text is currently not defined.
	 */
	public String getCurrentStatusText(String taskid);
	
	/**
	 * Adds the given listener to all TaskEventListeners.
	 * @param listener The listener that should be added.
	 */
	public void addTaskEventListener(TaskEventListener listener);
	
	/**
	 * Adds the given listener to all TaskSchedulerEventListeners.
	 * @param listener The listener that should be added.
	 */
	public void addTaskSchedulerListener(TaskSchedulerEventListener listener);
	
	/**
	 * Removes the given listener from every TaskEventListener list it was added to.
	 * @param listener The listener that should be removed.
	 */
	public void removeTaskEventListener(TaskEventListener listener);
	
	/**
	 * Removes the given listener from every TaskSchedulerEventListener list it was added to.
	 * @param listener The listener that should be removed.
	 */
	public void removeTaskSchedulerListener(TaskSchedulerEventListener listener);
}
