/*
 * Each setter wraps a handler Method, called reflectively on its target, in a Desktop or Taskbar
 * callback. Every reflective call goes through invoke, which logs failures and returns null
 * instead of throwing. The setters that use addAppEventListener register a new listener on each
 * call, so calling one twice runs its handler twice per event. Listener interfaces with two
 * callbacks get one empty side, so each setter reacts to a single kind of event.
 */
package de.welribex.base.ui.listener;

import java.awt.Desktop;
import java.awt.PopupMenu;
import java.awt.Taskbar;
import java.awt.desktop.AppForegroundEvent;
import java.awt.desktop.AppForegroundListener;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.ScreenSleepEvent;
import java.awt.desktop.ScreenSleepListener;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;
import java.awt.desktop.UserSessionEvent;
import java.awt.desktop.UserSessionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuBar;

/**
 * Connects handler methods to the events macOS sends to the application, through {@link Desktop} and
 * {@link Taskbar}. Only called when the application runs on macOS.
 */
public class MacOSAdapter {

	private static final Logger logger = Logger.getLogger(MacOSAdapter.class.getName());

	/**
	 * Only the static methods are meant to be used.
	 */
	private MacOSAdapter() {
	}

	public static void setAboutHandler(Object target, Method handler) {
		// invoke is called with no arguments and the event is not passed on, so the Method must
		// take no parameters.
		Desktop.getDesktop().setAboutHandler(event -> invoke(target, handler));
	}

	public static void setPreferencesHandler(Object target, Method handler) {
		Desktop.getDesktop().setPreferencesHandler(event -> invoke(target, handler));
	}

	/**
	 * The handler decides whether the application quits: a result of <code>false</code> cancels quitting.
	 */
	public static void setQuitHandler(Object target, Method handler) {
		Desktop.getDesktop().setQuitHandler((event, response) -> {
			// Only an explicit Boolean.FALSE cancels quitting. A true result, the null of a void
			// method, a non-Boolean result, or a failed call (null from invoke) all let the quit
			// go ahead.
			if (Boolean.FALSE.equals(invoke(target, handler))) {
				response.cancelQuit();
			} else {
				response.performQuit();
			}
		});
	}

	/**
	 * The handler takes the absolute path of each file the application is asked to open.
	 */
	public static void setFileHandler(Object target, Method handler) {
		Desktop.getDesktop().setOpenFileHandler(event -> {
			// The handler is called once per file, so opening three files calls it three times,
			// and it must take a single String parameter.
			for (File file : event.getFiles()) {
				invoke(target, handler, file.getAbsolutePath());
			}
		});
	}

	public static void setAppReOpenedHandler(Object target, Method handler) {
		// The cast gives the lambda its target type, because addAppEventListener accepts the
		// general listener type, while AppReopenedListener has one method.
		Desktop.getDesktop().addAppEventListener((AppReopenedListener) event -> invoke(target, handler));
	}

	public static void setAppRaisedToForegroundHandler(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new AppForegroundListener() {
			@Override
			public void appRaisedToForeground(AppForegroundEvent event) {
				invoke(target, handler);
			}

			@Override
			public void appMovedToBackground(AppForegroundEvent event) {
			}
		});
	}

	public static void setAppMovedToBackgroundHandler(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new AppForegroundListener() {
			@Override
			public void appRaisedToForeground(AppForegroundEvent event) {
			}

			@Override
			public void appMovedToBackground(AppForegroundEvent event) {
				invoke(target, handler);
			}
		});
	}

	public static void setScreenAboutToSleepListener(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new ScreenSleepListener() {
			@Override
			public void screenAboutToSleep(ScreenSleepEvent event) {
				invoke(target, handler);
			}

			@Override
			public void screenAwoke(ScreenSleepEvent event) {
			}
		});
	}

	public static void setScreenAwokeListener(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new ScreenSleepListener() {
			@Override
			public void screenAboutToSleep(ScreenSleepEvent event) {
			}

			@Override
			public void screenAwoke(ScreenSleepEvent event) {
				invoke(target, handler);
			}
		});
	}

	public static void setSystemAboutToSleepListener(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new SystemSleepListener() {
			@Override
			public void systemAboutToSleep(SystemSleepEvent event) {
				invoke(target, handler);
			}

			@Override
			public void systemAwoke(SystemSleepEvent event) {
			}
		});
	}

	public static void setSystemAwokeListener(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new SystemSleepListener() {
			@Override
			public void systemAboutToSleep(SystemSleepEvent event) {
			}

			@Override
			public void systemAwoke(SystemSleepEvent event) {
				invoke(target, handler);
			}
		});
	}

	public static void setUserSessionActivatedListener(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new UserSessionListener() {
			@Override
			public void userSessionActivated(UserSessionEvent event) {
				invoke(target, handler);
			}

			@Override
			public void userSessionDeactivated(UserSessionEvent event) {
			}
		});
	}

	public static void setUserSessionDeactivatedListener(Object target, Method handler) {
		Desktop.getDesktop().addAppEventListener(new UserSessionListener() {
			@Override
			public void userSessionActivated(UserSessionEvent event) {
			}

			@Override
			public void userSessionDeactivated(UserSessionEvent event) {
				invoke(target, handler);
			}
		});
	}

	public static void setDefaultMenuBar(JMenuBar menuBar) {
		Desktop.getDesktop().setDefaultMenuBar(menuBar);
	}

	public static void setDockMenu(PopupMenu menu) {
		Taskbar.getTaskbar().setMenu(menu);
	}

	/**
	 * Passing true asks for all of the application's windows to come forward, not only one.
	 */
	public static void requestForeground() {
		Desktop.getDesktop().requestForeground(true);
	}

	/**
	 * A static handler may be passed with a null target. IllegalAccessException and exceptions
	 * thrown by the handler are logged as warnings and turned into a null result. Otherwise the
	 * handler's return value is passed back, which only the quit handler uses.
	 */
	private static Object invoke(Object target, Method handler, Object... args) {
		try {
			return handler.invoke(target, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.log(Level.WARNING, "Failed to invoke handler " + handler.getName() + "!", e);
			return null;
		}
	}
}
