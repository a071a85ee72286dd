package de.welribex.base.application;

import de.welribex.base.configuration.menuConfig.MenuConfiguration;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.listener.MacOSAdapter;
import de.welribex.base.util.ApplicationUtilities;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

/**
 * Core class holding and managing application information.
 * 
 */
public abstract class AbstractApplication implements Runnable, LocalizationProvider {
  public static enum Platform {
    /**
     * Apple OS X platform.
     */
    MACOS,
    /**
     * Microsoft Windows.
     */
    WINDOWS,
    /**
     * Linux based operating systems.
     */
    LINUX,
    /**
     * Any operating system which is not explicitly supported.
     */
    UNDEFINED
  }

  /**
   * Logger instance.
   */
  private final Logger logger = Logger.getLogger(AbstractApplication.class.getName());

  /**
   * Localized label resource bundle reference.
   */
  private final ResourceBundle labelResources = ResourceBundle.getBundle("resources.localized.LocalizedStrings");

  /**
   * ID resource bundle reference.
   */
  private final ResourceBundle idResources = ResourceBundle.getBundle("resources.localized.IDs");

  /**
   * Running platform.
   */
  private Platform platform = Platform.UNDEFINED;

  /**
   * Application UI manager instance.
   */
  private UIManager uiManager = null;

  /**
   * Marks if the default menu bar has been made visible.
   */
  private boolean defaultMenuBarVisible = false;

  /**
   * Returns the application UI manager instance.
   * 
   * @return the uiManager
   */
  public UIManager getUIManager() {
    return uiManager;
  }

  /**
   * Returns the running platform.
   * 
   * @return the platform
   */
  public Platform getPlatform() {
    return platform;
  }

  /**
   * Sets the running platform.
   * 
   * @param platform
   *          the platform
   */
  public void setPlatform(Platform platform) {
    this.platform = platform;
  }

  /**
   * Returns if this instance represents the background part of the application.
   * 
   * @return true if this is an agent/background, false otherwise
   */
  public abstract boolean isAgent();

  @Override
  public ResourceBundle getStringResourceBundle() {
    return labelResources;
  }

  @Override
  public ResourceBundle getIDResourceBundle() {
    return idResources;
  }

  /**
   * @see LocalizationProvider#existsLocalizedString(String)
   */
  @Override
  public boolean existsLocalizedString(String key) {
    return labelResources.containsKey(key);
  }

  /**
   * @see LocalizationProvider#getLocalizedString(String)
   */
  @Override
  public String getLocalizedString(String key) {
    return getLocalizedString(key, (Object[]) null);
  }

  /**
   * @see LocalizationProvider#getLocalizedString(String, Object...)
   */
  @Override
  public String getLocalizedString(String key, Object... params) {
    try {
      // Every platform other than MACOS uses "_win", including LINUX and UNDEFINED. For key
      // "title", "title_mac" or "title_win" is preferred over plain "title".
      String platformSuffix = "_win"; // Windows and Linux
      if (platform == Platform.MACOS) {
        platformSuffix = "_mac";
      }

      String messagePattern = null;
      if (labelResources.containsKey(key + platformSuffix)) {
        messagePattern = labelResources.getString(key + platformSuffix);
      } else {
        messagePattern = labelResources.getString(key);
      }

      String result = null;

      if (params != null) {
        result = MessageFormat.format(messagePattern, params);
      } else {
        // Without parameters, the pattern still goes through MessageFormat with one empty
        // argument. So "{0}" becomes empty text and single quotes are treated as MessageFormat
        // quoting.
        result = MessageFormat.format(messagePattern, "");
      }

      return result;
    } catch (Exception e) {
      e.printStackTrace();
      return "#" + key + "#";
    }
  }

  /**
   * Returns the ID string for the given key.
   * 
   * @param idKey
   *          the ID key to use
   * @return the ID string
   */
  public String getID(String idKey) {
    return idResources.getString(idKey);
  }

  /**
   * Returns the application preferences node.
   * 
   * @return the node
   */
  public Preferences getPreferences() {
    // Whitespace is removed from the application name, so "My App" maps to node
    // "de/example_vendor/MyApp". The startup count is stored in this node.
    return Preferences.userRoot().node("de/example_vendor/" + getApplicationName().replaceAll("\\s", ""));
  }

  /**
   * Returns the global application preferences node.
   * 
   * @return the node
   */
  public Preferences getGlobalPreferences() {
    return Preferences.userRoot().node("de/example_vendor/application");
  }

  /**
   * Opens the given url in a standalone browser or mail client.<br>
   * Requires a running application (non headless).
   * 
   * @param urlString
   *          the URL to open
   * @return true if the URL was opened, false otherwise
   */
  public boolean openURL(final String urlString) throws IOException {
    if (Desktop.isDesktopSupported()) {
      try {
        // Links starting with "mailto:" go to the mail client and all others go to the browser. A
        // malformed URL surfaces as an IOException to the caller. An invalid URI or an unsupported
        // Desktop returns false.
        if (urlString.startsWith("mailto:")) {
          Desktop.getDesktop().mail(new URL(urlString).toURI());
        } else {
          Desktop.getDesktop().browse(new URL(urlString).toURI());
        }

        return true;
      } catch (URISyntaxException e) {
        logger.log(Level.INFO, "Could not open url \"" + urlString + "\"!", e);
        return false;
      }
    }

    return false;
  }

  /**
   * Returns the application name.
   * 
   * @return the application name
   */
  public abstract String getApplicationName();

  /**
   * Returns the application version.
   * 
   * @return the application version
   */
  public abstract double getApplicationVersion();

  /**
   * Counts the startup counts (can imply a first start).
   * 
   * @return the number of starts
   */
  public int getApplicationStartupCount() {
    return getPreferences().getInt("applicationStartupCount", 0);
  }

  /**
   * Flag for enabling debug settings.
   * 
   * @return true if debug mode is enabled, false otherwise
   */
  public static boolean isDebug() {
    // The system property is read on every call and compared case-insensitively with "true".
    return System.getProperty("de.example_vendor.base.application.Application.isDebug", "false").toLowerCase().equals("true");
  }

  /**
   * Initializes the {@link AbstractApplication} instance.
   */
  @SuppressWarnings("restriction")
  public void init() {
    // init ui manager
    try {
      // invokeAndWait blocks until the UI manager exists, so it is ready when init returns. Swing
      // rejects invokeAndWait from the event dispatch thread, so init must not be called there.
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          // init ui manager
          if (uiManager == null) {
            // The UI manager is created only once, even if init is called again.
            uiManager = new UIManager(new MenuConfiguration());
          }

          // init mac os listeners
          if (getPlatform() == Platform.MACOS) {
            try {
              // The handlers are looked up by name and signature. Renaming or changing the
              // parameters of these public methods only prints a NoSuchMethodException, and the
              // handler is not registered.
              MacOSAdapter.setAppReOpenedHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppReOpen"));
              MacOSAdapter.setAppMovedToBackgroundHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppMovedToBackground"));
              MacOSAdapter.setAppRaisedToForegroundHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppRaisedToForeground"));
              MacOSAdapter.setFileHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleOpenFile", String.class));
            } catch (SecurityException e) {
              e.printStackTrace();
            } catch (NoSuchMethodException e) {
              e.printStackTrace();
            }
          }
        }
      });
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    run(new String[] {});
  }

  /**
   * Runs the application and passes the args.
   * 
   * @param args
   *          program arguments
   */
  public abstract void run(String[] args);

  /**
   * Displays the about dialog.
   */
  public abstract void handleAbout();

  /**
   * Handles the quit event.
   * 
   * @return the handler's decision on quitting
   */
  public abstract boolean handleQuit();

  /**
   * Handles application reopen.<br>
   * This method is used with Mac OS X standalone applications.
   */
  public void handleAppReOpen() {
  }

  /**
   * Handles application opening a file.<br>
   * This method is used with Mac OS X standalone applications.
   * 
   * @param fileName
   *          file to open
   */
  public void handleOpenFile(String fileName) {
  }

  /**
   * Handles application raised to foreground.<br>
   * This method is used with Mac OS X standalone applications.
   */
  public void handleAppRaisedToForeground() {
    // The flag is set before the refresh is posted, so only the first raise to the foreground
    // refreshes the default menu bar.
    if (!defaultMenuBarVisible) {
      defaultMenuBarVisible = true;
      // update the default menu bar once, in the event dispatch thread
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          getUIManager().refreshDefaultMenuBar();
        }
      });
    }
  }

  /**
   * Handles application being moved to background.<br>
   * This method is used with Mac OS X standalone applications.
   */
  public void handleAppMovedToBackground() {
  }

  /**
   * Handle update check.
   */
  public void handleUpdateCheck() {
    ApplicationUtilities.checkForUpdates(true);
  }

  /**
   * Handle cutting.
   */
  public void handleCut() {
    // use default cut action
    new DefaultEditorKit.CutAction().actionPerformed(null);
  }

  /**
   * Handle coping.
   */
  public void handleCopy() {
    // use default copy action
    new DefaultEditorKit.CopyAction().actionPerformed(null);
  }

  /**
   * Handle pasting.
   */
  public void handlePaste() {
    // use default paste action
    new DefaultEditorKit.PasteAction().actionPerformed(null);
  }

  /**
   * Handle select all.
   */
  public void handleSelectAll() {
    // DefaultEditorKit exposes select-all only through its action list, so the action is found by
    // its "select-all" name. Nothing happens if no action matches.
    for (Action actionEntry : new DefaultEditorKit().getActions()) {
      if ("select-all".equals(actionEntry.getValue("Name"))) {
        actionEntry.actionPerformed(null);
        break;
      }
    }
  }

  /**
   * Closes the current window/dialog.
   */
  public void handleWindowClose() {
    // uiManager is null until init has run, so this handler and the following window handlers
    // require init first.
    uiManager.closeCurrentWindow();
  }

  /**
   * Closes all open windows/dialogs.
   */
  public void handleCloseAllWindows() {
    uiManager.closeWindows();
  }

  /**
   * Minimizes the current window.
   */
  public void handleMinimizeWindow() {
    uiManager.minimizeCurrentWindow();
  }

  /**
   * Un-/maximizes the current window.
   */
  public void handleZoomWindow() {
    uiManager.zoomCurrentWindow();
  }

  /**
   * Shows/selects the next window in the list of windows.
   */
  public void handleShowNextWindow() {
    uiManager.showNextWindow();
  }

  /**
   * Flushes the application's preferences.
   */
  public void flushPreferences() {
    try {
      // If flushing the application node fails, the global node is not flushed either.
      getPreferences().flush();
      getGlobalPreferences().flush();
    } catch (BackingStoreException e) {
      logger.log(Level.WARNING, "Could not save preferences!", e);
    }
  }
}
