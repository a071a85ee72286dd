package de.welribex.base.application;

/**
 * Interface to check and get localized strings.
 *
 */
public interface LocalizationProvider {
    /**
     * Returns whether the specified string is available under the name as a key.
     *
     * @param key The name of the localized String.
     * @return <code>true</code> if the string is available in the resources.
     */
    public boolean existsLocalizedString(String key);

    /**
     * Returns the string from the Labels-Resources under the specified name as a key.
     *
     * @param key The name of the localized String.
     * @return The localized String or:<br>
     *         {@code #}STRING_KEY{@code #}
     */
    public String getLocalizedString(String key);

    /**
     * Returns the string from the Labels-Resources under the specified name as a key.
     *
     * @param key The name of the localized String.
     * @param args The arguments for MessageFormat.format.
     * @return The localized String or:<br>
     *         {@code #}STRING_KEY{@code #}
     */
    public String getLocalizedString(String key, Object... args);
}
