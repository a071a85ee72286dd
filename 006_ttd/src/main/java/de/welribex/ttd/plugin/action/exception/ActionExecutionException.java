package de.welribex.ttd.plugin.action.exception;

/**
 * Thrown by an action that cannot do its work; the message tells the user why.
 */
public class ActionExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionExecutionException(String message) {
        super(message);
    }
}
