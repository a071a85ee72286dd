package de.welribex.base.util.system;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;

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
 * Utility methods for determining and manipulating the autostart status of the
 * application.
 * 
 */
public class AutostartUtil {
	private static final Logger logger = Logger.getLogger(AutostartUtil.class
			.getName());

	/** Registry root key HKEY_CURRENT_USER */
	private static final int HKEY_CURRENT_USER = 0x80000001;
	
	/**
	 * Enables or disables the autostart attribute for the application.
	 * 
	 * @param shouldBeEnabled
	 *            True if autostart should be enabled
	 * @return True if no error occurred. If the result is false, the autostart
	 *         state is undefined.
	 */
	public static boolean setAutostartEnabled(boolean shouldBeEnabled) {
		// In debug mode the autostart entry is never touched, and false is returned even though no
		// error occurred.
		if (AbstractApplication.isDebug()) {
			return false;
		}
		// A null path means no matching app bundle or exe was found, so there is nothing to
		// register.
		File applicationPath = getApplicationPath();
		if (applicationPath == null) {
			return false;
		}
		String applicationPathString = null;
		try {
			applicationPathString = applicationPath.getCanonicalPath()
					.toString();
		}
		catch (IOException e) {
			logger.log(Level.WARNING,
					"Failed to determine canonical path of application path!",
					e);
			return false;
		}
		// The current state is read first: macOS only acts when it differs from the wanted state,
		// and Windows uses it to decide whether to remove an old entry.
		boolean autostartEnabled = isAutostartEnabled();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Autostart check result: " + autostartEnabled
					+ ", should be enabled: " + shouldBeEnabled);
		}

		switch (Starter.getApplication().getPlatform()) {
			case MACOS: {
				if (shouldBeEnabled && !autostartEnabled) {
					try {
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE,
									"Adding AutoLaunchedApplicationDictionary key ("
											+ applicationPathString + ") ...");
						}
						ScriptEngine scriptEngine = new ScriptEngineManager()
								.getEngineByName("AppleScriptEngine");
						if (scriptEngine == null) {
							logger.log(Level.WARNING,
									"No AppleScript engine available!");
							return false;
						}
						// The path is not concatenated into the script text. The script only
						// defines a handler, and the bindings below name that handler and pass the
						// path as its argument.
						String scriptString = "on setLoginItem(applicationPath)\n"
								+ "tell application \"System Events\" to make login item at end with properties {path: applicationPath, hidden: false}\n"
								+ "end setLoginItem\n";
						Bindings bindings = scriptEngine.getContext()
								.getBindings(ScriptContext.ENGINE_SCOPE);
						bindings.put("javax_script_function", "setLoginItem");
						bindings.put("javax.script.argv", applicationPathString);
						String result = (String) scriptEngine
								.eval(scriptString);
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "Result: " + result);
						}
					} catch (ScriptException e) {
						logger.log(
								Level.WARNING,
								"Failed to write AutoLaunchedApplicationDictionary!",
								e);
						return false;
					}
				} else if (!shouldBeEnabled && autostartEnabled) {
					// delete the autostart entry
					try {
						logger.log(Level.FINE,
								"Deleting AutoLaunchedApplicationDictionary key ...");
						ScriptEngine scriptEngine = new ScriptEngineManager()
								.getEngineByName("AppleScriptEngine");
						// The login item is deleted by application name, so this only matches an
						// item whose name equals the application name.
						String result = (String) scriptEngine
								.eval("tell application \"System Events\" to delete login item \""
										+ Starter.getApplication()
												.getApplicationName() + "\"");
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "Result: " + result);
						}
					} catch (ScriptException e) {
						logger.log(
								Level.WARNING,
								"Failed to delete AutoLaunchedApplicationDictionary key!",
								e);
						return false;
					}
				}
				break;
			}
			case WINDOWS: {
				if (shouldBeEnabled) {
					if (autostartEnabled) {
						// An existing Run value is deleted before it is rewritten, so the registry
						// always ends up holding the current path. The return value of this call
						// is ignored, and the write is still attempted if the delete fails.
						setAutostartEnabled(false);
					}
					try {
						logger.log(Level.FINE,
								"Adding registry key for autostart ...");
						// ensure the key exists
						RegistryUtil
								.createKey(HKEY_CURRENT_USER,
										"Software\\Microsoft\\Windows\\CurrentVersion\\Run");
						// The value name is the application name and the data is the canonical exe
						// path. isAutostartEnabled looks up this same name.
						RegistryUtil
								.writeStringValue(
										HKEY_CURRENT_USER,
										"Software\\Microsoft\\Windows\\CurrentVersion\\Run",
										Starter.getApplication()
												.getApplicationName(),
										applicationPathString);
					} catch (IllegalArgumentException | IllegalAccessException
							| InvocationTargetException e) {
						logger.log(
								Level.WARNING,
								"Failed to write registry key for autostart!",
								e);
						return false;
					}
				} else if (!shouldBeEnabled && autostartEnabled) {
					// delete the autostart entry
					try {
						logger.log(Level.FINE,
								"Deleting registry key for autostart ...");
						RegistryUtil
								.deleteValue(
										HKEY_CURRENT_USER,
										"Software\\Microsoft\\Windows\\CurrentVersion\\Run",
										Starter.getApplication()
												.getApplicationName());
					} catch (IllegalArgumentException | IllegalAccessException
							| InvocationTargetException e) {
						logger.log(
								Level.WARNING,
								"Failed to delete registry key for autostart!",
								e);
						return false;
					}
				}
				break;
			}
			// Platforms other than macOS and Windows are unsupported and report failure.
			default: {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether the application is set up to run automatically when the
	 * user logs in.
	 * 
	 * @return True if autostart is enabled. False if autostart is disabled or
	 *         an error occurred.
	 */
	public static boolean isAutostartEnabled() {
		if (AbstractApplication.isDebug()) {
			return false;
		}
		logger.log(Level.FINE, "Checking whether autostart is already enabled...");

		switch (Starter.getApplication().getPlatform()) {
			case MACOS: {
				try {
					ScriptEngine scriptEngine = new ScriptEngineManager()
							.getEngineByName("AppleScriptEngine");
					if (scriptEngine == null) {
						logger.log(Level.FINE,
								"No AppleScript engine available!");
						return false;
					}
					String result = (String) scriptEngine.eval("tell application \"System Events\" to get properties of login item \""
							+ Starter.getApplication().getApplicationName()
							+ "\"");

					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Result: " + result);
					}

					// Both the quoted application name and the literal 'ppth' token must appear in
					// the returned property text to count as enabled.
					return (result.indexOf("\""
							+ Starter.getApplication().getApplicationName()
							+ "\"") != -1)
							&& (result.indexOf("'ppth'") != -1);
				} catch (ScriptException e) {
					logger.log(Level.WARNING,
							"Failed to read AutoLaunchedApplicationDictionary!",
							e);
				}
				// A script failure falls through to the final false.
				break;
			}
			case WINDOWS: {
				// get all keys in autostart key
				try {
					Map<?, ?> entries = RegistryUtil.valuesForPath(HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run");
					// Only the value name is checked. An entry that points to a different path
					// still counts as enabled.
					if ((entries != null) && entries.containsKey(Starter.getApplication().getApplicationName())) {
						return true;
					}
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | IOException e) {
					logger.log(Level.WARNING, "Failed to read registry key for autostart!", e);
				}
				break;
			}
			default: {
				break;
			}
		}

		return false;
	}

	/**
	 * <p>
	 * Determines the path where the app-bundle, jar or exe is located.
	 * </p>
	 * 
	 * <p>
	 * An app-bundle (macOS) or executable (Windows) <emph>must</emph> contain
	 * the name of the application in its name.
	 * </p>
	 * 
	 * @return The determined path or null, if the path could not be determined
	 *         or is not valid
	 */
	private static File getApplicationPath() {
		try {
			File applicationPath = null;
			File applicationJarPath = null;
			// if there is a Launch4J environment for the running of the jar,
			// use the .exe to run
			if (System.getProperty("launch4j.exedir") != null) {
				applicationJarPath = new File(System
						.getProperty("launch4j.exedir")
						+ File.separator
						+ Starter.getApplication().getApplicationName()
						+ ".exe");
				if (!applicationJarPath.exists()) {
					// resign, no default jar to run!
					return null;
				}
			} else {
				// normally save the jar path to the application path, so this
				// might point to the .jar file
				if (Starter.getApplication().getClass().getProtectionDomain()
						.getCodeSource() != null) {
					applicationJarPath = new File(Starter.getApplication()
							.getClass().getProtectionDomain().getCodeSource()
							.getLocation().toURI());
				}
			}
			if (applicationJarPath == null) {
				// no path has been found yet, resign
				return null;
			}
			String applicationJarPathCanonicalPath = applicationJarPath
					.getCanonicalPath();
			switch (Starter.getApplication().getPlatform()) {
				case MACOS: {
					// determine directory named in the pattern
					// "{application-name}.app" with the prefixing filesystem
					// separator in the jar file path
					int index = applicationJarPathCanonicalPath.indexOf(File.separator
									+ Starter.getApplication()
											.getApplicationName() + ".app"
									+ File.separator);
					// The cut keeps the separator, the name and ".app", so 5 is one separator
					// character plus 4 for ".app". For example,
					// "/Applications/Foo.app/Contents/x.jar" with name "Foo" gives index 13, and
					// 13+3+5=21 keeps "/Applications/Foo.app".
					if (index != -1) {
						// valid app-bundle found
						applicationPath = new File(
								applicationJarPathCanonicalPath
								.substring(
										0,
										index
												+ Starter
														.getApplication()
														.getApplicationName()
														.length() + 5));
					}
					break;
				}
				case WINDOWS: {
					// determine exe-file in the pattern
					// "{application-name}.exe" with the prefixing filesystem
					// separator in the exe file path
					if (applicationJarPathCanonicalPath
							.endsWith(File.separator
									+ Starter.getApplication()
											.getApplicationName() + ".exe")) {
						// valid exe-file found
						applicationPath = applicationJarPath;
					}
					break;
				}
				default: {
					break;
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Determined jar path: "
						+ applicationJarPath);
				logger.log(Level.FINE, "Determined application path: "
						+ applicationPath);
			}
			// on debug, don't use the application path but the jar path
			if (AbstractApplication.isDebug()) {
				applicationPath = applicationJarPath;
			}

			return applicationPath;
		} catch (URISyntaxException e) {
			logger.log(Level.WARNING, "Failed to determine application path!", e);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to determine application path!", e);
		}
		return null;
	}
}
