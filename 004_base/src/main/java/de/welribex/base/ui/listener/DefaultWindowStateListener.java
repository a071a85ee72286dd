package de.welribex.base.ui.listener;

import de.welribex.base.ui.frame.AbstractApplicationWindow;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

/**
 * Stores the position and size of an application window when it returns to its normal state, and
 * updates the window menus, which mark minimized windows.
 */
public class DefaultWindowStateListener implements WindowStateListener {

	@Override
	public void windowStateChanged(WindowEvent event) {
		if (event.getWindow() instanceof AbstractApplicationWindow) {
			AbstractApplicationWindow<?> window = (AbstractApplicationWindow<?>) event.getWindow();

			if (event.getNewState() == Frame.NORMAL) {
				window.getUIManager().saveWindowState(window);
			}

			window.getUIManager().updateWindowMenus();
		}
	}
}
