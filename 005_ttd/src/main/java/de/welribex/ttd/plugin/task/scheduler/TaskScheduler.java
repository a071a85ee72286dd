package de.welribex.ttd.plugin.task.scheduler;

import de.welribex.ttd.plugin.task.Task;

/**
 * This can be used to schedule a {@link de.welribex.ttd.plugin.task.Task} and manage
 * the states that are related to execution.
 */
public interface TaskScheduler {

	/**
	 * Sets the global scheduling pause state.
	 *
	 * @param paused <code>true</code> pauses this scheduler, <code>false</code> resumes this scheduler.
	 */
	void setPaused(boolean paused);

	/**
	 * Tests the global scheduling pause state.
	 *
	 * @return Returns <code>true</code>, if this scheduler is paused.
	 */
	boolean isPaused();

	/**
	 * Executes the specified task.
	 *
	 * @return Returns <code>true</code>, if the task was successfully scheduled, otherwise <code>false</code>.
	 */
	boolean executeTask(Task task);

	/**
	 * Cancels the execution of the specified task.
	 *
	 * @return Returns <code>true</code>, if the execution was cancelled, otherwise <code>false</code>.
	 */
	boolean cancelTaskExecution(Task task);

	/**
	 * Tests, if the specified task is actually executing.
	 *
	 * @return Returns <code>true</code>, if the specified task is currently executing, otherwise <code>false</code>.
	 */
	boolean isExecuting(Task task);
}
