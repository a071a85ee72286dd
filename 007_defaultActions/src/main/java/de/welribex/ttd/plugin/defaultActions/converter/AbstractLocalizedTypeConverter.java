package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * {@link AbstractLocalizedTypeConverter} is an abstract class implementing {@link TypeConverter} and providing the
 * {@link #getLocalizedString(String, Object...)} method.
 */
public abstract class AbstractLocalizedTypeConverter implements TypeConverter {

    /**
     * {@link #bundle} is a {@link ResourceBundle} initialized with the path to this module's localized strings file.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("de.welribex.ttd.plugin.defaultActions.resources.localized.LocalizedStrings");

    /**
     * Method {@link #getLocalizedString(String)} tries to get the localizedString with the specified key
     * from the {@link #bundle} or, if this does not work, returns '#key#'.
     * 
     * @param key Key.
     * @return Localized string.
     */
    protected String getLocalizedString(final String key) {
	//Localize with a single null replacement.
	return getLocalizedString(key, new Object[] { null });
    }

    /**
     * Method {@link #getLocalizedString(String, Object...)} tries to get the localizedString with the specified key and the
     * specified replacements from the {@link #bundle} or, if this does not work, returns '#key#'.
     * 
     * @param key Key.
     * @param replacements Replacements.
     * @return Localized string.
     */
    protected String getLocalizedString(final String key, final Object... replacements) {
	//Use try to catch problems regardless of exact error.
	try {
	    //Get localized string.
	    String value = bundle.getString(key);

	    //Use replacements.
	    if (replacements != null) {
		//Format value using format provided by MessageFormat.
		value = MessageFormat.format(value, replacements);
	    } else {
		//Format value using format provided by MessageFormat.
		value = MessageFormat.format(value, "");
	    }

	    //Return value.
	    return value;
	} catch (Exception error) {
	    //Return error.
	    return new StringBuilder("#").append(key).append("#").toString();
	}
    }
}
