/*
 * Checked exception that carries only a message, raised for an unknown action.
 */
package de.welribex.ttd.manager.exception;

public class UnknownActionException extends Exception
{
	public UnknownActionException(final String message)
	{
		super(message);
	}
}
