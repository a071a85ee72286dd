/*
 * Writes readable per-task log lines in response to task execution events and repository changes,
 * using SimpleTaskLogger for the file handling. Execution callbacks carry only a task id, so each
 * handler that logs looks the task up in the repository and writes nothing if the lookup returns
 * null. Action titles are resolved through the action pack plugin manager. Removing a task logs
 * the removal and then deletes that task's log file.
 */
package de.welribex.ttd.logging;

import de.welribex.ttd.listener.TaskEventListener;
import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.io.File;
import java.util.Date;

public class DefaultTaskLogger extends SimpleTaskLogger implements TaskEventListener, TaskRepositoryEventListener {
	
	private TaskRepository repository;
	private ActionPackPluginManager actionPackPluginManager;
	
	public DefaultTaskLogger(String storagePath, TaskRepository taskRepository, ActionPackPluginManager actionPackPluginManager) {
		super(storagePath);
		
		this.repository = taskRepository;
		this.actionPackPluginManager = actionPackPluginManager;
	}
	
	@Override
	public void executionStarted(String taskId, String groupId) {
		Task task = repository.getTask(taskId);
		if (task != null) {
			log(task, "Task execution started.");
		}
	}

	@Override
	public void executionCanceled(String taskId, String groupId, String reason) {
		Task task = repository.getTask(taskId);
		if (task != null) {
			if (reason != null) {
				log(task, "Task execution canceled: " + reason);
			} else {
				log(task, "Task execution canceled.");
			}
		}
	}

	@Override
	public void executionEnded(String taskId, String groupId) {
		Task task = repository.getTask(taskId);
		if (task != null) {
			log(task, "Task execution ended.");
		}
	}

	@Override
	public void actionStarted(String taskId, Action action) {
		Task task = repository.getTask(taskId);
		if (task != null) {
			// Label actions are jump targets, not work, so their label text is logged instead of a
			// title; the type is matched by its full class name string.
			if (action.getType().equals("de.welribex.ttd.plugin.defaultActions.action.LabelAction")) {
				log(task, "Arrived at jump label \"" + action.getLabel() + "\"");
			} else {
				try {
					// The action type is a class name: the manager maps it to a class, then looks
					// up that class's localized "title" string. An unknown type logs a generic
					// failure line instead of throwing out of the listener.
					log(task, "Executing action \"" + actionPackPluginManager.getLocalizedStringForActionClass(actionPackPluginManager.getActionClassForName(action.getType()), "title", null) + "\" ...");
				} catch (UnknownActionException e) {
					log(task, "Failed to execute action.");
				}
			}
		}
	}

	@Override
	public void statusTextUpdated(String taskId, Action action, String statusText) {

	}

	@Override
	public void actionStopped(String taskId, Action action) {

	}

	@Override
	public void scheduleRecalculationStarted(String taskId, String scheduleId) {

	}
	
	@Override
	public void scheduleMissed(String taskId, String scheduleId, Date missedDate) {
		Task task = repository.getTask(taskId);
		if (task != null) {
			// Uses the missed time as the line's timestamp, so the entry shows when the start
			// should have happened rather than when it was noticed.
			log(missedDate, task, "Failed to start task execution because schedule was missed.");
		}
	}
	
	@Override
	public void scheduleRecalculationStopped(String taskId, String scheduleId) {

	}

	@Override
	public void taskUpdated(Task task) {
		// Timestamped with the task's own change time, not the time this callback runs.
		log(task.getChanged(), task, "Task \"" + task.getName() + "\" updated.");
	}

	@Override
	public void taskMetadataUpdated(Task task, TaskMetadata taskMetadata) {
		
	}

	@Override
	public void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata) {
		
	}

	@Override
	public void taskAdded(Task task) {
		// Timestamped with the task's creation time instead of the current time.
		log(task.getCreated(), task, "Task \"" + task.getName() + "\" created.");
	}
	
	@Override
	public void taskRemoved(Task task) {
		log(task, "Task removed.");
		
		// Holding the same mutex as log() stops a concurrent write from recreating the file
		// between the lookup and the delete. getLogFileFor locks it again, which works because
		// Java monitors are reentrant.
		synchronized (mutex) {
			File logFile = getLogFileFor(task);
			
			if (logFile.exists()) {
				logFile.delete();
			}
		}
	}
	
}
