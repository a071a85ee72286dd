package de.welribex.base.ui.frame;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.UIManager;
import de.welribex.system.Platform;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * <code>AbstractApplicationWindow</code> provides access to the application context and handles
 * basic functionality for all application windows.
 *
 * Windows are registered with the {@link UIManager} by their creators; a disposed window unregisters
 * itself when it is closed (see {@link de.welribex.base.ui.listener.DefaultWindowListener}).
 */
public abstract class AbstractApplicationWindow<T extends ApplicationContext<?>> extends JFrame implements MenuContainer {

	/**
	 * Allow escape keystroke to close the window or to execute an action
	 */
	private boolean allowEscape = false;

	/**
	 * Whether the window may be switched to full screen
	 */
	private boolean windowCanFullScreen = false;

	/**
	 * The application context
	 */
	private T applicationContext;

	/**
	 * Creates a new window for the given application context.
	 *
	 * @param applicationContext the application context
	 */
	public AbstractApplicationWindow(T applicationContext) {
		super();
		this.applicationContext = applicationContext;
	}

	/**
	 * Gets the application context of the window.
	 *
	 * @return the application context
	 */
	public T getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Gets the application.
	 *
	 * @return the application
	 */
	public AbstractApplication<?> getApplication() {
		return applicationContext.getApplication();
	}

	/**
	 * Gets the UI manager.
	 *
	 * @return the UI manager
	 */
	public UIManager getUIManager() {
		return applicationContext.getUIManager();
	}

	/**
	 * Gets the currently used platform.
	 *
	 * @return the platform
	 */
	public Platform getPlatform() {
		return applicationContext.getPlatform();
	}

	/**
	 * Gets the preferences of the application.
	 *
	 * @return the preferences node of the application
	 */
	public Preferences getPreferences() {
		return getApplication().getPreferences();
	}

	/**
	 * Get a localized string by its identifier provided by the localization provider of the application context.
	 *
	 * @param identifier The identifier of the localized string
	 * @param args       Additional arguments to the string
	 * @return The localized string
	 */
	public String getLocalizedString(String identifier, Object... args) {
		return applicationContext.getLocalizationProvider().getLocalizedString(identifier, args);
	}

	/**
	 * Allows closing the window by pressing the keystroke "ESCAPE"
	 *
	 * @param allow Allow escape
	 */
	public void setAllowEscapeToCloseWindow(boolean allow) {
		setAllowEscapeToExecuteAction(allow, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractApplicationWindow.this.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(AbstractApplicationWindow.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/**
	 * Executes the given action on pressing the keystroke "ESCAPE"
	 *
	 * @param allow                     Allow escape
	 * @param actionAfterPressingEscape Action to execute when pressing the escape key
	 */
	public void setAllowEscapeToExecuteAction(boolean allow, Action actionAfterPressingEscape) {
		KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		if (!allow) {
			// Remove any action linked to ESCAPE key
			if (allowEscape) {
				rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, null);
				rootPane.getActionMap().put("escape", null);
			}
		} else {
			// Add action to ESCAPE key
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "escape");
			rootPane.getActionMap().put("escape", actionAfterPressingEscape);
		}

		this.allowEscape = allow;
	}

	/**
	 * Lets the user move the window by dragging the given component, e.g. a tool bar or a status bar.
	 *
	 * @param component the component to drag the window by
	 */
	public void enableMouseDragging(JComponent component) {
		MouseAdapter dragListener = new MouseAdapter() {
			private Point pressedOnScreen;
			private Point windowLocation;

			@Override
			public void mousePressed(MouseEvent e) {
				pressedOnScreen = e.getLocationOnScreen();
				windowLocation = getLocation();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if ((pressedOnScreen != null) && !isWindowFullScreen() && ((getExtendedState() & MAXIMIZED_BOTH) == 0)) {
					Point current = e.getLocationOnScreen();
					setLocation(windowLocation.x + current.x - pressedOnScreen.x, windowLocation.y + current.y - pressedOnScreen.y);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				pressedOnScreen = null;
			}
		};

		component.addMouseListener(dragListener);
		component.addMouseMotionListener(dragListener);
	}

	/**
	 * Returns whether the window currently fills its screen.
	 *
	 * @return <code>true</code> if the window is in full screen mode
	 */
	public boolean isWindowFullScreen() {
		return getGraphicsConfiguration().getDevice().getFullScreenWindow() == this;
	}

	/**
	 * Sets whether the window may be switched to full screen. A window that may not leaves full screen mode.
	 *
	 * @param windowCanFullScreen <code>true</code> to allow full screen mode
	 */
	public void setWindowCanFullScreen(boolean windowCanFullScreen) {
		this.windowCanFullScreen = windowCanFullScreen;

		if (getPlatform() == Platform.MACOS) {
			getRootPane().putClientProperty("apple.awt.fullscreenable", windowCanFullScreen);
		}

		if (!windowCanFullScreen && isWindowFullScreen()) {
			toggleFullScreen();
		}
	}

	/**
	 * Switches the window into full screen mode or back, if it may be switched to full screen.
	 */
	public void toggleFullScreen() {
		GraphicsDevice device = getGraphicsConfiguration().getDevice();

		if (isWindowFullScreen()) {
			device.setFullScreenWindow(null);
		} else if (windowCanFullScreen && device.isFullScreenSupported()) {
			device.setFullScreenWindow(this);
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(getUIManager().getPixelsForDots(width), getUIManager().getPixelsForDots(height));
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(getUIManager().getPixelsForDots(preferredSize));
	}
}
