package de.welribex.ttd.plugin.task.repostitory;

import de.welribex.ttd.plugin.task.Task;

/**
 * The {@link TaskRepository} can be used to check for or query existing tasks.
 */
public interface TaskRepository {
	/**
	 * Gets a {@link Task} for the specified id.
	 *
	 * @param id
	 * @return Returns the task for the specified id.
	 */
	Task getTask(String id);

	/**
	 * Determines, if a {@link Task} for the specified id does exist.
	 *
	 * @param id
	 * @return Returns <code>true</code>, if the task does exist, otherwise returns <code>false</code>.
	 */
	boolean existsTask(String id);

	/**
	 * Removes the specified {@link Task}.
	 *
	 * @param task
	 * @return Returns <code>true</code>, on successful removal of the task, otherwise returns <code>false</code>.
	 */
	boolean removeTask(Task task);
}
