package de.welribex.base.util.ui.panel;

import javax.swing.JPanel;

/**
 * A preferences tab copies its form to the stored preferences and back through these methods.
 */
public abstract class AbstractPreferencesTabPanel extends JPanel
{
	/**
	 * Updates the preferences in the application with the settings in this tab panel.
	 */
	public abstract void savePreferences();
	
	/**
	 * Load values from the preferences in the application and write them to the form in this tab panel.
	 */
	public abstract void loadPreferences();
}
