package de.welribex.base;

import com.github.markusbernhardt.proxy.ProxySearch;

import de.welribex.base.application.AbstractApplication;
import de.welribex.system.Platform;
import de.welribex.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProxySelector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Starts application.
 */
public abstract class Starter {
    // Installs the non-terminating log manager
    static {
        // This must run before anything touches LogManager. The JDK reads
        // java.util.logging.manager only once, when the log manager is first created, so an
        // earlier Logger would fix the default manager.
        System.setProperty("java.util.logging.manager", NonterminatingLogManager.class.getName());
        // Allow Content-Length and other previously "restricted"
        // headers to be set through HttpURLConnection.setRequestProperty
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    // Disallow constructor.
    protected Starter() {
    }

    // Embedded application instance started by this Starter.
    private static AbstractApplication<?> appInstance;

    /**
     * Starts the specified application.
     *
     * @param applicationInstance The {@code AbstractApplication} to start.
     * @param args The command line arguments.
     */
    public static void startApplication(final AbstractApplication<?> applicationInstance,
            final String[] args) {
        // Initialize the logger.
        initLogger();
        // Logger of the Starter class
        final Logger logger = Logger.getLogger(Starter.class.getName());

        Starter.setApplication(applicationInstance);

        // Check whether this is the right MacOS version
        if (applicationInstance.getPlatform() == Platform.MACOS) {
            int[] majorMinor = SystemUtil.getMajorMinor();
            // Compare major version against 10
            if (majorMinor != null) {
                final int major = majorMinor[0];
                final int minor = majorMinor[1];
                // Only 10.x below 10.8 is rejected, e.g. 10.7. Version 10.8 and any major version
                // above 10 pass.
                if (major == MACOS_X_MAJOR && minor < MACOS_MOUNTAIN_LION_MINOR) {
                    logger.log(Level.SEVERE, "Cannot run on this macOS version: " + System.getProperty("os.version")
                            + "! Minimum required is 10.8.5.");
                    System.exit(1);
                }
            } else {
                logger.log(Level.SEVERE, "Cannot determine macOS version.");
                System.exit(1);
            }
        }

        // resetDefaults Property
        final String resetDefaults = System.getProperty("resetDefaults", "false");
        // If resetDefaults property is set
        if (resetDefaults.equalsIgnoreCase("true")) {
            // Reset default preferences
            try {
                logger.log(Level.INFO, "Resetting defaults...");
                applicationInstance.getPreferences().clear();
            } catch (BackingStoreException e) {
                logger.log(Level.WARNING, "Resetting defaults failed!", e);
            }
        }

        // Increment Application Startup Count
        int startupCount = applicationInstance.getPreferences().getInt("applicationStartupCount", 0);
        // This is counted after the optional reset, so the first start after resetDefaults stores
        // 1.
        startupCount++;
        applicationInstance.getPreferences().putInt("applicationStartupCount", startupCount);

        // Load system proxy configuration in a separate thread with a short timeout.
        // If the detection does not complete within the timeout, the application continues without it.
        Thread proxyThread = new Thread(() -> {
            try {
                ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
                ProxySelector.setDefault(proxySearch.getProxySelector());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to initialize proxy settings!", e);
            }
        }, "ProxyDetection");
        // The thread is a daemon so a hanging detection cannot keep the JVM alive. Startup waits
        // at most 3000 ms, and a detection that finishes later still installs its selector.
        proxyThread.setDaemon(true);
        proxyThread.start();
        try {
            proxyThread.join(3000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of swallowed, and startup then continues.
            Thread.currentThread().interrupt();
        }

        // Init
        applicationInstance.init();

        // Run
        applicationInstance.run(args);
    }

    // Reads the logging.properties file in the working directory and configures the logger.
    private static void initLogger() {
        // Check if logging.properties file exists
        if (new File("logging.properties").exists()) {
            // Try-with-resources Block
            try (FileInputStream fis = new FileInputStream("logging.properties")) {
                // Read configuration
                LogManager.getLogManager().readConfiguration(fis);
            } catch (IOException e) {
                // If reading fails, the logging configuration in effect before this call is kept.
                Logger.getLogger(Starter.class.getName()).log(Level.SEVERE, "Unable to load logging.properties!", e);
            }
        }
    }

    /*
     * Getter and Setter
     */

    /**
     * Returns the launched embedded application.
     *
     * @return The {@code AbstractApplication} instance.
     */
    @Deprecated
    public static AbstractApplication<?> getApplication() {
        return appInstance;
    }

    private static void setApplication(final AbstractApplication<?> applicationInstance) {
        appInstance = applicationInstance;
    }

    // Constants
    private static final int MACOS_X_MAJOR = 10;
    private static final int MACOS_MOUNTAIN_LION_MINOR = 8;

    /**
     * Log manager whose {@link #reset()} does nothing, so the logging is not shut down by the
     * shutdown hook. The actual reset is done by {@link #resetFinally()}.
     */
    public static class NonterminatingLogManager extends LogManager {
        /**
         * LogManager creates this class reflectively from the property name, so the class and this
         * no-arg constructor must stay public.
         */
        public NonterminatingLogManager() {
            super();
            NonterminatingLogManager.instance = this;
        }

        static NonterminatingLogManager instance;

        /**
         * The JDK's own shutdown hook calls reset(), which would close all handlers while the
         * application's shutdown hook may still be logging. Shutdown hooks run in no fixed order.
         */
        @Override
        public void reset() {
            // Ignored; see resetFinally()
        }

        private void reset0() {
            super.reset();
        }

        /**
         * Actual LogManager final shutdown.
         */
        public static void resetFinally() {
            // This works only if the log manager was created as this class, because instance is
            // set only in the constructor.
            instance.reset0();
        }
    }
}
