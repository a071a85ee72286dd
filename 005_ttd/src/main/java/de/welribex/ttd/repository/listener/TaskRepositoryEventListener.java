/*
 * Callback contract for changes to a task repository: a task being added, removed or updated, and
 * updates to a task's own metadata or to its schedule metadata.
 */
package de.welribex.ttd.repository.listener;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.EventListener;

public interface TaskRepositoryEventListener extends EventListener {

  public void taskUpdated(Task task);

  public void taskMetadataUpdated(Task task, TaskMetadata metadata);

  public void scheduleMetadataUpdated(Task task, ScheduleMetadata metadata);

  public void taskAdded(Task task);

  public void taskRemoved(Task task);

}
