package de.welribex.base.ui.listener;

import de.welribex.base.ui.frame.AbstractApplicationWindow;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Keeps the {@link de.welribex.base.ui.UIManager}'s bookkeeping of an application window up to date:
 * the window menus follow the active window; when the window is closed, its position is stored
 * and it is unregistered.
 */
public class DefaultWindowListener extends WindowAdapter {

	@Override
	public void windowActivated(WindowEvent event) {
		updateWindowMenus(event);
	}

	@Override
	public void windowDeactivated(WindowEvent event) {
		updateWindowMenus(event);
	}

	@Override
	public void windowClosed(WindowEvent event) {
		if (event.getWindow() instanceof AbstractApplicationWindow) {
			AbstractApplicationWindow<?> window = (AbstractApplicationWindow<?>) event.getWindow();
			window.getUIManager().saveWindowState(window);
			window.getUIManager().unregisterApplicationWindow(window);
		}
	}

	private void updateWindowMenus(WindowEvent event) {
		if (event.getWindow() instanceof AbstractApplicationWindow) {
			((AbstractApplicationWindow<?>) event.getWindow()).getUIManager().updateWindowMenus();
		}
	}
}
