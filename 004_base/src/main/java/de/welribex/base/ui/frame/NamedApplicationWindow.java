package de.welribex.base.ui.frame;

/**
 * An application window of which several instances may exist. Its unique name replaces the class name
 * under which the {@link de.welribex.base.ui.UIManager} stores the window's position and size.
 */
public interface NamedApplicationWindow {

	/**
	 * Returns the name that identifies this window among the windows of its class.
	 *
	 * @return the unique name
	 */
	String getUniqueName();
}
