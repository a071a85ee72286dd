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
		
		Preferences preferences;
		
		if (!AbstractApplication.isDebug()) {
			preferences = Preferences.userRoot().node("de/welribex/TaskTillDawn");
		} else {
			preferences = Preferences.userRoot().node("de/welribex/TaskTillDawn.debug");
		}
		
		if (preferences.getBoolean(PrefConstants.HIDE_DOCK_ICON, PrefConstants.HIDE_DOCK_ICON_DEFAULT)) {
			System.setProperty("apple.awt.UIElement", "true");
		}
		
		String language;
		if ((language = preferences.get(PrefConstants.LANGUAGE, PrefConstants.LANGUAGE_DEFAULT)) != null) {
			Locale.setDefault(new Locale(language));
		}
		
		AbstractApplication application = TaskTillDawnApplication.getInstance();
		application.setPlatform(Platform.MACOS);
		
		startApplication(application, args);
	}
}
