package de.welribex.base.util.system;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util class for system-specific operations.
 * 
 */
public class SystemUtil {
	private static final Logger logger = Logger.getLogger(SystemUtil.class.getName());

	/**
	 * Determines the major and minor OS version and returns an array with the
	 * precise number.
	 * 
	 * @return The major and minor version as an int[2] array, or null if the
	 *         version could not be determined
	 */
	public static int[] getMajorMinor() {
		// Major is the text before the first dot. Minor is the text between the first and last
		// dot, or after the only dot. For example, "10.15.7" gives {10, 15} and "6.1" gives {6,
		// 1}.
		String osVersionString = System.getProperty("os.version");
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Checking OS-version: " + osVersionString);
		}

		int[] majorMinor = new int[2];
		if ((osVersionString != null) && (osVersionString.length() >= 3)
				&& (osVersionString.indexOf(".") != -1)) {
			try {
				majorMinor[0] = Integer.parseInt(osVersionString.substring(0,
						osVersionString.indexOf(".")));
				if (osVersionString.lastIndexOf(".") != osVersionString
						.indexOf(".")) {
					majorMinor[1] = Integer.parseInt(osVersionString.substring(
							osVersionString.indexOf(".") + 1,
							osVersionString.lastIndexOf(".")));
				} else {
					majorMinor[1] = Integer.parseInt(osVersionString
							.substring(osVersionString.indexOf(".") + 1));
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return majorMinor;
		}
		return null;
	}
}
