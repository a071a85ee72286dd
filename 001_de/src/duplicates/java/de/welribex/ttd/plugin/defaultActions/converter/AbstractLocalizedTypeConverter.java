package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Helper class to handle localized strings.
 */
public abstract class AbstractLocalizedTypeConverter implements TypeConverter {

    private ResourceBundle bundle;

    /**
     * Create a TypeConverter object to handle localized strings.
     */
    public AbstractLocalizedTypeConverter() {
        // The bundle is loaded once per instance with the default locale at construction; if the
        // bundle is missing, getBundle throws here, not in getLocalizedString.
        bundle = ResourceBundle.getBundle("de.welribex.ttd.plugin.defaultActions.resources.localized.LocalizedStrings");
    }

    /**
     * Gets a localized string.
     *
     * @param key The key of the string.
     * @return The localized string.
     */
    public String getLocalizedString(String key) {
        // Passes a one-element array holding null so the varargs overload gets a non-null array; a
        // {0} placeholder then renders as "null".
        return getLocalizedString(key, new Object[]{null});
    }

    /**
     * Gets a localized string and replaces placeholders with the given arguments. E.g. {0} will be replaced by the first argument, {1} by the second one, and so on.
     *
     * @param key    The key of the string.
     * @param params The arguments, which may be used to replace placeholders of the desired text.
     * @return The localized string.
     */
    public String getLocalizedString(String key, Object... params) {
        try {
            String value = bundle.getString(key);

            if (params != null) {
                // MessageFormat treats single quotes as quoting, so a literal apostrophe in the
                // bundle text has to be doubled.
                value = MessageFormat.format(value, params);
            } else {
                // Reached only when a caller passes an explicit null array; the text still goes
                // through MessageFormat, so quoting rules apply the same way.
                value = MessageFormat.format(value, "");
            }

            return value;
        } catch (Exception error) {
            // Any failure, such as a missing key or a malformed pattern, returns the key between
            // hashes, e.g. "#converter.FileConverter.path#", instead of throwing.
            return "#" + key + "#";
        }
    }
}
