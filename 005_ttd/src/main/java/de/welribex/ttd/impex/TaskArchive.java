package de.welribex.ttd.impex;

import de.welribex.system.Platform;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used to save tasks, scheduler metadata, task metadata and schedule metadata.
 * 
 *
 */
public class TaskArchive {

	/**
	 * Version when archive was created.
	 */
	private Double applicationVersion;
	
	/**
	 * Archive format version.
	 */
	private int archiveVersion;
	
	private Platform platform;
	
	private Map<String, Task> tasks;
	
	private Map<String, TaskMetadata> taskMetadata;
	
	private Map<String, ScheduleMetadata> scheduleMetadata;

	/**
	 * 
	 * @param applicationVersion			version when this archive was created
	 * @param platform						platform on which archive was created
	 */
	public TaskArchive(Double applicationVersion, Platform platform) {
		super();
		
		this.applicationVersion = applicationVersion;
		// Archives written by this code are format 1. TaskArchiver.unarchive rejects anything
		// higher.
		this.archiveVersion = 1;
		this.platform = platform;
		
		// Task order is kept. The metadata maps are HashMaps and keep no order.
		this.tasks = new LinkedHashMap<String, Task>();
		
		this.taskMetadata = new HashMap<>();
		this.scheduleMetadata = new HashMap<>();
	}




	public Double getApplicationVersion() {
		return this.applicationVersion;
	}
	public int getArchiveVersion() {
		return this.archiveVersion;
	}

	public Platform getPlatform() {
		return this.platform;
	}
	/**
	 * These return the live maps. Callers fill the archive through them before saving.
	 */
	public Map<String, Task> getTasks() {
		return this.tasks;
	}

	public Map<String, TaskMetadata> getTaskMetadata() {
		return this.taskMetadata;
	}

	public Map<String, ScheduleMetadata> getScheduleMetadata() {
		return this.scheduleMetadata;
	}
	
}
