package de.welribex.base.util.system;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg.HKEY;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Reads and writes the Windows registry. The root key is given by its handle value, e.g. 0x80000001
 * for HKEY_CURRENT_USER. Works on Windows only.
 */
public class RegistryUtil {

	private RegistryUtil() {
	}

	public static void createKey(int hkey, String key) throws IllegalAccessException, InvocationTargetException {
		Advapi32Util.registryCreateKey(new HKEY(hkey), key);
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value) throws IllegalAccessException, InvocationTargetException {
		Advapi32Util.registrySetStringValue(new HKEY(hkey), key, valueName, value);
	}

	public static void deleteValue(int hkey, String key, String valueName) throws IllegalAccessException, InvocationTargetException {
		Advapi32Util.registryDeleteValue(new HKEY(hkey), key, valueName);
	}

	/**
	 * Returns the values of the given key by their names, or <code>null</code> if the key does not exist.
	 */
	public static Map<?, ?> valuesForPath(int hkey, String key) throws IllegalAccessException, InvocationTargetException, IOException {
		if (!Advapi32Util.registryKeyExists(new HKEY(hkey), key)) {
			return null;
		}
		return Advapi32Util.registryGetValues(new HKEY(hkey), key);
	}
}
