/*
 * Launches the application on Windows: it marks the platform, applies any stored language as the
 * default locale, then calls startApplication.
 */
package de.welribex.ttd;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.constant.PrefConstants;

import java.util.Locale;

public class WinStarter extends Starter {
	
	public static void main(String[] args) {
		
		AbstractApplication application = TaskTillDawnApplication.getInstance();
		application.setPlatform(Platform.WINDOWS);
		
		// read from the preferences the application writes to, portable ones included
		String language;
		// LANGUAGE_DEFAULT is null, so Locale.setDefault runs only when a language was stored.
		// This happens before startApplication.
		if ((language = application.getPreferences()
				.get(PrefConstants.LANGUAGE, PrefConstants.LANGUAGE_DEFAULT)) != null) {
			Locale.setDefault(new Locale(language));
		}
		
		startApplication(application, args);
	}
}
