package de.welribex.ttd.impex.exception;

/**
 * Thrown when the archive of a backup uses an unsupported archive version.
 * 
 */
public class UnsupportedArchiveVersionException extends Exception {

}
