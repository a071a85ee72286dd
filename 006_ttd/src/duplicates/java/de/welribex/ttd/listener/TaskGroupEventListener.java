/*
 * Notifications for changes to an ordered list of groups and the tasks inside each group. Each
 * call carries the position or positions affected.
 */
package de.welribex.ttd.listener;

import java.util.EventListener;

public interface TaskGroupEventListener extends EventListener {
	
	void taskAdded(String groupId, String taskId, int position);
	void taskMoved(String groupId, String taskId, int oldPosition, int newPosition);
	void taskRemoved(String groupId, String taskId, int position);
	
	void groupAdded(String groupId, int position);
	void groupMoved(String groupId, int oldPosition, int newPosition);
	void groupRemoved(String groupId, int position);
	
}
