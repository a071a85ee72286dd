/*
 * Checked exception built from a message alone, with no cause parameter.
 */
package de.welribex.ttd.scheduler.executor.exception;

public class WorkflowException extends Exception {

  public WorkflowException(String message) {
    super(message);
  }

}
