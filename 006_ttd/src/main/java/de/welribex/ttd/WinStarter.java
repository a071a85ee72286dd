package de.welribex.ttd;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.constant.PrefConstants;

import java.util.Locale;
import java.util.prefs.Preferences;

public class WinStarter extends Starter {
	
	public static void main(String[] args) {
		
		String language;
		if ((language = Preferences.userRoot().node("de/welribex/TaskTillDawn")
				.get(PrefConstants.LANGUAGE, PrefConstants.LANGUAGE_DEFAULT)) != null) {
			Locale.setDefault(new Locale(language));
		}
		
		AbstractApplication application = TaskTillDawnApplication.getInstance();
		application.setPlatform(Platform.WINDOWS);
		
		startApplication(application, args);
	}
}
