package de.welribex.ttd.logging;

import de.welribex.ttd.scheduler.task.Task;

import java.io.File;
import java.util.Date;

/**
 * Defines how task log lines are written, with or without an explicit timestamp, and how a task's
 * log file is found.
 */
public interface TaskLogger {
	
	void log(Task task, String logline);
	void log(Date date, Task task, String logline);
	File getLogFileFor(Task task);
	
}
