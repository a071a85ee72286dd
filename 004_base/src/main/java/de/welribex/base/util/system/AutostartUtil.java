/*
 * Turns the application's start-at-login entry on or off and reports whether one exists. On
 * Windows the entry is a value named after the application under the current user's Run registry
 * key. On macOS it is a System Events login item, handled through an AppleScript script engine.
 * The public setter re-checks the state and retries the private worker, which first needs the
 * resolved executable or .app bundle path. In debug mode and on other platforms, both the check
 * and the worker report false.
 */
package de.welribex.base.util.system;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.system.Platform;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public class AutostartUtil {

	/**
	 * Registry subkey, used under HKEY_CURRENT_USER, whose values name programs started at login;
	 * each value holds the path to launch.
	 */
	private static final String AUTOSTART_REGISTRY_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	private static final String MAC_SCRIPT_ENGINE = "AppleScriptEngine";

	private static final Logger logger = Logger.getLogger(AutostartUtil.class.getName());

	private AutostartUtil() {
	}

	/**
	 * Returns true when the state already matched; otherwise returns the last worker result. Each
	 * of up to five rounds first re-reads the state and stops once it matches.
	 */
	public static boolean setAutostartEnabled(boolean enabled) {
		boolean statusCorrect = (isAutostartEnabled() == enabled);
		for (int i = 0; i < 5; i++) {
			if (isAutostartEnabled() == enabled) {
				break;
			}
			statusCorrect = setAutostartEnabledInternal(enabled);
			try {
				// Pauses grow as 100, 200, 300, 400 and 500 ms, so at most 1.5 s is spent
				// sleeping.
				Thread.sleep((i + 1) * 100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops retrying, keeping the status gathered so
				// far.
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (!statusCorrect) {
			logger.log(Level.FINE, "Failed to {0} application autostart!", enabled ? "enable" : "disable");
		}
		return statusCorrect;
	}

	/**
	 * Performs one attempt and returns false on debug mode, an unknown path, a failed registry or
	 * script call, or an unsupported platform.
	 */
	private static boolean setAutostartEnabledInternal(boolean enabled) {
		if (AbstractApplication.isDebug()) {
			return false;
		}
		if (enabled) {
			// Enabling first runs a disable pass and waits 500 ms, so an older entry is removed
			// before the new one is written.
			setAutostartEnabledInternal(false);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		// Null means the path could not be found or does not exist, and nothing is changed.
		File f = getApplicationPath();
		if (f == null) {
			return false;
		}

		final String appPath;
		try {
			// The canonical form gives an absolute path without relative segments for the stored
			// entry.
			appPath = f.getCanonicalPath();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to determine canonical path of application path!", e);
			return false;
		}

		boolean currentlyEnabled = isAutostartEnabled();
		logger.log(Level.FINE, "Autostart check result: " + currentlyEnabled + ", should be enabled: " + enabled);

		switch (Starter.getApplication().getPlatform()) {
		case WINDOWS:
			if (enabled) {
				if (currentlyEnabled) {
					// A value that is still present is removed through the retrying public setter
					// before being written again.
					setAutostartEnabled(false);
				}
				try {
					logger.log(Level.FINE, "Adding registry key for autostart ...");
					// 0x80000001 is HKEY_CURRENT_USER
					RegistryUtil.createKey(0x80000001, AUTOSTART_REGISTRY_KEY);
					// The value name is the application name and its data is the canonical
					// executable path.
					RegistryUtil.writeStringValue(0x80000001, AUTOSTART_REGISTRY_KEY,
							Starter.getApplication().getApplicationName(), appPath);
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
					logger.log(Level.WARNING, "Failed to write registry key for autostart!", e);
					return false;
				}
			} else if (currentlyEnabled) {
				try {
					logger.log(Level.FINE, "Deleting registry key for autostart ...");
					RegistryUtil.deleteValue(0x80000001, AUTOSTART_REGISTRY_KEY,
							Starter.getApplication().getApplicationName());
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
					logger.log(Level.WARNING, "Failed to delete registry key for autostart!", e);
					return false;
				}
			}
			break;
		case MACOS:
			if (enabled) {
				// An existing macOS login item is kept as it is rather than being recreated with
				// the current path.
				if (!currentlyEnabled) {
					try {
						logger.log(Level.FINE, "Adding AutoLaunchedApplicationDictionary key ({0}) ...", appPath);
						ScriptEngine engine = new ScriptEngineManager().getEngineByName(MAC_SCRIPT_ENGINE);
						if (engine == null) {
							logger.log(Level.FINE, "No AppleScript engine available!");
							return false;
						}
						String appleScript = "on setLoginItem(applicationPath)\n" + //
								"tell application \"System Events\" to make login item at end with properties {path: applicationPath, hidden: false}\n"
								+ //
								"end setLoginItem\n";
						Bindings bindings = engine.getContext().getBindings(ScriptContext.ENGINE_SCOPE);
						// These bindings select the setLoginItem handler and pass appPath as its
						// argument.
						bindings.put("javax_script_function", "setLoginItem");
						bindings.put("javax.script.argv", appPath);
						String result = (String) engine.eval(appleScript);
						logger.log(Level.FINE, "Result: {0}", result);
					} catch (ScriptException e) {
						logger.log(Level.WARNING, "Failed to write AutoLaunchedApplicationDictionary!", e);
						return false;
					}
				}
			} else if (currentlyEnabled) {
				try {
					logger.log(Level.FINE, "Deleting AutoLaunchedApplicationDictionary key ...");
					ScriptEngine engine = new ScriptEngineManager().getEngineByName(MAC_SCRIPT_ENGINE);
					// Removes the login item whose name equals the application name.
					String result = (String) engine.eval("tell application \"System Events\" to delete login item \""
							+ Starter.getApplication().getApplicationName() + "\"");
					logger.log(Level.FINE, "Result: {0}", result);
				} catch (ScriptException e) {
					logger.log(Level.WARNING, "Failed to delete AutoLaunchedApplicationDictionary key!", e);
					return false;
				}
			}
			break;
		// Any other platform is unsupported, so the attempt reports failure.
		default:
			return false;
		}
		return true;
	}

	public static boolean isAutostartEnabled() {
		if (AbstractApplication.isDebug()) {
			return false;
		}
		logger.log(Level.FINE, "Checking whether autostart is already enabled...");
		switch (Starter.getApplication().getPlatform()) {
		case WINDOWS:
			try {
				Map<?, ?> values = RegistryUtil.valuesForPath(0x80000001,
						AUTOSTART_REGISTRY_KEY);
				// A value named after the application counts as enabled; its stored path is not
				// compared.
				if ((values != null) && values.containsKey(Starter.getApplication().getApplicationName())) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | IOException e) {
				// A read failure is logged and reported as disabled.
				logger.log(Level.WARNING, "Failed to read registry key for autostart!", e);
			}
			break;
		case MACOS:
			try {

				ScriptEngine engine = new ScriptEngineManager().getEngineByName(MAC_SCRIPT_ENGINE);
				if (engine == null) {
					logger.log(Level.FINE, "No AppleScript engine available!");
					return false;
				}
				String result = (String) engine.eval("tell application \"System Events\" to get properties of login item \""
						+ Starter.getApplication().getApplicationName() + "\"");
				logger.log(Level.FINE, "Result: {0}", result);
				// The reply must contain the quoted application name and the literal 'ppth' token.
				return (result.indexOf("\"" + Starter.getApplication().getApplicationName() + "\"") != -1)
						&& (result.indexOf("'ppth'") != -1);
			} catch (ScriptException e) {
				logger.log(Level.WARNING, "Failed to read AutoLaunchedApplicationDictionary!", e);
			}
			break;
		default:
			/* unsupported */
		}
		return false;
	}

	/**
	 * Returns an existing file for the launcher, or null when it cannot be found.
	 */
	private static File getApplicationPath() {
		try {
			File appPath = null;
			if ((Starter.getApplication().getPlatform() == Platform.WINDOWS)
					&& (System.getProperty("launch4j.exedir") != null)) {
				// Example: an exedir of C:\App and a name of Tool give C:\App\Tool.exe.
				appPath = new File(System.getProperty("launch4j.exedir") + File.separator
						+ Starter.getApplication().getApplicationName() + ".exe");
			} else if ((Starter.getApplication().getPlatform() == Platform.MACOS)
					&& (Starter.getApplication().getClass().getProtectionDomain().getCodeSource() != null)) {
				String appPathActual = new File(Starter.getApplication().getClass().getProtectionDomain().getCodeSource().getLocation().toURI())
						.getCanonicalPath();
				// Example: for /Applications/Tool.app/Contents/Java/a.jar, idx points at the slash
				// before Tool, and the cut length of idx+1+4+4 keeps /Applications/Tool.app.
				int idx = appPathActual.indexOf(
						File.separator + Starter.getApplication().getApplicationName() + ".app" + File.separator);
				if (idx != -1) {
					appPath = new File(appPathActual.substring(0,
							idx + File.separator.length() + Starter.getApplication().getApplicationName().length()
									+ ".app".length()));
				} else {
					logger.log(Level.WARNING, "JAR path does not contain application name: {0}", appPathActual);
				}
			}
			if (appPath != null) {
				logger.log(Level.FINE, "Determined application path: {0}", appPath);
				// A missing file is discarded, so callers give up instead of registering a dead
				// path.
				if (!appPath.exists()) {
					appPath = null;
					logger.log(Level.FINE, "Discarding application path because the file does not exist.");
				}
			} else {
				logger.log(Level.WARNING,
						"Failed to determine application path. "
								+ "Either launch4j.exedir does not exist, or code source cannot be determined!");
			}
			return appPath;
		} catch (IOException | URISyntaxException e) {
			logger.log(Level.WARNING, "Failed to determine application path!", e);
			return null;
		}
	}

}
