/*
 * Checked exception that carries only a message, raised for an unknown type converter.
 */
package de.welribex.ttd.manager.exception;

public class UnknownTypeConverterException extends Exception
{
	public UnknownTypeConverterException(final String message)
	{
		super(message);
	}
}
