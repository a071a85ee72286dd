package de.welribex.base.util.ui.panel;

import javax.swing.JPanel;

public abstract class AbstractPreferencesTabPanel extends JPanel {
	/**
	 * Save all preferences on this panel
	 */
	public abstract void savePreferences();
	
	/**
	 * Load all preferences on this panel
	 */
	public abstract void loadPreferences();
	
	/**
	 * Set changed state
	 */
	protected void setDirty() {
		// Before the panel is inside a window there is no root pane, so the change goes
		// unrecorded.
		if (getRootPane() != null) getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
	}
	
}
