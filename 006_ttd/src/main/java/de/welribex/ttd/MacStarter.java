/*
 * Launches the application on macOS: it marks the platform, applies the stored dock-icon and
 * language preferences, and only then calls startApplication.
 */
package de.welribex.ttd;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.constant.PrefConstants;

import java.util.Locale;
import java.util.prefs.Preferences;

public class MacStarter extends Starter {
	
	public static void main(String[] args) {
		
		AbstractApplication application = TaskTillDawnApplication.getInstance();
		application.setPlatform(Platform.MACOS);
		
		// read from the preferences the application writes to, portable ones included
		Preferences preferences = application.getPreferences();
		
		// The system property apple.awt.UIElement runs the process without a Dock icon. It only
		// takes effect if it is set before AWT starts, which is why it comes before
		// startApplication.
		if (preferences.getBoolean(PrefConstants.HIDE_DOCK_ICON, PrefConstants.HIDE_DOCK_ICON_DEFAULT)) {
			System.setProperty("apple.awt.UIElement", "true");
		}
		
		String language;
		// LANGUAGE_DEFAULT is null, so when no language is stored the JVM's default locale is left
		// unchanged.
		if ((language = preferences.get(PrefConstants.LANGUAGE, PrefConstants.LANGUAGE_DEFAULT)) != null) {
			Locale.setDefault(new Locale(language));
		}
		
		startApplication(application, args);
	}
}
