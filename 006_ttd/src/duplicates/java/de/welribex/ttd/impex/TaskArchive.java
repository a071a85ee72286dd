/*
 * Holds a snapshot of tasks and their task and schedule metadata, each kept in a map keyed by a
 * string. The snapshot also records the application version and platform it was written from, plus
 * an archive format number. A new archive starts with empty maps that callers fill through the
 * getters before TaskArchiver writes it out as JSON.
 */
package de.welribex.ttd.impex;

import de.welribex.base.application.AbstractApplication;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.HashMap;
import java.util.Map;

public class TaskArchive {

	private Double applicationVersion;
	private int archiveVersion;
	private AbstractApplication.Platform platform;
	
	private Map<String, Task> tasks;
	private Map<String, TaskMetadata> taskMetadata;
	private Map<String, ScheduleMetadata> scheduleMetadata;
	
	public TaskArchive(Double applicationVersion, AbstractApplication.Platform platform) {
		this.applicationVersion = applicationVersion;
		// Format number 1; TaskArchiver refuses to return any archive whose stored number is
		// higher.
		this.archiveVersion = 1;
		this.platform = platform;
		
		this.tasks = new HashMap<String, Task>();
		this.taskMetadata = new HashMap<String, TaskMetadata>();
		this.scheduleMetadata = new HashMap<String, ScheduleMetadata>();
	}

	public Double getApplicationVersion() {
		return applicationVersion;
	}

	public int getArchiveVersion() {
		return archiveVersion;
	}

	public AbstractApplication.Platform getPlatform() {
		return platform;
	}
	
	/**
	 * Returns the live map, so anything a caller puts into it becomes part of the archive.
	 */
	public Map<String, Task> getTasks() {
		return tasks;
	}

	public Map<String, TaskMetadata> getTaskMetadata() {
		return taskMetadata;
	}
	
	public Map<String, ScheduleMetadata> getScheduleMetadata() {
		return scheduleMetadata;
	}
	
}
