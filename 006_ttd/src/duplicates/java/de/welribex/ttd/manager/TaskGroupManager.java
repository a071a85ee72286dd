/*
 * Keeps an ordered map from group labels to ordered lists of task ids and reports every change to
 * registered listeners. Each mutation locks the map, changes it, then calls a fire method that
 * snapshots the listeners and submits the callback to a single daemon executor thread. Listeners
 * therefore run off the caller's thread, in the order the events were fired. renameGroup is built
 * from addGroup, addTask, removeGroup and moveGroup, and each of these fires its own events. The
 * read methods return copies.
 */
package de.welribex.ttd.manager;

import de.welribex.ttd.listener.TaskGroupEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.event.EventListenerList;

public class TaskGroupManager {

	/**
	 * The insertion order of this LinkedHashMap is the group order, and indexOfGroup and the event
	 * indices count positions in it. The map is also the lock for every group and task operation.
	 */
	private Map<String, List<String>> groups;
	private EventListenerList listeners;
	/**
	 * Uses one daemon thread, so events are delivered one at a time in firing order and do not
	 * keep the JVM alive.
	 */
	private ExecutorService eventExecutor;
	
	public TaskGroupManager() {
		groups = new LinkedHashMap<>();
		listeners = new EventListenerList();
		eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread result = new Thread(r, "TaskGroupManagerEventExecutor");
				result.setDaemon(true);
				return result;
			}
		});
	}
	
	public void addTaskGroupEventListener(TaskGroupEventListener listener) {
		synchronized(listeners) {
			listeners.add(TaskGroupEventListener.class, listener);
		}
	}
	
	public void removeTaskGroupEventListener(TaskGroupEventListener listener) {
		synchronized(listeners) {
			listeners.remove(TaskGroupEventListener.class, listener);
		}
	}
	
	/**
	 * Appends by inserting at the current size, or at 0 for a missing group, which insertTask then
	 * creates.
	 */
	public void addTask(String group, String taskUniqueId) {
		synchronized(groups) {
			List<String> tasks = groups.get(group);
			int index = 0;

			if (tasks != null) {
				index = tasks.size();
			}

			insertTask(group, taskUniqueId, index);
		}
	}
	
	public void addGroup(String group) {
		synchronized(groups) {
			if (!groups.containsKey(group)) {
				groups.put(group, new ArrayList<>());
				fireGroupAdded(group, groups.size() - 1);
			}
		}
	}
	
	/**
	 * When the new label is free, the renamed group keeps its position. Example: with groups A, B
	 * and C, renaming B to D appends D, copies B's tasks into it, removes B to leave A, C, D, then
	 * moves D to index 1, giving A, D, C. When the new label already exists, B's tasks are merged
	 * into it, ids it already holds are skipped, and it keeps its own position.
	 */
	public void renameGroup(String oldGroupLabel, String newGroupLabel) {
		synchronized(groups) {
			if (!oldGroupLabel.equals(newGroupLabel) && groups.containsKey(oldGroupLabel)) {
				int oldIndex = indexOfGroup(newGroupLabel);
				
				if (oldIndex == -1) {
					addGroup(newGroupLabel);
					
					oldIndex = indexOfGroup(oldGroupLabel);
				}
				
				for (String task : groups.get(oldGroupLabel)) {
					addTask(newGroupLabel, task);
				}
				
				removeGroup(oldGroupLabel);
				moveGroup(newGroupLabel, oldIndex);
			}
		}
	}
	
	/**
	 * index counts positions before the group is removed. Example: with A, B and C, moving A to 2
	 * becomes 1 after removal and gives B, A, C; moving A to 3 or beyond (clamped to size) gives
	 * B, C, A. index must not be negative.
	 */
	public void moveGroup(String group, int index) {
		synchronized(groups) {
			if (groups.containsKey(group)) {
				int oldIndex = indexOfGroup(group);
				int newIndex = index;
				
				if (newIndex > groups.size()) {
					newIndex = groups.size();
				}
				
				if (newIndex > indexOfGroup(group)) {
					newIndex--;
				}
				
				List<String> groupsList = new ArrayList<>(groups.keySet());
				
				groupsList.remove(group);
				groupsList.add(newIndex, group);
				
				Map<String, List<String>> newGroups = new LinkedHashMap<>();
				
				for (String entry : groupsList) {
					newGroups.put(entry, groups.get(entry));
				}
				
				// Rebuilding the map is how the LinkedHashMap order is changed; the task list
				// objects are reused.
				groups.clear();
				
				for (String entry : newGroups.keySet()) {
					groups.put(entry, newGroups.get(entry));
				}
				
				// The event carries the requested index, not the adjusted one.
				fireGroupMoved(group, oldIndex, index);
			}
		}
	}
	
	/**
	 * Creates a missing group at the end, ignores an id already present in the group, and clamps
	 * index into the range 0 to size.
	 */
	public void insertTask(String group, String taskUniqueId, int index) {
		synchronized(groups) {
			List<String> tasks;
			
			if (!groups.containsKey(group)) {
				tasks = new ArrayList<>();
				groups.put(group, tasks);
				fireGroupAdded(group, groups.size() - 1);
				
			} else {
				tasks = groups.get(group);
			}
			
			if (!tasks.contains(taskUniqueId)) {
				int newIndex = index;
				
				if (newIndex > tasks.size()) {
					newIndex = tasks.size();
				} else if (newIndex < 0) {
					newIndex = 0;
				}
				
				tasks.add(newIndex, taskUniqueId);
				fireTaskAdded(group, taskUniqueId, newIndex);
			}
		}
	}
	
	/**
	 * Uses the same convention as moveGroup: with tasks x, y and z, moving x to 2 gives y, x, z.
	 * index is clamped to size but must not be negative, and the event reports the clamped value.
	 */
	public void moveTask(String group, String taskUniqueId, int index) {
		synchronized(groups) {
			List<String> tasks;
			
			if ((tasks = groups.get(group)) != null) {
				int oldIndex = tasks.indexOf(taskUniqueId);
				
				if (oldIndex != -1) {
					if (index > tasks.size()) {
						index = tasks.size();
					}
					
					int newIndex = index;
					
					if (newIndex > oldIndex) {
						newIndex--;
					}
					
					tasks.remove(taskUniqueId);
					tasks.add(newIndex, taskUniqueId);
					fireTaskMoved(group, taskUniqueId, oldIndex, index);
				}
			}
		}
	}
	
	public int indexOfTask(String group, String taskUniqueId) {
		synchronized(groups) {
			List<String> tasks = groups.get(group);
			
			if (tasks != null) {
				return tasks.indexOf(taskUniqueId);
			}
			
			return -1;
		}
	}
	
	/**
	 * A linear scan over the key order, returning -1 when the label is absent.
	 */
	public int indexOfGroup(String groupLabel) {
		synchronized(groups) {
			int index = 0;
			
			for (String group : groups.keySet()) {
				if (group.equals(groupLabel)) {
					return index;
				} else {
					index++;
				}
			}
			
			return -1;
		}
	}
	
	public List<String> listGroups() {
		List<String> result;
		
		synchronized(groups) {
			result = new ArrayList<>(groups.size());
			
			for (String group : groups.keySet()) {
				result.add(group);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null, not an empty list, for an unknown group.
	 */
	public List<String> listTasksOfGroup(String group) {
		synchronized(groups) {
			List<String> result = groups.get(group);
			
			if (result != null) {
				return new ArrayList<>(result);
			}
			
			return null;
		}
	}
	
	/**
	 * Copies only the map; the task lists inside it are the live lists this manager holds.
	 */
	public Map<String, List<String>> groupsMap() {
		synchronized(groups) {
			return new LinkedHashMap<>(groups);
		}
	}
	
	/**
	 * Fires groupRemoved even for an unknown label, with index -1.
	 */
	public void removeGroup(String groupName) {
		synchronized(groups) {
			int index = new ArrayList<>(groups.keySet()).indexOf(groupName);
			
			groups.remove(groupName);
			fireGroupRemoved(groupName, index);
		}
	}
	
	public void removeTask(String groupName, String uniqueTaskId) {
		synchronized(groups) {
			if (groups.containsKey(groupName)) {
				List<String> group = groups.get(groupName);
				// The index is read before removal so the event reports where the task was.
				int index = group.indexOf(uniqueTaskId);
				
				if (group.remove(uniqueTaskId)) {
					fireTaskRemoved(groupName, uniqueTaskId, index);
				}
			}
		}
	}
	
	/**
	 * Removes the id from every group; each group that held it fires its own event.
	 */
	public void removeTask(String uniqueTaskId) {
		synchronized(groups) {
			for (String group : groups.keySet()) {
				removeTask(group, uniqueTaskId);
			}
		}
	}
	
	/**
	 * Each fire method copies the listeners under their lock and hands the copy to the executor,
	 * so a listener added after an event is fired is not notified of that event.
	 */
	private void fireTaskAdded(String group, String uniqueTaskId, int index) {
		TaskGroupEventListener[] listenerArray;
		
		synchronized(listeners) {
			listenerArray = listeners.getListeners(TaskGroupEventListener.class);
		}
		
		eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for (TaskGroupEventListener listener : listenerArray) {
					listener.taskAdded(group, uniqueTaskId, index);
				}
			}
		});
	}

	private void fireTaskMoved(String group, String uniqueTaskId, int oldIndex, int newIndex) {
		TaskGroupEventListener[] listenerArray;
		
		synchronized(listeners) {
			listenerArray = listeners.getListeners(TaskGroupEventListener.class);
		}
		
		eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for (TaskGroupEventListener listener : listenerArray) {
					listener.taskMoved(group, uniqueTaskId, oldIndex, newIndex);
				}
			}
		});
	}
	
	private void fireTaskRemoved(String group, String uniqueTaskId, int oldIndex) {
		TaskGroupEventListener[] listenerArray;
		
		synchronized(listeners) {
			listenerArray = listeners.getListeners(TaskGroupEventListener.class);
		}
		
		eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for (TaskGroupEventListener listener : listenerArray) {
					listener.taskRemoved(group, uniqueTaskId, oldIndex);
				}
			}
		});
	}
	
	private void fireGroupAdded(String group, int index) {
		TaskGroupEventListener[] listenerArray;
		
		synchronized(listeners) {
			listenerArray = listeners.getListeners(TaskGroupEventListener.class);
		}
		
		eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for (TaskGroupEventListener listener : listenerArray) {
					listener.groupAdded(group, index);
				}
			}
		});
	}
	
	private void fireGroupMoved(String group, int oldIndex, int newIndex) {
		TaskGroupEventListener[] listenerArray;
		
		synchronized(listeners) {
			listenerArray = listeners.getListeners(TaskGroupEventListener.class);
		}
		
		eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for (TaskGroupEventListener listener : listenerArray) {
					listener.groupMoved(group, oldIndex, newIndex);
				}
			}
		});
	}
	
	private void fireGroupRemoved(String groupName, int newIndex) {
		TaskGroupEventListener[] listenerArray;
		
		synchronized(listeners) {
			listenerArray = listeners.getListeners(TaskGroupEventListener.class);
		}
		
		eventExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				for (TaskGroupEventListener listener : listenerArray) {
					listener.groupRemoved(groupName, newIndex);
				}
			}
		});
	}
}
