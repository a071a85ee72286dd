/*
 * Gives default actions localized messages: it looks up a key in one shared resource bundle and
 * formats it with MessageFormat.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.AbstractSingleInputAction;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class AbstractLocalizedAction<Input, Output> extends AbstractSingleInputAction<Input, Output> {
	
	/**
	 * The bundle is loaded once, when the class initializes, using the default locale.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("de.welribex.ttd.plugin.defaultActions.resources.localized.LocalizedStrings");
	
	protected static String getLocalizedString(String key) {
		// The cast passes a one-element array holding null, so the non-null params branch formats
		// the string.
		return getLocalizedString(key, (Object) null);
	}
	
	
	protected static String getLocalizedString(String key, Object... params) {
		try {
			String value = bundle.getString(key);
			if (params != null) {
				value = MessageFormat.format(value, params);
			}
			else {
				value = MessageFormat.format(value, "");
			}
			
			return value;
		}
		catch (Exception error) {
			// A missing key or a bad pattern yields "#key#" instead of an exception.
			return new StringBuilder("#").append(key).append("#").toString(); // When resource not found
		}
	}
}
