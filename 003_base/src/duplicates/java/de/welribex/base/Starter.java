/*
 * Starts an application in a fixed order. It loads logging settings and stores the instance for
 * static lookup. It stops on OS X releases older than 10.7. Outside debug mode, on platforms other
 * than Windows and Mac OS, it binds a fixed local port as a single-instance guard. It then
 * optionally clears preferences, increments a startup counter, installs a detected proxy selector
 * and finally calls init and run. The static socket keeps that port bound while the process runs.
 */
package de.welribex.base;

import com.github.markusbernhardt.proxy.ProxySearch;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.application.AbstractApplication.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Template class which starts an application.
 */
public abstract class Starter {
  /**
   * Logger instance.
   */
  private static final Logger logger = Logger.getLogger(Starter.class.getName());

  /**
   * ServerSocket used to detect an already running instance.
   */
  private static ServerSocket socket;

  /**
   * Application instance.
   */
  private static AbstractApplication appInstance;

  /**
   * Starts the given application.
   * 
   * @param appInstance
   *          the application instance to start
   * @param args
   *          program arguments
   */
  public static void startApplication(AbstractApplication appInstance, final String[] args) {
    initLogger();
    // Stored before init runs, so code reached from init can read the instance back through
    // getApplication.
    Starter.appInstance = appInstance;

    // check mac os version
    String version = System.getProperty("os.version");
    // The dot check guards the substring calls, and the length check skips very short strings. A
    // version string that fails to parse is ignored and startup continues.
    if (appInstance.getPlatform() == Platform.MACOS && version != null && version.length() > 3 && version.indexOf(".") != -1) {
      try {
        int majorVersion = Integer.parseInt(version.substring(0, version.indexOf(".")));

        int minorVersion;
        // With two or more dots, the minor part lies between the first and last dot: "10.6.8"
        // gives major 10 and minor 6, so startup exits. "10.15" has one dot, giving minor 15,
        // which passes.
        if (version.lastIndexOf(".") != version.indexOf(".")) {
          minorVersion = Integer.parseInt(version.substring(version.indexOf(".") + 1, version.lastIndexOf(".")));
        } else {
          minorVersion = Integer.parseInt(version.substring(version.indexOf(".") + 1));
        }

        if (majorVersion == 10 && minorVersion < 7) {
          logger.log(Level.SEVERE, "Cannot run on this OS X version: " + version + "! Minimum required is 10.7.5.");
          System.exit(1);
        }
      } catch (NumberFormatException e) {
      }
    }

    // check whether the application is already running (not on Windows and Mac OS)
    if (!AbstractApplication.isDebug() && appInstance.getPlatform() != Platform.WINDOWS && appInstance.getPlatform() != Platform.MACOS) {
      try {
        socket = new ServerSocket(39472);
      } catch (BindException e) {
        // A bound port is read as another running instance, so the process exits with status 0
        // instead of the error status 1.
        logger.log(Level.SEVERE, "Could not start application. Another instance is probably already running.");
        System.exit(0);
      } catch (IOException e) {
        logger.log(Level.SEVERE, "Could not start application!", e);
        System.exit(1);
      }
    }

    // check for reset of preferences
    if (System.getProperty("resetDefaults", "false").toLowerCase().equals("true")) {
      try {
        logger.log(Level.INFO, "Resetting defaults...");
        appInstance.getPreferences().clear();
      } catch (BackingStoreException e) {
        logger.log(Level.WARNING, "Resetting defaults failed!", e);
      }
    }

    // increase startup count
    int startupCount = appInstance.getPreferences().getInt("applicationStartupCount", 0);
    // The count is read before being incremented, so the first start stores 1.
    appInstance.getPreferences().putInt("applicationStartupCount", startupCount + 1);

    // find proxy settings, waiting at most three seconds
    Thread proxyInitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
          ProxySelector proxySelector = proxySearch.getProxySelector();
          ProxySelector.setDefault(proxySelector);
        } catch (Exception e) {
          logger.log(Level.WARNING, "Failed to initialize proxy settings!", e);
        }
      }
    }, "ProxyDetection");
    // As a daemon, a hung proxy search cannot keep the JVM alive; join waits at most 3000 ms and
    // startup then continues whether or not a selector was installed.
    proxyInitThread.setDaemon(true);
    proxyInitThread.start();
    try {
      proxyInitThread.join(3000);
    } catch (InterruptedException e) {
    }

    // init application
    appInstance.init();
    // start application
    appInstance.run(args);
  }

  /**
   * Initializes the logger.
   */
  private static void initLogger() {
    // When the file is absent, the JVM's default logging configuration stays in effect.
    if (new File("logging.properties").exists()) {
      try (FileInputStream fis = new FileInputStream("logging.properties")) {
        LogManager.getLogManager().readConfiguration(fis);
      } catch (IOException e) {
        logger.log(Level.SEVERE, "Unable to load logging.properties!", e);
      }
    }
  }

  /**
   * Returns the application instance.
   * 
   * @return the current instance
   */
  public static AbstractApplication getApplication() {
    return appInstance;
  }
}
