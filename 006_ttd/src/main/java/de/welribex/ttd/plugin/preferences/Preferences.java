/*
 * Stores and reads int, double and string values by key; each read also takes a default value.
 */
package de.welribex.ttd.plugin.preferences;

public interface Preferences {

    void write(String key, int value);

    void write(String key, double value);

    void write(String key, String value);

    int read(String key, int defaultValue);

    double read(String key, double defaultValue);

    String read(String key, String defaultValue);
}
