package de.welribex.ttd.logging;

import de.welribex.ttd.scheduler.task.Task;

import java.io.File;

/**
 * Interface for an arbitrary logger.
 * 
 */
public interface TaskLogger {

  /**
   * Log a message to the logfile of a given task.
   * @param task The task, to which the message is to be logged
   * @param message The message to be logged
   */
  public void log(Task task, String message);

  /**
   * Get the logfile, to which messages for a given task are logged.
   * @param task The task, for which to get the logfile
   * @return The logfile associated with the given task
   */
  public File getLogFileFor(Task task);

}
