package de.welribex.ttd.group.listener;

import java.util.EventListener;

/**
 * Listener for events in TaskGroupManager
 * 
 * 
 * 
 *
 */
public interface TaskGroupEventListener extends EventListener{

	// task
	
	/**
	 * New task with given id was added.
	 * 
	 * @param id	task id
	 * @param index	task group index
	 */
	public void taskAdded(String group, String id, int index);

	/**
	 * Task with given id was moved within a group.
	 * 
	 * @param id	task id
	 * @param fromIndex	old task position
	 * @param toIndex	new task position
	 */
	public void taskMoved(String group, String id, int fromIndex, int toIndex);
	
	/**
	 * Task with given id was removed.
	 * 
	 * @param id	task id
	 * @param oldIndex	old task position
	 */
	public void taskRemoved(String group, String id, int oldIndex);
	
	
	
	// group
	
	/**
	 * New group was added.
	 * 
	 * @param group	group name
	 * @param index	group index
	 */
	public void groupAdded(String group, int index);

	/**
	 * Group was moved within groups.
	 * 
	 * @param group		group name
	 * @param fromIndex	old group position
	 * @param toIndex	new group position
	 */
	public void groupMoved(String group, int fromIndex, int toIndex);
	
	/**
	 * Group was removed.
	 * 
	 * @param group		group name
	 * @param oldIndex	old group position
	 */
	public void groupRemoved(String group, int oldIndex);
}
