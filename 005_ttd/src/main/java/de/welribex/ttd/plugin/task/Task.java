package de.welribex.ttd.plugin.task;

/**
 * Represents a task within the application.
 */
public interface Task {

	/**
	 * Gets the id of the task.
	 *
	 * @return Returns the id of the task.
	 */
	String getId();

	/**
	 * Gets the name of the task.
	 *
	 * @return Returns the name of the task.
	 */
	String getName();

	/**
	 * Gets an optional description of this task.
	 *
	 * @return Returns the description of the task.
	 */
	String getDescription();

	/**
	 * Tests, if this task is enabled or disabled.
	 *
	 * @return Returns <code>true</code>, if this task is enabled, otherwise returns <code>false</code>.
	 */
	boolean isEnabled();

	/**
	 * Sets the enabled state of this task.
	 *
	 * @param enabled Denotes the desired state of this task.
	 */
	void setEnabled(boolean enabled);
}
