/*
 * Checked exception that carries only a message, raised for an unknown action configurator.
 */
package de.welribex.ttd.manager.exception;

public class UnknownActionConfiguratorException extends Exception
{
	public UnknownActionConfiguratorException(final String message)
	{
		super(message);
	}
}
