/*
 * Shared application-wide constants: preference key prefixes, a server address, two background
 * colours for Swing UI, and the folder names for installed, staged and temporary extension files.
 */
package de.welribex.base.constant;

import java.awt.Color;

public final class AppConstants {

    /**
     * Private constructor keeps this constants holder from being instantiated.
     */
    private AppConstants() {

    }

    public static final String APPLICATION_PREFERENCES_NAME_PREFIX = "de/example_vendor/";

    public static final String APPLICATION_PREFERENCES_WINDOW_PREFIX = "window.";

    public static final String SERVER_URL = "https://server.vendor.example";

    public static final Color TABBAR_BACKGROUND_COLOR = new Color(207, 207, 207);

    public static final Color DEFAULT_WINDOW_BACKGROUND_COLOR = new Color(242, 242, 242);

    public static final String INSTALL_EXTENSION_DIRECTORY_NAME = "install";

    public static final String STAGE_EXTENSION_DIRECTORY_NAME = "staged";

    /**
     * DefaultExtensionManager resolves this name beside each loaded extension JAR and extracts
     * nested library JARs into it.
     */
    public static final String TEMP_EXTENSION_DIRECTORY_NAME = "temp";

}
