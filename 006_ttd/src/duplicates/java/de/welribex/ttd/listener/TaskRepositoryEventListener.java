/*
 * Notifications that a task was added, removed or changed, or that its task or schedule metadata
 * was updated. Each call passes the affected Task object.
 */
package de.welribex.ttd.listener;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.EventListener;

public interface TaskRepositoryEventListener extends EventListener {

	void taskUpdated(Task task);
	void taskMetadataUpdated(Task task, TaskMetadata taskMetadata);
	void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata);
	void taskAdded(Task task);
	void taskRemoved(Task task);
	
}
