package de.welribex.ttd.group;

import de.welribex.ttd.group.exception.NameTooLongException;
import de.welribex.ttd.group.listener.TaskGroupEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Task group manager.
 * 
 * Has methods for creating, deleting, managing, etc. groups.
 * 
 *
 */
public class TaskGroupManager {
	
	private final Logger logger = Logger.getLogger(TaskGroupManager.class.getName());
	
	/**
	 * Maximum length of group names.
	 */
	private static final int MAX_GROUPNAME_LENGTH = 35;
	
	
	
	/**
	 * Insertion order of this map is the group order. Every index reported to listeners is a
	 * position in key order, so any reordering must rebuild the map. All access is synchronized on
	 * this map.
	 */
	private Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();

	private EventListenerList listeners = new EventListenerList();
	
	/**
	 * A single worker thread delivers events in the order they were fired, off the caller's
	 * thread. It is a daemon so pending events never keep the JVM alive.
	 */
	private ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TaskGroupManagerEventExecutor");
			t.setDaemon(true);
			return t;
		}
	});
	
	
	
	//==============================================================
	//== listeners
	//==============================================================
	
	public void addTaskGroupEventListener(TaskGroupEventListener listener) {
		// The listener list has its own lock, separate from the groups lock. The fire methods take
		// a snapshot under this same lock.
		synchronized (this.listeners) {
			this.listeners.add(TaskGroupEventListener.class, listener);
		}
	}
	
	public void removeTaskGroupEventListener(TaskGroupEventListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(TaskGroupEventListener.class, listener);
		}
	}
	
	//==============================================================
	//== methods
	//==============================================================
	
	/**
	 * Add given task name to given group name.
	 * 
	 * If group name is too long the task is not added
	 * and no exception is thrown.
	 * 
	 * @param group
	 * @param task
	 */
	public void addTaskQuietly(final String group, final String task) {
		try {
			this.addTask(group, task);
		} catch (NameTooLongException e) {
			// is ignored!
			this.logger.log(Level.FINEST, "Adding task quietly failed for group with name \"" + group + "\"!");
		}
	}
	
	/**
	 * Add given task name to given group name.
	 * 
	 * If group does not exist yet it will be created.
	 * 
	 * @param group
	 * @param task
	 * 
	 * @throws NameTooLongException {@link TaskGroupManager#MAX_GROUPNAME_LENGTH} is exceeded
	 */
	public void addTask(final String group, final String task) throws NameTooLongException {
		
		// The lock is held from the size lookup to the insert so no other thread can append in
		// between. insertTask locks again, which is fine because monitors are reentrant.
		synchronized (groups) {
			
			// look for group to place new task in
			int groupSize = 0;
			List<String> tasks = this.groups.get(group);
			
			// if group exists ...
			if(tasks != null) {
				// ... get task list size
				groupSize = tasks.size();
			}
			
			// add task to group at end of task list
			this.insertTask(group, task, groupSize);
		}
	}
	
	/**
	 * Adds group with given name.
	 * 
	 * If group with name is already available nothing is done.
	 * 
	 * @param group
	 */
	public void addGroupQuietly(String group) {
		
		try {
			this.addGroup(group);
		} catch (NameTooLongException e) {
			// is ignored!
			this.logger.log(Level.FINEST, "Adding group quietly failed for group with name \"" + group + "\"!");
		}
	}
	
	/**
	 * Adds group with given name.
	 * 
	 * @param group
	 * 
	 * @throws NameTooLongException if given group name has more than {@link #MAX_GROUPNAME_LENGTH} characters
	 */
	public void addGroup(String group) throws NameTooLongException {
		
		// A null name skips the length check. LinkedHashMap accepts a null key, so a null group
		// can be added.
		if(group != null) {
			if(group.length() > MAX_GROUPNAME_LENGTH) {
				throw new NameTooLongException();
			}
		}
		
		synchronized (this.groups) {
			// An existing group is left as is and no event is fired.
			if(!this.groups.containsKey(group)) {
				// A new key is appended at the end, so its index is size-1.
				this.groups.put(group, new ArrayList<String>());
				
				// inform listeners
				this.fireGroupAdded(group, this.groups.size()-1);
			}
		}
	}
	
	/**
	 * Rename group with given old name to given new name.
	 * 
	 * If no group with old name exists method does nothing.<br>
	 * If target group does not exist it will be created.
	 * 
	 * Old group will be removed and all tasks from old group will be added to target group.
	 * 
	 * @param oldName	name of group to rename
	 * @param newName	new name of that group
	 * 
	 * @throws NameTooLongException if target group name is to long
	 */
	public void renameGroup(String oldName, String newName) throws NameTooLongException {
		
		// oldIndex holds the target's own index if the target exists, otherwise the old group's
		// index. Example: [A,B,C], rename B to D: D is added at 3 and oldIndex is 1. B is removed,
		// giving [A,C,D]. moveGroup(D,1) gives [A,D,C].
		synchronized (this.groups) {
			
			// check if rename is possible (names differ and old group exists)
			if(!oldName.equals(newName)) {
				if(this.groups.containsKey(oldName)) {
					
					// find target group position in group list
					int oldIndex = this.indexOfGroup(newName);
					
					// if target group does not exist yet ...
					if(oldIndex == -1) {
						
						// ... add target group ...
						this.addGroup(newName);
						
						// ... and find old group position in group list
						oldIndex = this.indexOfGroup(oldName);
					}
						
					
					
					// get old group
					List<String> oldGroup = this.groups.get(oldName);
					// move all tasks to new group
					for(String task: oldGroup) {
						// The names differ, so oldGroup is never the list being appended to. Tasks
						// already in the target are skipped, which merges duplicates.
						this.addTask(newName, task);
					}
					
					// remove old group
					this.removeGroup(oldName);
					
					// move target group to old position
					this.moveGroup(newName, oldIndex);
				}
			}
		}
	}
	
	/**
	 * Move group with given name to given index.
	 * 
	 * @param group	name of group to move
	 * @param targetIndex	index to move group to
	 */
	public void moveGroup(String group, int targetIndex) {
		
		synchronized (this.groups) {
			// if group is available ...
			if(this.groups.containsKey(group)) {
				
				// oldIndex is the position before the move and is reported in the event.
				int oldIndex = -1;
				int i = 0;
				for(String k: this.groups.keySet()) {
					if(group.equals(k)) {
						oldIndex = i;
						break;
					}
					
					i++;
				}
				
				// Only the upper bound is clamped. A negative targetIndex reaches ArrayList.add,
				// which throws IndexOutOfBoundsException. The event reports the caller's
				// targetIndex, not the adjusted one.
				int adjustedIndex = targetIndex;
				
				// ... restrict target index ...
				if(adjustedIndex > this.groups.size()) {
					adjustedIndex = this.groups.size();
				}
				
				// ... decrement target index if target is higher (towards end of list) than current position
				if(adjustedIndex > this.indexOfGroup(group)) {
					// Removing the group first shifts later positions down by one, so targetIndex
					// means "before the group now at that index". Example: [A,B,C,D], move A to 3:
					// the index becomes 2, [B,C,D] becomes [B,C,A,D].
					adjustedIndex--;
				}
				
				// ... get all keys
				List<String> indices = new ArrayList<String>(this.groups.keySet());
				
				// ... remove group to move
				indices.remove(group);
				
				// ... then add that group at targeted index
				indices.add(adjustedIndex, group);
				
				
				// sort groups
				Map<String, List<String>> sortedGroups = new LinkedHashMap<String, List<String>>();
				
				// for all new indices ...
				for(String i1: indices) {
					// ... add group at that key to sorted groups
					sortedGroups.put(i1, this.groups.get(i1));
				}
				
				// empty groups
				this.groups.clear();
				
				// add sorted groups back to groups
				for(String s: sortedGroups.keySet()) {
					// The same list objects are put back, so task lists keep their identity across
					// the reorder.
					this.groups.put(s, sortedGroups.get(s));
				}
				
				// inform listeners
				this.fireGroupMoved(group, oldIndex, targetIndex);
			}
		}
	}
	
	/**
	 * Inserts given task into given group at given index.
	 * 
	 * Group will be created if necessary.
	 */
	public void insertTaskQuietly(String group, String task, int index) {
		
		try {
			this.insertTask(group, task, index);
		} catch (NameTooLongException e) {
			// is ignored!
			this.logger.log(Level.FINEST, "Inserting task quietly failed for group with name \"" + group + "\"!");
		}
	}
	
	/**
	 * Inserts given task into given group at given index.
	 * 
	 * @param group
	 * @param task
	 * @param index
	 * 
	 * @throws NameTooLongException if given group name has more than {@link #MAX_GROUPNAME_LENGTH} characters
	 */
	public void insertTask(String group, String task, int index) throws NameTooLongException {
		
		// addGroup may throw NameTooLongException before anything is changed. A task already in
		// the group is ignored with no event. The index is clamped to 0..size.
		synchronized (this.groups) {
			// if group is not available ...
			if(!this.groups.containsKey(group)) {
				
				// ... create group
				this.addGroup(group);
			}
			
			// get group
			List<String> tasks = this.groups.get(group);
			
			// if group does not already contain task ...
			if(!tasks.contains(task)) {
				
				// ... restrict group index ...
				if(index > tasks.size()) {
					index = tasks.size();
				} else if(index < 0) {
					index = 0;
				}
				
				// ... add that task at given index
				tasks.add(index, task);
				
				// inform listeners
				this.fireTaskAdded(group, task, index);
			}
		}
	}
	
	/**
	 * Move given task id to the given index within given group.
	 * 
	 * If given group or given task id is not available moving does not work, so no error occurs!
	 * 
	 * @param group
	 * @param id
	 * @param newIndex
	 */
	public void moveTask(String group, String id, int newIndex) {
		
		synchronized (this.groups) {
			
			List<String> tasks = this.groups.get(group);
			
			// check if group and task are available
			if(tasks != null) {
				
				
				int oldIndex = tasks.indexOf(id);
				if(oldIndex != -1) {

					// restrict index
					if(newIndex > tasks.size()) {
						newIndex = tasks.size();
					}

					// As in moveGroup, the event carries newIndex after clamping but before the
					// decrement. A negative newIndex is not clamped and makes add throw.
					int adjustedIndex = newIndex;

					// decrement target index if target is higher (towards end of list) than current position
					if(newIndex > oldIndex) {
						adjustedIndex--;
					}

					// Tasks are unique within a group, so remove(id) drops the entry found at
					// oldIndex.
					tasks.remove(id);
					tasks.add(adjustedIndex, id);

					// inform listeners
					this.fireTaskMoved(group, id, oldIndex, newIndex);
				}

			}
		}
	}
	
	/**
	 * Returns index of given task within group with given name.
	 * 
	 * If given group or task is not available (or group name or task name is null) method returns -1.
	 * 
	 * @param group
	 * @param task
	 * 
	 * @return index of task within group
	 */
	public int indexOfTask(String group, String task) {

		synchronized (this.groups) {
			List<String> tasks = this.groups.get(group);
			
			// if group exists ...
			if(tasks != null) {

				// ... get index
				return tasks.indexOf(task);
			}
			
			return -1;
		}
	}
	
	/**
	 * Returns index of group with given name
	 * 
	 * If name is null or group is not available method returns -1.
	 * 
	 * @param group
	 * 
	 * @return	index of the group
	 */
	public int indexOfGroup(String group) {
		
		synchronized (this.groups) {
			int i = 0;
			for(String g: this.groups.keySet()) {
				// Index is the position in key order.
				if(g.equals(group)) {
					return i;
				}
				i++;
			}
			
			return -1;
		}
	}
	
	/**
	 * Returns all groups names.
	 * 
	 * @return	all group names
	 */
	public List<String> listGroups() {

		synchronized (this.groups) {
			List<String> list = new ArrayList<String>(this.groups.size());

			for (String i : this.groups.keySet()) {
				list.add(i);
			}

			return list;
		}
	}
	
	/**
	 * Returns all tasks within group with given name.
	 * 
	 * @param group
	 * 
	 * @return list of task names in group or <code>null</code> if group is not available
	 */
	public List<String> listTasksOfGroup(String group) {
		synchronized (this.groups) {
			List<String> tasks = this.groups.get(group);

			// if group exists ...
			if (tasks != null) {
				// ... return tasks
				return new ArrayList<String>(tasks);
			}

			return null;
		}
	}
	
	/**
	 * Returns all groups with tasks groups.
	 * 
	 * @return	all groups with their tasks
	 */
	public Map<String, List<String>> groupsMap() {

		synchronized (this.groups) {
			// This is a shallow copy. The task lists are shared with the manager, so changing them
			// bypasses the lock and fires no events.
			return new LinkedHashMap<String, List<String>>(this.groups);
		}
	}
	
	/**
	 * Remove group with given name.<br>
	 * Listeners are informed even if the group is unknown (with index -1).
	 * 
	 * @param group
	 */
	public void removeGroup(String group) {
		
		synchronized (this.groups) {

			// get group index
			int groupIndex = new ArrayList<String>(this.groups.keySet()).indexOf(group);
			
			//  remove the group
			this.groups.remove(group);
			// inform listeners
			this.fireGroupRemoved(group, groupIndex);
		}
	}
	
	/**
	 * Remove given task id from given group.<br>
	 * If group or task is unknown method does nothing.
	 * 
	 * @param group
	 * @param id
	 */
	public void removeTask(String group, String id) {
		
		synchronized (this.groups) {
			if (this.groups.containsKey(group)) {

				List<String> tasks = this.groups.get(group);
				
				// look for task to remove
				int position = tasks.indexOf(id);
				
				// remove when task id exists
				if (tasks.remove(id)) {
					// inform listeners
					this.fireTaskRemoved(group, id, position);
				}
			}
		}
	}
	
	/**
	 * Remove given task id from all groups.
	 * 
	 * @param id
	 */
	public void removeTask(String id) {
		
		synchronized (this.groups) {
			// removeTask(group, id) changes only task lists, never keys, so iterating keySet here
			// is allowed.
			for(String s: this.groups.keySet()) {
				this.removeTask(s, id);
			}
		}
	}
	
	//==============================================================
	//== listener firing
	//==============================================================
		
	private void fireTaskAdded(String group, String id, int index) {
		
		TaskGroupEventListener[] list;
		
		// The listener snapshot is taken when the event fires. A listener added later does not get
		// this event.
		synchronized (TaskGroupManager.this.listeners) {
			list = TaskGroupManager.this.listeners.getListeners(TaskGroupEventListener.class);
		}
		
		// This runs after the caller has released the groups lock. Listeners may therefore see
		// state newer than the event describes.
		TaskGroupManager.this.eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for(TaskGroupEventListener l: list) {
					l.taskAdded(group, id, index);
				}
			}
		});
	}
	
	private void fireTaskMoved(String group, String id, int fromIndex, int toIndex) {
		
		TaskGroupEventListener[] list;
		
		synchronized (TaskGroupManager.this.listeners) {
			list = TaskGroupManager.this.listeners.getListeners(TaskGroupEventListener.class);
		}
		
		TaskGroupManager.this.eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for(TaskGroupEventListener l: list) {
					l.taskMoved(group, id, fromIndex, toIndex);
				}
			}
		});
	}
	
	private void fireTaskRemoved(String group, String id, int oldIndex) {
		
		TaskGroupEventListener[] list;
		
		synchronized (TaskGroupManager.this.listeners) {
			list = TaskGroupManager.this.listeners.getListeners(TaskGroupEventListener.class);
		}
		
		TaskGroupManager.this.eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for(TaskGroupEventListener l: list) {
					l.taskRemoved(group, id, oldIndex);
				}
			}
		});
	}
	
	private void fireGroupAdded(String group, int index) {
		
		TaskGroupEventListener[] list;
		
		synchronized (TaskGroupManager.this.listeners) {
			list = TaskGroupManager.this.listeners.getListeners(TaskGroupEventListener.class);
		}
		
		TaskGroupManager.this.eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for(TaskGroupEventListener l: list) {
					l.groupAdded(group, index);
				}
			}
		});
	}
	
	private void fireGroupMoved(String group, int fromIndex, int toIndex) {
		
		TaskGroupEventListener[] list;
		
		synchronized (TaskGroupManager.this.listeners) {
			list = TaskGroupManager.this.listeners.getListeners(TaskGroupEventListener.class);
		}
		
		TaskGroupManager.this.eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for(TaskGroupEventListener l: list) {
					l.groupMoved(group, fromIndex, toIndex);
				}
			}
		});
	}
	
	private void fireGroupRemoved(String group, int oldIndex) {
		
		TaskGroupEventListener[] list;
		
		synchronized (TaskGroupManager.this.listeners) {
			list = TaskGroupManager.this.listeners.getListeners(TaskGroupEventListener.class);
		}
		
		TaskGroupManager.this.eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for(TaskGroupEventListener l: list) {
					l.groupRemoved(group, oldIndex);
				}
			}
		});
	}
}
