package de.welribex.base.application;

import de.welribex.base.configuration.menuConfig.MenuConfiguration;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.listener.MacOSAdapter;
import de.welribex.base.util.ApplicationUtilities;
import de.welribex.system.Platform;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

/**
 * Abstract class, all implemented applications should extend.<br>
 * <br>
 * This class contains useful methods and functions for frontend/backend applications.
 *
 */
public abstract class AbstractApplication<T extends ApplicationContext<?>>
        implements
        Runnable,
        LocalizationProvider {
    // Logger of this class
    private final Logger logger = Logger.getLogger(AbstractApplication.class.getName());

    /*
     * Fields
     */

    // Resources
    private ResourceBundle baseLabelResources = null;
    private ResourceBundle labelResources = null;
    private ResourceBundle idResources = null;

    // Platform of the JVM
    private Platform platform = Platform.UNDEFINED;

    // User interface manager.
    private UIManager uiManager = null;

    // Page setup data.
    private PageFormat pageFormat = null;

    // Support logic
    private boolean defaultMenuBarVisible = false;

    /**
     * Abstract class, all implemented applications should extend.
     */
    public AbstractApplication() {
    }

    /*
     * Getter and Setter
     */

    /**
     * Returns the UI manager for this application.
     *
     * @return The {@code UIManager} of this application.
     */
    public UIManager getUIManager() {
        return uiManager;
    }

    /**
     * Returns the determined platform.
     *
     * @return The {@link Platform} enum element.
     */
    public Platform getPlatform() {
        return this.platform;
    }

    /**
     * Sets the determined platform.
     *
     * @param platform The platform.
     */
    public void setPlatform(final Platform platform) {
        this.platform = platform;
    }

    /**
     * Should return true if this application is an agent application and thus does not
     * have a user interface.
     *
     * @return <code>true</code> if this application is an agent.
     */
    public abstract boolean isAgent();

    /**
     * Returns whether the specified string is available under the name as a key.
     *
     * @param key The name of the localized String.
     * @return <code>true</code> if the string is available in the resources.
     */
    @Override
    public boolean existsLocalizedString(final String key) {
        // Only the application bundle is checked, so a key that exists only in the base bundle
        // reports false.
        return this.labelResources.containsKey(key);
    }

    /**
     * Returns the string from the Labels-Resources under the specified name as a key.
     *
     * @param key The name of the localized String.
     * @return The localized String or:<br>
     *         {@code #}STRING_KEY{@code #}
     */
    @Override
    public String getLocalizedString(final String key) {
        // The cast passes a null array rather than an array holding one null, so the null-args
        // branch is taken.
        return this.getLocalizedString(key, (Object[]) null);
    }

    /**
     * Returns the string from the Labels-Resources under the specified name as a key.
     *
     * @param key The name of the localized String.
     * @param args The arguments for MessageFormat.format.
     * @return The localized String or:<br>
     *         {@code #}STRING_KEY{@code #}
     */
    @Override
    public String getLocalizedString(final String key, final Object... args) {
        // A key in the base bundle wins over the same key in the application bundle.
        if (this.baseLabelResources.containsKey(key)) {
            return this.getLocalizedString(this.baseLabelResources, key, args);
        } else {
            return this.getLocalizedString(this.labelResources, key, args);
        }
    }

    /**
     * Returns the string from the specified labels file under the specified name as a key.
     *
     * @param bundle File with labels.
     * @param key The name of the localized String.
     * @param args The arguments for MessageFormat.format.
     * @return The localized String or:<br>
     *         {@code #}STRING_KEY{@code #}
     */
    public String getLocalizedString(final ResourceBundle bundle, final String key, final Object... args) {
        try {
            // Platform specific variants of a key take precedence
            String suffix = "_win";
            if (this.platform == Platform.MACOS) {
                suffix = "_mac";
            }
            final String result;
            if (bundle.containsKey(key + suffix)) {
                result = bundle.getString(key + suffix);
            } else {
                result = bundle.getString(key);
            }
            if (args != null) {
                return MessageFormat.format(result, args);
            } else {
                // Text always goes through MessageFormat. Single quotes in bundles must therefore
                // be doubled, and a {0} with no arguments becomes an empty string.
                return MessageFormat.format(result, "");
            }
        } catch (final Exception e) {
            // A missing key or a malformed pattern yields the key between hash signs, e.g.
            // "#quit#".
            e.printStackTrace();
            return "#" + key + "#";
        }
    }

    /**
     * Returns the identifier from the IDs-Resources under the specified name as a key.
     *
     * @param key The name of the localized identifier.
     * @return The localized identifier.
     */
    public String getID(final String key) {
        return this.idResources.getString(key);
    }

    /**
     * Returns a preference node from which implementers can read and write their preferences.
     *
     * @return {@literal Preferences} object for applications root node.
     */
    public Preferences getPreferences() {
        // Whitespace is removed from the name, e.g. "My App" gives the node de/welribex/MyApp.
        return Preferences.userRoot().node("de/welribex/" + this.getApplicationName().replaceAll("\\s", ""));
    }

    /**
     * Returns the preference node shared by all applications.
     *
     * @return {@literal Preferences} object for the global application node.
     */
    public Preferences getGlobalPreferences() {
        return Preferences.userRoot().node("de/welribex/application");
    }

    /**
     * Opens the specified URL in the standard web browser.
     *
     * @param url The absolute URL, e.g. http://en.wikipedia.org or mailto:user@mail.example
     * @return <code>true</code> if the operation was successful.
     * @throws IOException when the operation failed.
     */
    public boolean openURL(final String url) throws IOException {
        if (Desktop.isDesktopSupported()) {
            try {
                // mailto: URLs go to the mail client and everything else to the browser. A URL
                // with an unknown scheme makes new URL throw MalformedURLException, which
                // propagates as IOException. Only URI syntax errors return false.
                if (url.startsWith("mailto:")) {
                    Desktop.getDesktop().mail(new URL(url).toURI());
                } else {
                    Desktop.getDesktop().browse(new URL(url).toURI());
                }
                return true;
            } catch (final URISyntaxException e) {
                this.logger.log(Level.INFO, "Could not open url \"" + url + "\"!", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * Abstract Getter and Methods
     */

    /**
     * Returns the application name. This one can be used to store preferences.
     *
     * @return The application name.
     */
    public abstract String getApplicationName();

    /**
     * Returns the application version.
     *
     * @return The shown version number.
     */
    public abstract double getApplicationVersion();

    /**
     * Returns the application version type.
     *
     * @see VersionType
     *
     * @return The version type.
     */
    public abstract VersionType getApplicationVersionType();

    /**
     * Returns the specific application context.
     *
     * @return The application context.
     */
    public abstract T getApplicationContext();

    /**
     * Returns how often the application was started already.
     *
     * @return The startup count.
     */
    public int getApplicationStartupCount() {
        // This reads the counter that Starter increments on every start.
        return this.getPreferences().getInt("applicationStartupCount", 0);
    }

    /**
     * Returns true if the application runs in debug mode.
     *
     * @return <code>true</code> if the application runs in debug mode.
     */
    public static boolean isDebug() {
        return System.getProperty("de.welribex.base.application.Application.isDebug", "false").equalsIgnoreCase("true");
    }

    /*
     * Business Logic
     */

    /**
     * Initializes all necessary things.
     */
    public void init() {
        // Load application main resources
        try {
            this.baseLabelResources = ResourceBundle.getBundle("resources.localized.BaseLocalizedStrings");
            this.labelResources = ResourceBundle.getBundle("resources.localized.LocalizedStrings");
            this.idResources = ResourceBundle.getBundle("resources.localized.IDs");

            // Load UI objects in invoked and waiting EDT thread
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // Create the UI manager.
                    if (AbstractApplication.this.uiManager == null) {
                        AbstractApplication.this.uiManager = new UIManager(new MenuConfiguration());
                    }

                    // Register this class as event handler
                    if (AbstractApplication.this.getPlatform() == Platform.MACOS) {
                        try {
                            // Handlers are bound to these public methods by name through
                            // reflection. Renaming one or changing its parameters only prints a
                            // NoSuchMethodException, and that handler is then not registered.
                            MacOSAdapter.setAppReOpenedHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppReOpen", new Class[] {}));
                            MacOSAdapter.setAppMovedToBackgroundHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppMovedToBackground", new Class[] {}));
                            MacOSAdapter.setAppRaisedToForegroundHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppRaisedToForeground", new Class[] {}));
                            MacOSAdapter.setFileHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleOpenFile", new Class[] { String.class }));
                        } catch (final SecurityException e) {
                            e.printStackTrace();
                        } catch (final NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (final InterruptedException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        }

        // Hook ShutdownThread
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Logger.getLogger(AbstractApplication.class.getName()).fine("Shutdown process initiated by shutdown hook.");
            processShutdown();
        }));
    }

    /**
     * The entry point.
     */
    @Override
    public void run() {
        this.run(new String[0]);
    }

    /**
     * Runs the application.
     *
     * @param args Command line arguments.
     */
    public abstract void run(String[] args);

    /**
     * Shows the About message dialog.
     */
    public abstract void handleAbout();

    /**
     * Exit logic for subclasses.
     */
    protected abstract void processShutdown();

    protected void manageExtensions(final Path applicationsDirectory, final String extension) {
        // Check if application root directory exists
        if (applicationsDirectory.toFile().exists() && applicationsDirectory.toFile().isDirectory()) {
            // Check for extension installation directory
            final Path extensionDirectory = applicationsDirectory.resolve("install");
            // Removal and temp cleanup run only when an install directory exists, even an empty
            // one.
            if (extensionDirectory.toFile().exists() && extensionDirectory.toFile().isDirectory()) {
                // Install Extensions
                boolean restartNecessary = false;
                // Installs run before removals, so an extension that is installed and also
                // scheduled for removal under the same file name is deleted again.
                restartNecessary |= this.installNewExtensions(applicationsDirectory, extension, extensionDirectory);

                // Remove Extensions
                restartNecessary |= this.removeObsoleteExtensions(applicationsDirectory, extension);

                if (restartNecessary) {
                    // Remove temporary files
                    final Path tempExtensionDirectory = applicationsDirectory.resolve("temp");
                    if (tempExtensionDirectory.toFile().exists() && tempExtensionDirectory.toFile().isDirectory()) {
                        this.removeTemporaryExtensionFiles(tempExtensionDirectory);
                    }
                }
            }
        }
    }

    private boolean installNewExtensions(final Path applicationsDirectory, final String extension, final Path extensionDirectory) {
        // Install new extensions
        boolean restartNecessary = false;
        // Try-with-resources block
        try (Stream<Path> extensions = Files.list(extensionDirectory)) {
            // Only regular files whose name ends with the given suffix, e.g. ".jar", are taken.
            // Subdirectories stay where they are.
            final List<Path> files2Install = extensions
                    .filter(p -> p.toFile().isFile() && p.getFileName().toString().endsWith(extension))
                    .collect(Collectors.toList());
            for (final Path path : files2Install) {
                this.moveExtension(path, applicationsDirectory);
            }
            // A restart is flagged whenever matching files were found, even if moving some of them
            // failed.
            if (!files2Install.isEmpty()) {
                restartNecessary = true;
            }
        } catch (final IOException e) {
            this.logger.log(Level.WARNING, "Failed to read uninstalled extensions.", e);
        }
        return restartNecessary;
    }

    private boolean removeObsoleteExtensions(final Path applicationsDirectory, final String extension) {
        // Remove obsolete extensions
        final int extensionCount = this.getPreferences().getInt("removeExtensionCount" + extension, 0);
        for (int i = 0; i < extensionCount; i++) {
            final Path path = applicationsDirectory.resolve(
                    this.getPreferences().get("removeExtension" + extension + "." + i, null)
            );
            if (path.toFile().exists() && path.toFile().isFile()) {
                try {
                    Files.delete(path);
                } catch (final IOException e) {
                    this.logger.log(Level.WARNING, MessageFormat.format("Failed to remove extension \"{0}\".", path.getFileName()), e);
                }
            }
        }
        // The count is reset even when deletions failed, so failed entries are not retried. The
        // indexed entries stay stored but are no longer read.
        this.getPreferences().putInt("removeExtensionCount" + extension, 0);
        return extensionCount > 0;
    }

    private void removeTemporaryExtensionFiles(final Path tempExtensionDirectory) {
        // Try-with-resources block
        try (Stream<Path> remainingTemporaryFiles = Files.list(tempExtensionDirectory)) {
            // Only .jar files are deleted, whatever suffix was passed to manageExtensions. The
            // result of delete is ignored.
            final List<Path> filesForDeletion = remainingTemporaryFiles
                    .filter(p -> p.toFile().isFile() && p.getFileName().toString().endsWith(".jar"))
                    .collect(Collectors.toList());
            for (final Path path : filesForDeletion) {
                path.toFile().delete();
            }
        } catch (final IOException e) {
            this.logger.log(Level.WARNING, "Failed to delete temporary files.", e);
        }
    }

    private void moveExtension(final Path path2Move, final Path targetDirectory) {
        try {
            // An existing extension with the same file name is overwritten.
            Files.move(path2Move, targetDirectory.resolve(path2Move.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            this.logger.log(Level.WARNING, MessageFormat.format("Failed to move extension \"{0}\".", path2Move.getFileName()), e);
        }
    }

    /**
     * Performs the necessary logic to possibly ask the user to quit.
     *
     * @return <code>true</code> if quitting is ok.
     */
    public abstract boolean handleQuit();

    /**
     * Should open a new window.
     */
    public void handleAppReOpen() {
    }

    /**
     * Should open the passed in file.
     *
     * @param absolutePath
     *            The absolute path including the file name.
     */
    public void handleOpenFile(final String absolutePath) {
    }

    /**
     * Used to show the menu bar on MacOS upon program start.
     */
    public void handleAppRaisedToForeground() {
        // The refresh runs only on the first foreground event, because the flag is never reset. It
        // is queued onto the EDT.
        if (!this.defaultMenuBarVisible) {
            this.defaultMenuBarVisible = true;
            EventQueue.invokeLater(() -> {
                this.getUIManager().refreshDefaultMenuBar();
            });
        }
    }

    public void handleAppMovedToBackground() {
    }

    /**
     * Called to handle the actions of menu items that have an unimplemented action.
     *
     * @param key The key of the menu item.
     * @param method The method called by the ActionEvent.
     */
    public void handleFallbackMenuAction(final String key, final String method) {
        // The key fills {0}; the method name is not logged.
        this.logger.log(Level.WARNING, "No available methods found to handle action of the menu item with id \"{0}\" and fallback handling has not been implemented.", key);
    }

    /**
     * Called to check for updates.
     */
    public void handleUpdateCheck() {
        ApplicationUtilities.checkForUpdates(this.getApplicationContext(), true);
    }

    /**
     * Called when the users wants to cut something in the application.
     */
    public void handleCut() {
        // With a null event, the text action works on the text component that currently has focus.
        new DefaultEditorKit.CutAction().actionPerformed(null);
    }

    /**
     * Called when the users wants to copy something in the application.
     */
    public void handleCopy() {
        new DefaultEditorKit.CopyAction().actionPerformed(null);
    }

    /**
     * Called when the users wants to paste something in the application.
     */
    public void handlePaste() {
        new DefaultEditorKit.PasteAction().actionPerformed(null);
    }

    /**
     * Called when the users wants to select all in the application.
     */
    public void handleSelectAll() {
        // DefaultEditorKit offers no public select-all action class, so the action is looked up by
        // name among the kit's actions. If none matches, nothing happens.
        final Action[] theActionArray = new DefaultEditorKit().getActions();
        for (int i = 0; i < theActionArray.length; i++) {
            final Action action = theActionArray[i];
            if (DefaultEditorKit.selectAllAction.equals(action.getValue(Action.NAME))) {
                action.actionPerformed(null);
                return;
            }
        }
    }

    /**
     * Closes the current window.
     */
    public void handleWindowClose() {
        this.uiManager.closeCurrentWindow();
    }

    /**
     * Closes all open windows.
     */
    public void handleCloseAllWindows() {
        this.uiManager.closeWindows();
    }

    /**
     * Minimizes the current frame.
     */
    public void handleMinimizeWindow() {
        this.uiManager.minimizeCurrentWindow();
    }

    /**
     * Zooms the current frame.
     */
    public void handleZoomWindow() {
        this.uiManager.zoomCurrentWindow();
    }

    /**
     * Show the next window.
     */
    public void handleShowNextWindow() {
        this.uiManager.showNextWindow();
    }

    /**
     * Called to open the print configuration window.
     */
    public void handlePageSetup() {
        // Only a visible, active and focused window is shown again after the dialog
        AbstractApplicationWindow dialog2beActivated = this.uiManager.getFrontmostWindow();
        // The frontmost window is remembered only if it is visible, active and focused. It is
        // shown again after the modal dialog closes.
        if (dialog2beActivated == null || !dialog2beActivated.isVisible() || !dialog2beActivated.isActive() || !dialog2beActivated.isFocused()) {
            dialog2beActivated = null;
        }
        // pageDialog returns the passed format unchanged on cancel, so cancelling keeps the
        // current setup.
        this.setPageFormat(PrinterJob.getPrinterJob().pageDialog(this.getPageFormat()));
        if (dialog2beActivated != null) {
            this.uiManager.showWindow(dialog2beActivated);
        }
    }

    /**
     * Returns the pageFormat.
     *
     * @return The page format.
     */
    public PageFormat getPageFormat() {
        if (this.pageFormat == null) {
            // The format is created lazily from the default printer job on first use.
            this.pageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
        return this.pageFormat;
    }

    /**
     * Sets the pageFormat.
     *
     * @param pageFormat The page format.
     */
    public void setPageFormat(final PageFormat pageFormat) {
        this.pageFormat = pageFormat;
    }

    /**
     * Flushes the application and global preferences.
     */
    public void flushPreferences() {
        try {
            // Application preferences are flushed first. If that fails, the global node is not
            // flushed.
            this.getPreferences().flush();
            this.getGlobalPreferences().flush();
        } catch (final BackingStoreException e) {
            this.logger.log(Level.WARNING, "Could not save preferences!", e);
        }
    }

    /**
     * Type of application versions.
     */
    public enum VersionType {
        FINAL, BETA, ALPHA;
    }
}
