/*
 * Parses the os.version system property into major, minor and patch numbers on the first call and
 * caches them for every later call. The method is synchronized so that concurrent first calls
 * cannot parse at the same time.
 */
package de.welribex.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemUtil {
    private static final Logger logger = Logger.getLogger(SystemUtil.class.getName());
    private static boolean versionInfoAvailable = false;
    /**
     * One shared array is returned to every caller, and any part that is not parsed stays 0.
     */
    private static int[] versionInfo = new int[3];

    private SystemUtil() {}

    public static synchronized int[] getMajorMinor(){

        if (!versionInfoAvailable) {
            // The flag is set before parsing, so a failed or skipped parse is never retried and
            // its zeros remain.
            versionInfoAvailable = true;

            String version = System.getProperty("os.version");
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Checking OS-version: " + version);
            }
            if (version != null && version.length() >= 3 && version.indexOf('.') != -1) {
                try {
                    // A non-numeric part stops the parse at the catch and keeps earlier values;
                    // for example, "6.1-rc" fails on "1-rc" and leaves 6, 0, 0.
                    versionInfo[0] = Integer.parseInt(version.substring(0, version.indexOf('.')));
                    // With two or more dots, "10.15.7" gives 10, 15, 7. With a single dot, "13.4"
                    // gives 13, 4, 0.
                    if (version.lastIndexOf('.') != version.indexOf('.')) {
                        versionInfo[1] = Integer.parseInt(version.substring(version.indexOf('.') + 1, version.lastIndexOf('.')));
                        versionInfo[2] = Integer.parseInt(version.substring(version.lastIndexOf('.') + 1));
                    } else {
                        versionInfo[1] = Integer.parseInt(version.substring(version.indexOf('.') + 1));
                    }
                } catch (NumberFormatException nfe) {
                    //Ignore
                }
            }
        }
        return versionInfo;
    }
}
