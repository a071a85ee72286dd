/*
 * Gives two-input actions localized messages: one resource bundle, loaded when the class is
 * initialized and shared by every subclass, supplies patterns that MessageFormat fills with the
 * given parameters.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class AbstractLocalizedDoubleInputAction<I, I2, O> implements Action<I, I2, O> {
    private static ResourceBundle bundle = ResourceBundle.getBundle("de.welribex.ttd.plugin.defaultActions.resources.localized.LocalizedStrings");

    protected static String getLocalizedString(final String key) {
        // Passes a one-element array holding null, so params is not null and the pattern is
        // formatted with a null first argument.
        return getLocalizedString(key, new Object[] { null });
    }

    protected static String getLocalizedString(final String key, final Object... params) {
        try {
            String value;

            value = bundle.getString(key);

            if (params != null) {
                value = MessageFormat.format(value, params);
            } else {
                value = MessageFormat.format(value, "");
            }

            return value;
        } catch (Exception error) {
            // Any failure, such as a missing key or a malformed pattern, returns the key framed by
            // hash signs, e.g. key "x.y" gives "#x.y#".
            return new StringBuilder().append("#").append(key).append("#").toString();
        }
    }
}
