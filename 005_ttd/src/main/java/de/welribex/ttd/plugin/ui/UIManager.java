package de.welribex.ttd.plugin.ui;

/**
 * Provides access to components that are used to manage the UI of the application.
 */
public interface UIManager {
	/**
	 * Triggers a forced update of the user interface.
	 */
	void forceUIUpdate();
}
