/*
 * Implements java.util.prefs.Preferences as one flat node whose values are held as strings in a
 * Properties table. With the file constructor, the table is loaded from that file when the object
 * is created. Each mutating call (put, the typed putters, remove and clear) first notifies the
 * registered change listeners and then rewrites the whole file. With the no-argument constructor,
 * the data stays in memory only. The typed getters parse the stored string and return the default
 * only when the key is absent.
 */
package de.welribex.ttd.preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.event.EventListenerList;

/**
 * A {@link java.util.prefs.Preferences} implementation backed by {@link Properties}, optionally
 * connected to a file on the system (<em>portable mode</em>).
 */
public class PortablePreferences extends Preferences {
	// our origin
	private File portablePreferencesFile;

	// the current stored preferences
	private Properties preferences;

	// we keep a listener list to keep track of preference change listeners
	private EventListenerList listeners = new EventListenerList();

	/**
	 * Creates an instance of {@link PortablePreferences} which uses persistent storage to keep the information.
	 *
	 * @param portablePreferencesFile The file the preferences are loaded from and written to.
	 * @throws IOException
	 */
	public PortablePreferences(File portablePreferencesFile) throws FileNotFoundException, IOException {
		// Runs the no-argument constructor first, so the Properties table exists before load fills
		// it; without this call the load below would reach a null table.
		this();

		// remember this file
		this.portablePreferencesFile = portablePreferencesFile;

		// A missing file makes the constructor throw FileNotFoundException instead of starting
		// empty; try-with-resources closes the stream in either case.
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(portablePreferencesFile))) {
			preferences.load(in);
		}
	}

	/**
	 * Creates an instance of {@link PortablePreferences} which uses volatile storage to keep the information.
	 */
	public PortablePreferences() {
		this.preferences = new Properties();
	}

	/**
	 * Writes the current {@link #preferences} to the file {@link #portablePreferencesFile}, if active.
	 */
	private void writeOut() {
		// Only file-backed instances persist anything, and they rewrite the whole table each time,
		// not just the changed key.
		if (portablePreferencesFile != null) {
			try (OutputStream out = new FileOutputStream(portablePreferencesFile)) {
				preferences.store(out, "Portable preferences");
			} catch (IOException e) {
				// Write failures are printed and not rethrown, so the in-memory change stands even
				// when the file was not updated.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void put(String key, String value) {
		// Properties extends Hashtable, so a null key or value throws NullPointerException here,
		// before any listener is notified or the file is written.
		preferences.put(key, value);
		// Listeners run after the table is updated but before the file write, so a listener that
		// reads this node already sees the new value.
		firePreferenceChange(key, value);
		writeOut();
	}

	@Override
	public String get(String key, String def) {
		return preferences.getProperty(key, def);
	}

	@Override
	public void remove(String key) {
		preferences.remove(key);
		// A removal is reported as a change event with a null value.
		firePreferenceChange(key, null);
		writeOut();
	}

	@Override
	public void clear() throws BackingStoreException {
		// Each current key is reported as removed, with a null value, before the table is emptied,
		// so listeners can still read the old entries while they run.
		for (Map.Entry<Object, Object> entry : preferences.entrySet()) {
			firePreferenceChange(entry.getKey().toString(), null);
		}
		preferences.clear();
		writeOut();
	}

	@Override
	public void putInt(String key, int value) {
		preferences.put(key, String.valueOf(value));
		firePreferenceChange(key, String.valueOf(value));
		writeOut();
	}

	@Override
	public int getInt(String key, int def) {
		// The default applies only to an absent key; a stored value such as "abc" makes parseInt
		// throw NumberFormatException instead.
		if (preferences.containsKey(key)) {
			return Integer.parseInt(preferences.getProperty(key));
		}
		return def;
	}

	@Override
	public void putLong(String key, long value) {
		preferences.put(key, String.valueOf(value));
		firePreferenceChange(key, String.valueOf(value));
		writeOut();
	}

	@Override
	public long getLong(String key, long def) {
		if (preferences.containsKey(key)) {
			return Long.parseLong(preferences.getProperty(key));
		}
		return def;
	}

	@Override
	public void putBoolean(String key, boolean value) {
		preferences.put(key, String.valueOf(value));
		firePreferenceChange(key, String.valueOf(value));
		writeOut();
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		if (preferences.containsKey(key)) {
			// parseBoolean gives true only for "true" in any letter case, so a stored "yes" reads
			// as false rather than as the default.
			return Boolean.parseBoolean(preferences.getProperty(key));
		}
		return def;
	}

	@Override
	public void putFloat(String key, float value) {
		preferences.put(key, String.valueOf(value));
		firePreferenceChange(key, String.valueOf(value));
		writeOut();
	}

	@Override
	public float getFloat(String key, float def) {
		if (preferences.containsKey(key)) {
			return Float.parseFloat(preferences.getProperty(key));
		}
		return def;
	}

	@Override
	public void putDouble(String key, double value) {
		preferences.put(key, String.valueOf(value));
		firePreferenceChange(key, String.valueOf(value));
		writeOut();
	}

	@Override
	public double getDouble(String key, double def) {
		if (preferences.containsKey(key)) {
			return Double.parseDouble(preferences.getProperty(key));
		}
		return def;
	}

	@Override
	public void putByteArray(String key, byte[] value) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public byte[] getByteArray(String key, byte[] def) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public String[] keys() throws BackingStoreException {
		// Keys come back in Hashtable iteration order, which is unspecified.
		return this.preferences.keySet().toArray(new String[0]);
	}

	@Override
	public String[] childrenNames() throws BackingStoreException {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public Preferences parent() {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public Preferences node(String pathName) {
		// there are no children implemented
		return null;
	}

	@Override
	public boolean nodeExists(String pathName) throws BackingStoreException {
		return false;
	}

	@Override
	public void removeNode() throws BackingStoreException {
		// not supported
	}

	@Override
	public String name() {
		return null;
	}

	@Override
	public String absolutePath() {
		return null;
	}

	@Override
	public boolean isUserNode() {
		return false;
	}

	@Override
	public String toString() {
		return preferences.toString();
	}

	@Override
	public void flush() throws BackingStoreException {
		writeOut();
	}

	@Override
	public void sync() throws BackingStoreException {
		if (portablePreferencesFile != null) {
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(portablePreferencesFile))) {
				// Properties.load merges rather than replaces: values from the file overwrite
				// entries with the same name, keys that exist only in memory remain, and no change
				// events fire.
				preferences.load(in);
			} catch (IOException e) {
				// Read failures surface as BackingStoreException, whereas writeOut only prints its
				// errors.
				throw new BackingStoreException(e);
			}
		}
	}

	@Override
	public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
		synchronized (listeners) {
			listeners.add(PreferenceChangeListener.class, pcl);
		}
	}

	@Override
	public void removePreferenceChangeListener(PreferenceChangeListener pcl) {
		synchronized (listeners) {
			listeners.remove(PreferenceChangeListener.class, pcl);
		}
	}

	@Override
	public void addNodeChangeListener(NodeChangeListener ncl) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void removeNodeChangeListener(NodeChangeListener ncl) {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void exportNode(OutputStream os) throws IOException, BackingStoreException {
		// not supported
	}

	@Override
	public void exportSubtree(OutputStream os) throws IOException, BackingStoreException {
		// not supported
	}

	/**
	 * Listeners run synchronously on the calling thread while this list's monitor is held, and
	 * each gets its own event. getListeners returns an array, so a listener may unregister itself
	 * during the loop without disturbing it.
	 */
	private void firePreferenceChange(String key, String value) {
		synchronized (listeners) {
			for (PreferenceChangeListener listener : listeners.getListeners(PreferenceChangeListener.class)) {
				listener.preferenceChange(new PreferenceChangeEvent(this, key, value));
			}
		}
	}
}
