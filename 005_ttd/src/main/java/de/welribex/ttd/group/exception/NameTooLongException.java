package de.welribex.ttd.group.exception;

/**
 * Thrown when name of a task group is too long.
 * 
 * @see{@link TaskGroupManager#MAX_GROUPNAME_LENGTH}
 * 
 *
 */
@SuppressWarnings("serial")
public class NameTooLongException extends Exception {

}
