/*
 * Checked exception that carries only a message, with no constructor that takes a cause.
 */
package de.welribex.ttd.scheduler.executor.exception;

public class ActionExecutionException extends Exception {

  private static final long serialVersionUID = 1L;

  public ActionExecutionException(String message) {
    super(message);
  }

}
