/*
 * Sets up the Swing look and feel for the current platform and builds, keeps and updates the
 * application's menu bars from a MenuConfiguration. Each registered window is a MenuContainer
 * mapped to its own JMenuBar, and so is this object for the application-wide bar on macOS. Enable
 * and check states set through the public setters are recorded per container, so refreshes after
 * blocking and unblocking the UI can put them back. A block counter, a cached DPI multiplier that
 * scales design pixels, and the application's preferences are shared by the menu, window-state and
 * font helpers. The constructor must run before getFont, because it creates the label whose font
 * is the base size.
 */
package de.welribex.base.ui;

import de.welribex.base.Starter;
import de.welribex.base.configuration.menuConfig.MenuConfiguration;
import de.welribex.base.configuration.menuConfig.jaxb.model.Entry;
import de.welribex.base.configuration.menuConfig.jaxb.model.EntryType;
import de.welribex.base.configuration.menuConfig.jaxb.model.Menu;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuType;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.frame.MenuContainer;
import de.welribex.base.ui.frame.NamedApplicationWindow;
import de.welribex.base.ui.listener.DefaultMenuItemActionListener;
import de.welribex.base.ui.listener.DefaultWindowListener;
import de.welribex.base.ui.listener.DefaultWindowStateListener;
import de.welribex.base.ui.listener.MacOSAdapter;
import de.welribex.base.ui.menu.JExtendedMenu;
import de.welribex.base.ui.menu.JWindowMenuCheckBoxMenuItem;
import de.welribex.system.Platform;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;

/**
 * Implements MenuContainer so that it can be its own key in applicationMenus and in both state
 * maps; states stored under this key apply to every container, because the lookups check it before
 * the given container.
 */
public class UIManager implements MenuContainer {

	private final Logger logger = Logger.getLogger(UIManager.class.getName());

	/**
	 * Set by the first registerSpecialMenuHandlers call, so the macOS about, preferences and quit
	 * handlers are installed only once, even though every created menu bar reaches that call.
	 */
	@SuppressWarnings("ConstantConditions")
	private boolean specialMenuBarHandlersRegistered = false;

	/**
	 * Kept in registration order; getFrontmostWindow, showNextWindow and the appended window menu
	 * entries all depend on this order.
	 */
	private List<AbstractApplicationWindow<?>> applicationWindows = new ArrayList<>();

	/**
	 * Maps each container that owns a menu bar to that bar: registered windows, plus this object
	 * for the macOS default bar; a window without a bar has no entry here.
	 */
	private Map<MenuContainer, JMenuBar> applicationMenus = new HashMap<>();

	/**
	 * Enable states recorded by the public setters, keyed by container and then by menu item id;
	 * the refresh code reads them back instead of the configured defaults.
	 */
	@SuppressWarnings("ConstantConditions")
	private Map<MenuContainer, Map<String, Boolean>> menuItemStates = new HashMap<>();

	/**
	 * Check states recorded by the public setters, in the same layout as menuItemStates; items
	 * with no recorded state are shown unchecked.
	 */
	@SuppressWarnings("ConstantConditions")
	private Map<MenuContainer, Map<String, Boolean>> checkBoxMenuItemStates = new HashMap<>();

	/**
	 * Counter rather than flag: each setUiBlocked(true) adds one and each setUiBlocked(false)
	 * subtracts one, and the UI counts as blocked while it is above zero, so it starts blocked
	 * until the first unblock.
	 */
	private int uiBlocked = 1;

	public static final String ABOUT_MENUITEM_ID = "menu.application.about";
	public static final String PREFERENCES_MENUITEM_ID = "menu.application.preferences";
	public static final String QUIT_MENUITEM_ID = "menu.application.quit";

	/**
	 * A measured scale above this value counts as high DPI and becomes a multiplier of 2; anything
	 * at or below it becomes 1.
	 */
	public static final float HIDPI_THRESHOLD = 1.5F;

	/**
	 * Null until getDPIMultiplier first runs; after that it only ever holds 1 or 2.
	 */
	private Float dpiMultiplier;

	private ActionListener menuItemActionListener = new DefaultMenuItemActionListener();

	private WindowListener defaultWindowListener = new DefaultWindowListener();
	private WindowStateListener defaultWindowStateListener = new DefaultWindowStateListener();

	private MenuConfiguration menuConfiguration = null;

	/**
	 * Static label whose look-and-feel font is the base for getFont; it is created after the look
	 * and feel is set, so it picks up the overridden defaults.
	 */
	private static JLabel fontLabel;

	/**
	 * The look and feel must be set in this constructor before any Swing component is built, and
	 * on macOS the default menu bar is built here, so the menu configuration has to be complete
	 * when it is passed in.
	 */
	public UIManager(MenuConfiguration menuConfiguration) {
		this.menuConfiguration = menuConfiguration;

		switch (Starter.getApplication().getPlatform()) {
			case MACOS:
				if (!Starter.getApplication().isAgent()) {
					// These system properties are set before the look and feel is chosen, so the
					// menu bar appears in the screen menu bar; agent applications skip them and
					// also get no default menu bar.
					System.setProperty("apple.laf.useScreenMenuBar", "true");
					System.setProperty("com.apple.mrj.application.apple.menu.about.name", Starter.getApplication().getApplicationName());
				}

				try {
					javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					logger.log(Level.WARNING, "Unable to set look and feel!", e);
				}

				// Only non-agent macOS applications get the application-wide bar stored under this
				// object, which is what later enables refreshDefaultMenuBar.
				if (!Starter.getApplication().isAgent()) {
					initDefaultMenuBar();
				}
				break;
			case WINDOWS:
				try {
					javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());

					// font and inset overrides are loaded from resource files, with separate files for 2x scaling
					String fontDefaultsFN = "fontDefaults" + (getDPIMultiplier() == 2 ? "@2x" : "");
					String insetDefaultsFN = "insetDefaults" + (getDPIMultiplier() == 2 ? "@2x" : "");

					Properties fontDefaults = new Properties();

					try (InputStream in = getClass().getResourceAsStream("/resources/ui/" + fontDefaultsFN)) {
						fontDefaults.load(in);
					}

					Properties insetDefaults = new Properties();

					try (InputStream in = getClass().getResourceAsStream("/resources/ui/" + insetDefaultsFN)) {
						insetDefaults.load(in);
					}

					// Only keys already present in the look-and-feel defaults are overridden;
					// entries in the property files that match no existing key are ignored.
					Enumeration<Object> uiKeys = javax.swing.UIManager.getDefaults().keys();
					Object key;
					while (uiKeys.hasMoreElements()) {
						key = uiKeys.nextElement();
						if ((key != null) && (key instanceof String)) {
							String keyString = (String) key;
							if (fontDefaults.containsKey(keyString)) {
								// format: name,size,style
								String[] fontDef = fontDefaults.getProperty(keyString).split(",");
								// The Font constructor takes style before size, so with a line
								// such as Dialog,12,1 the third field gives style 1 (bold) and the
								// second gives size 12.
								javax.swing.UIManager.put(keyString, new FontUIResource(new Font(fontDef[0], Integer.parseInt(fontDef[2]), Integer.parseInt(fontDef[1]))));
							} else if (insetDefaults.containsKey(keyString)) {
								String insets[] = insetDefaults.getProperty(keyString).split(",");
								// The four comma-separated values are passed in top, left, bottom,
								// right order to InsetsUIResource.
								javax.swing.UIManager.put(keyString, new InsetsUIResource(Integer.parseInt(insets[0]), Integer.parseInt(insets[1]), Integer.parseInt(insets[2]), Integer.parseInt(insets[3])));
							}
						}
					}
				} catch (Exception e) {
					// A missing resource (load receives null) or a malformed line ends the
					// override loop here; overrides already put into the defaults stay in place.
					logger.log(Level.SEVERE, "Unable to set native look and feel!", e);
				}
				break;
			default:
				try {
					javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to set native look and feel!", e);
				}
				break;
		}

		// Applied on every platform after the look and feel is installed: tables lose the scroll
		// pane border default, and the slider focus colour is made the same as the slider
		// background.
		javax.swing.UIManager.getDefaults().remove("Table.scrollPaneBorder");
		javax.swing.UIManager.getDefaults().put("Slider.focus", javax.swing.UIManager.getDefaults().get("Slider.background"));

		// Created after the look and feel so its font reflects the final defaults; getFont fails
		// until this line has run.
		fontLabel = new JLabel();
	}

	/**
	 * Computed once and cached. The dpiScalingSimulation system property wins over measurement; on
	 * Windows the screen resolution is divided by 96; other platforms start at 1. The result is
	 * then snapped to 1 or 2 by the threshold.
	 */
	public float getDPIMultiplier() {
		if (dpiMultiplier == null) {
			dpiMultiplier = 1F;

			if (System.getProperty("dpiScalingSimulation") != null) {
				// If the property does not parse, the exception leaves the cached value at the 1
				// set just above, so later calls return 1 without running the threshold step.
				dpiMultiplier = Float.valueOf(System.getProperty("dpiScalingSimulation"));
			} else if (Starter.getApplication().getPlatform() == Platform.WINDOWS) {
				dpiMultiplier = Toolkit.getDefaultToolkit().getScreenResolution() / 96F;
			}

			// Example: 144 dpi gives 1.5, which is not above the threshold, so the multiplier is
			// 1; 192 dpi gives 2.0, so it is 2.
			if (dpiMultiplier > HIDPI_THRESHOLD) {
				dpiMultiplier = 2F;
			} else {
				dpiMultiplier = 1F;
			}
		}

		return dpiMultiplier;
	}

	/**
	 * Every call rebuilds the contents of all menu bars and recomputes their item states from the
	 * new counter; only when the counter reaches exactly zero is the macOS default bar rebuilt as
	 * well.
	 */
	public void setUiBlocked(boolean uiBlocked) {
		this.uiBlocked += ((uiBlocked) ? 1 : -1);

		updateAllMenus();

		if (this.uiBlocked == 0) {
			refreshDefaultMenuBar();
		}
	}

	/**
	 * Example: the counter starts at 1, so after one setUiBlocked(false) it is 0 and this returns
	 * false; a later setUiBlocked(true) brings it back to 1.
	 */
	public boolean isUiBlocked() {
		return (uiBlocked > 0);
	}

	/**
	 * Transforms the specified dimensions from DESIGN_PIXELS to REAL PHYSICAL PIXELS, based on the current dpiMultiplier.
	 * @param original in DESIGN_PIXELS
	 * @return the real physical dimensions
	 */
	public Dimension getPixelsForDots(Dimension original) {
		Dimension dim = new Dimension();
		dim.setSize(getPixelsForDots(original.getWidth()), getPixelsForDots(original.getHeight()));
		return dim;
	}

	/**
	 * Transforms the specified float from DESIGN_PIXELS to REAL PHYSICAL PIXELS, based on the current dpiMultiplier.
	 * @param number The number to transform
	 * @return The number in real physical pixels
	 */
	public float getPixelsForDots(float number) {
		return number * getDPIMultiplier();
	}

	/**
	 * Transforms the specified double from DESIGN_PIXELS to REAL PHYSICAL PIXELS, based on the current dpiMultiplier.
	 * @param number The number to transform
	 * @return The number in real physical pixels
	 */
	public double getPixelsForDots(double number) {
		return number * getDPIMultiplier();
	}

	/**
	 * Transforms the specified int from DESIGN_PIXELS to REAL PHYSICAL PIXELS, based on the current dpiMultiplier.
	 * @param number The number to transform
	 * @return The number in real physical pixels
	 */
	public int getPixelsForDots(int number) {
		// Because the multiplier is only ever 1 or 2, the product of an int is whole and the cast
		// loses nothing.
		return (int) (number * getDPIMultiplier());
	}

	/**
	 * The bar is stored under this object before states are updated, because
	 * updateMenuItemStates(this) finds its items through applicationMenus.
	 */
	private void initDefaultMenuBar() {
		JMenuBar theMenuBar = createJMenuBar();

		MacOSAdapter.setDefaultMenuBar(theMenuBar);

		applicationMenus.put(this, theMenuBar);

		updateWindowMenus();
		updateMenuItemStates(this);
	}

	/**
	 * Does nothing unless a default bar exists, which only happens for non-agent macOS
	 * applications; the old bar is replaced with one built from the current configuration.
	 */
	public void refreshDefaultMenuBar() {
		if (applicationMenus.get(this) != null) {
			applicationMenus.remove(this);

			JMenuBar theMenuBar = createJMenuBar();

			MacOSAdapter.setDefaultMenuBar(theMenuBar);

			applicationMenus.put(this, theMenuBar);

			updateWindowMenus();
			updateMenuItemStates(this);
		}
	}

	/**
	 * Registering the same window twice has no effect. A new window is appended, gets its own menu
	 * bar where the platform rules allow one, receives the shared window listeners, and then gets
	 * its item states applied.
	 */
	public void registerApplicationWindow(AbstractApplicationWindow<?> applicationWindow) {
		if (!applicationWindows.contains(applicationWindow)) {
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "Registered application window: " + applicationWindow.getTitle());
			}

			applicationWindows.add(applicationWindow);

			switch (Starter.getApplication().getPlatform()) {
				case MACOS:
					if (!Starter.getApplication().isAgent()) {
						JMenuBar theMenuBar = createJMenuBar();

						applicationWindow.setJMenuBar(theMenuBar);
						applicationMenus.put(applicationWindow, theMenuBar);
					}
					break;
				default:
					// only windows of the configured main class get a menu bar
					if (getMenuConfiguration().getMenuBarConfiguration().getMainClass() != null) {
						try {
							// isAssignableFrom matches the configured class itself and its
							// subclasses; if that class cannot be loaded, the trace is printed and
							// the window gets no bar, but it is still registered.
							if (Class.forName(getMenuConfiguration().getMenuBarConfiguration().getMainClass()).isAssignableFrom(applicationWindow.getClass())) {
								JMenuBar theMenuBar = createJMenuBar();

								applicationWindow.setJMenuBar(theMenuBar);
								applicationMenus.put(applicationWindow, theMenuBar);
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
					break;
			}

			addDefaultWindowListener(applicationWindow);

			// Called after the bar is stored, so the new bar's items receive the recorded and
			// configured states.
			updateMenuItemStates(applicationWindow);
		}
	}

	public boolean isRegisteredApplicationWindow(AbstractApplicationWindow<?> wnd) {
		return applicationWindows.contains(wnd);
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractApplicationWindow<?>> T getLastRegisteredApplicationWindow(Class<T> clazz) {
		List<T> wnds = getRegisteredApplicationWindows(clazz);

		int cnt = wnds.size();

		if (cnt > 0) {
			return wnds.get(cnt - 1);
		} else {
			return null;
		}
	}

	/**
	 * Compares classes with ==, so subclasses of clazz are not included.
	 */
	public <T extends AbstractApplicationWindow<?>> List<T> getRegisteredApplicationWindows(Class<T> clazz) {
		List<T> classWindows = new ArrayList<>();

		for (AbstractApplicationWindow<?> win : applicationWindows) {
			if (win.getClass() == clazz) {
				classWindows.add(clazz.cast(win));
			}
		}

		return classWindows;
	}

	/**
	 * Returns a copy, so callers can change the list without touching the registration list.
	 */
	public List<AbstractApplicationWindow<?>> getRegisteredApplicationWindows() {
		return new ArrayList<>(applicationWindows);
	}

	public boolean hasRegisteredApplicationWindow(Class<? extends AbstractApplicationWindow<?>> clazz) {
		return (getLastRegisteredApplicationWindow(clazz) != null);
	}

	/**
	 * Rebuilds every window-type menu from the WINDOW entries of the configuration and the current
	 * window list, then reapplies states, because rebuilt items start out enabled and unchecked.
	 */
	public void updateWindowMenus() {
		logger.log(Level.FINEST, "Updating window menus...");

		List<JExtendedMenu> windowMenus = getWindowMenus();

		List<Entry> entries = getMenuConfiguration().getEntriesForMenuType(MenuType.WINDOW);

		for (JExtendedMenu menu : windowMenus) {
			menu.removeAll();
			populateMenu(menu, entries);
		}

		for (MenuContainer menuContainer : applicationMenus.keySet()) {
			updateMenuItemStates(menuContainer);
		}
	}

	/**
	 * Refreshes the contents of every menu bar first and only then applies states, because
	 * updateJMenuBar may replace items and would otherwise drop the states.
	 */
	public void updateAllMenus() {
		logger.log(Level.FINEST, "Updating all menus...");

		for (JMenuBar jMenuBar : applicationMenus.values()) {
			updateJMenuBar(jMenuBar);
		}

		for (MenuContainer menuContainer : applicationMenus.keySet()) {
			updateMenuItemStates(menuContainer);
		}

		logger.log(Level.FINEST, "Done updating all menus.");
	}

	/**
	 * Applies configured and recorded states to all items of the container's bar, then handles the
	 * window-specific items, which are enabled only for a window container while the UI is
	 * unblocked; none of these fixed-id calls record anything.
	 */
	public void updateMenuItemStates(MenuContainer container) {
		if (logger.isLoggable(Level.FINEST)) {
			if (container != null) {
				if (container instanceof AbstractApplicationWindow) {
					logger.log(Level.FINEST, "Updating menu item states for window: " + ((AbstractApplicationWindow<?>) container).getTitle());
				} else if (container == this) {
					logger.log(Level.FINEST, "Updating menu item states for application.");
				} else {
					logger.log(Level.WARNING, "Updating menu item states for undefined target type (" + container.getClass().getCanonicalName() + ")!");
				}
			} else {
				logger.log(Level.WARNING, "Updating menu item states for undefined target!");
			}
		}

		for (Menu menu : getMenuConfiguration().getMenuBarConfiguration().getMenu()) {
			// The application menu is skipped on macOS because its entries are not in any JMenuBar
			// there.
			if ((menu.getType() != MenuType.APPLICATION) || (Starter.getApplication().getPlatform() != Platform.MACOS)) {
				updateMenuItemStatesForEntries(container, menu.getEntry());
			}
		}

		boolean isAWindow = !isUiBlocked() && (container instanceof AbstractApplicationWindow);
		setMenuItemEnabled(container, "menu.file.closeWindow", isAWindow, false);
		setMenuItemEnabled(container, "menu.file.closeAllWindows", isAWindow, false);
		setMenuItemEnabled(container, "menu.window.minimizeWindow", isAWindow, false);
		// The && stops before the cast when container is not a window, so a non-window container
		// never reaches isResizable.
		setMenuItemEnabled(container, "menu.window.zoomWindow", isAWindow && ((AbstractApplicationWindow<?>) container).isResizable(), false);
		setMenuItemEnabled(container, "menu.window.nextWindow", isAWindow, false);
	}

	/**
	 * Blocked UI disables every non-window entry; otherwise a recorded state wins over the
	 * configured enabled flag, and a missing flag means disabled. Window entries follow only the
	 * block state. The states are applied with saving off, so refreshes never overwrite recorded
	 * states.
	 */
	private void updateMenuItemStatesForEntries(MenuContainer container, List<Entry> entries) {
		for (Entry entry : entries) {
			if (EntryType.SUBMENU.equals(entry.getType())) {
				// Children of a submenu are handled first; the submenu entry itself is then
				// handled like any other entry that has an id.
				updateMenuItemStatesForEntries(container, entry.getEntry());
			}
			if (entry.getId() != null) {
				if (!EntryType.WINDOW.equals(entry.getType())) {
					if (isUiBlocked()) {
						setMenuItemEnabled(container, entry.getId(), false, false);
					} else {
						if (hasCustomMenuItemState(container, entry.getId())) {
							setMenuItemEnabled(container, entry.getId(), getCustomMenuItemState(container, entry.getId(), false), false);
						} else {
							setMenuItemEnabled(container, entry.getId(), ((entry.isEnabled() != null) ? entry.isEnabled() : false), false);
						}
					}

					if (EntryType.CHECKBOX.equals(entry.getType())) {
						// Check states are applied even while blocked, so blocking disables items
						// but leaves their check marks as recorded.
						setMenuItemChecked(container, entry.getId(), getCustomCheckBoxMenuItemState(container, entry.getId(), false), false);
					}
				} else {
					setMenuItemEnabled(container, entry.getId(), !isUiBlocked(), false);
				}
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private boolean getCustomCheckBoxMenuItemState(Object container, String id, boolean defaultState) {
		if (checkBoxMenuItemStates.containsKey(this) && checkBoxMenuItemStates.get(this).containsKey(id)) {
			return checkBoxMenuItemStates.get(this).get(id);
		}

		if ((container != null) && checkBoxMenuItemStates.containsKey(container) && checkBoxMenuItemStates.get(container).containsKey(id)) {
			return checkBoxMenuItemStates.get(container).get(id);
		}

		return defaultState;
	}

	@SuppressWarnings("ConstantConditions")
	private boolean hasCustomMenuItemState(Object container, String id) {
		if (menuItemStates.containsKey(this) && menuItemStates.get(this).containsKey(id)) {
			return true;
		}

		if ((container != null) && menuItemStates.containsKey(container) && menuItemStates.get(container).containsKey(id)) {
			return true;
		}

		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private boolean getCustomMenuItemState(Object container, String id, boolean defaultState) {
		if (menuItemStates.containsKey(this) && menuItemStates.get(this).containsKey(id)) {
			return menuItemStates.get(this).get(id);
		}

		if ((container != null) && menuItemStates.containsKey(container) && menuItemStates.get(container).containsKey(id)) {
			return menuItemStates.get(container).get(id);
		}

		return defaultState;
	}

	/**
	 * Returns the first window in registration order that is both visible and active, or null when
	 * none is.
	 */
	public AbstractApplicationWindow<?> getFrontmostWindow() {
		for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
			if (applicationWindow.isVisible() && applicationWindow.isActive()) {
				return applicationWindow;
			}
		}

		return null;
	}

	/**
	 * Collects window-type menus from the top level of every bar; nested submenus are not
	 * searched, and the menu types are compared by their string form.
	 */
	private List<JExtendedMenu> getWindowMenus() {
		List<JExtendedMenu> windowMenus = new ArrayList<>();

		for (JMenuBar jMenuBar : applicationMenus.values()) {
			int menuCount = jMenuBar.getMenuCount();
			for (int i = 0; i < menuCount; i++) {
				JMenu menu = jMenuBar.getMenu(i);
				if (menu instanceof JExtendedMenu) {
					JExtendedMenu extendedMenu = (JExtendedMenu) menu;
					if ((extendedMenu.getMenuType() != null) && (extendedMenu.getMenuType().toString().equals(JExtendedMenu.MenuType.WINDOW.toString()))) {
						windowMenus.add(extendedMenu);
					}
				}
			}
		}

		return windowMenus;
	}

	/**
	 * Detaches both menu bars, drops the window's bar and recorded states and its shared
	 * listeners, then rebuilds the window menus of the remaining bars and the application bar's
	 * states; unknown windows are ignored.
	 */
	public void unregisterApplicationWindow(AbstractApplicationWindow<?> applicationWindow) {
		if (applicationWindows.contains(applicationWindow)) {
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "Unregistered application window: " + applicationWindow.getTitle());
			}

			applicationWindow.setJMenuBar(null);
			applicationWindow.setMenuBar(null);
			applicationWindow.setWindowCanFullScreen(false);

			applicationMenus.remove(applicationWindow);
			applicationWindows.remove(applicationWindow);
			menuItemStates.remove(applicationWindow);
			checkBoxMenuItemStates.remove(applicationWindow);

			applicationWindow.removeWindowListener(defaultWindowListener);
			applicationWindow.removeWindowStateListener(defaultWindowStateListener);

			updateWindowMenus();
			updateMenuItemStates(this);
		}
	}

	/**
	 * Adds the same shared listener instances to every window, so unregisterApplicationWindow can
	 * remove them by reference.
	 */
	private void addDefaultWindowListener(AbstractApplicationWindow<?> applicationWindow) {
		if (logger.isLoggable(Level.WARNING) && !EventQueue.isDispatchThread()) {
			logger.log(Level.WARNING, "addDefaultWindowListener(window) called outside of the EDT!");
		}

		applicationWindow.addWindowListener(defaultWindowListener);
		applicationWindow.addWindowStateListener(defaultWindowStateListener);
	}

	/**
	 * Saves every registered window through saveWindowState, in registration order.
	 */
	public void saveWindowPositions() {
		if (logger.isLoggable(Level.WARNING) && !EventQueue.isDispatchThread()) {
			logger.log(Level.WARNING, "saveWindowPositions() called outside of the EDT!");
		}

		for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
			saveWindowState(applicationWindow);
		}
	}

	/**
	 * Writes window.<name>_x, _y, _w, _h, _fullscreen and _device to the application preferences,
	 * where name is the unique name of a NamedApplicationWindow or else the simple class name.
	 */
	public void saveWindowState(AbstractApplicationWindow<?> applicationWindow) {
		if (logger.isLoggable(Level.WARNING) && !EventQueue.isDispatchThread()) {
			logger.log(Level.WARNING, "saveWindowPositions(window) called outside of the EDT!");
		}

		Preferences prefs = Starter.getApplication().getPreferences();

		final String id = "window." + ((applicationWindow instanceof NamedApplicationWindow) ? ((NamedApplicationWindow) applicationWindow).getUniqueName() : applicationWindow.getClass().getSimpleName());

		if (applicationWindow.isWindowFullScreen()) {
			// store invalid size to mark as a fullscreen window on reopen
			prefs.putInt(id + "_x", Integer.MIN_VALUE);
			prefs.putInt(id + "_y", Integer.MIN_VALUE);
			prefs.putInt(id + "_w", Integer.MIN_VALUE);
			prefs.putInt(id + "_h", Integer.MIN_VALUE);
		} else {
			float dpiMult = getDPIMultiplier();

			// Values are stored in design pixels: at multiplier 2 a window at x=400 with width
			// 1000 is saved as 200 and 500, and restoring at multiplier 2 gives back 400 and 1000.
			prefs.putInt(id + "_x", (int) (applicationWindow.getX() / dpiMult));
			prefs.putInt(id + "_y", (int) (applicationWindow.getY() / dpiMult));
			prefs.putInt(id + "_w", (int) (applicationWindow.getSize().width / dpiMult));
			prefs.putInt(id + "_h", (int) (applicationWindow.getSize().height / dpiMult));
		}

		prefs.putBoolean(id + "_fullscreen", applicationWindow.isWindowFullScreen());
		// The screen's device id is stored so that a full-screen window can be moved back onto the
		// same screen when it is restored.
		prefs.put(id + "_device", applicationWindow.getGraphicsConfiguration().getDevice().getIDstring());

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Saved window \"" + applicationWindow.getTitle() + "\" position and state: x=" + applicationWindow.getX() + " y=" + applicationWindow
					.getY() + " w=" + applicationWindow
					.getSize().width + " h=" + applicationWindow.getSize().height + " state=" + applicationWindow.getExtendedState() + " fullscreen=" + applicationWindow
					.isWindowFullScreen() + " device=" + applicationWindow.getGraphicsConfiguration().getDevice().getIDstring());
		}
	}

	/**
	 * Reads the keys written by saveWindowState, scales them back by the multiplier and applies
	 * position, size and, for non-agent applications with resizable windows, full-screen mode;
	 * missing keys keep the window's current bounds.
	 */
	public void restoreSavedWindowState(AbstractApplicationWindow<?> applicationWindow) {
		if (logger.isLoggable(Level.WARNING) && !EventQueue.isDispatchThread()) {
			logger.log(Level.WARNING, "restoreSavedWindowState(window) called outside of the EDT!");
		}

		if (applicationWindow.getClass().getCanonicalName() == null) {
			// no window id can be derived, e.g. for anonymous classes
			return;
		}

		Preferences prefs = Starter.getApplication().getPreferences();

		final String id = "window." + ((applicationWindow instanceof NamedApplicationWindow) ? ((NamedApplicationWindow) applicationWindow).getUniqueName() : applicationWindow.getClass().getCanonicalName().substring(applicationWindow.getClass().getCanonicalName().lastIndexOf('.') + 1));

		float dpiMult = getDPIMultiplier();

		// Integer.MIN_VALUE serves as "not stored", the same marker that saveWindowState writes
		// for full-screen windows.
		int x = prefs.getInt(id + "_x", Integer.MIN_VALUE);
		int y = prefs.getInt(id + "_y", Integer.MIN_VALUE);
		int w = prefs.getInt(id + "_w", Integer.MIN_VALUE);
		int h = prefs.getInt(id + "_h", Integer.MIN_VALUE);
		boolean fullScreen = prefs.getBoolean(id + "_fullscreen", Boolean.FALSE);
		String deviceID = prefs.get(id + "_device", null);

		if ((x != Integer.MIN_VALUE) || (y != Integer.MIN_VALUE)) {
			// The position is set if either coordinate was stored, so a value stored for x alone
			// still moves the window, with y scaled from MIN_VALUE.
			applicationWindow.setLocation((int) (x * dpiMult), (int) (y * dpiMult));
		} else {
			// we know nothing about the position of the window, so center it
			if ((x == Integer.MIN_VALUE) && (y == Integer.MIN_VALUE) && (w == Integer.MIN_VALUE) && (h == Integer.MIN_VALUE)) {
				applicationWindow.setLocationRelativeTo(null);
			}
		}

		// Size and full-screen state are restored only for resizable windows, so fixed-size
		// windows keep the size their own code gave them.
		if (applicationWindow.isResizable()) {
			if ((w != Integer.MIN_VALUE) || (h != Integer.MIN_VALUE)) {
				// otherwise, we keep the initial (specified) size
				applicationWindow.setSize((int) (w * dpiMult), (int) (h * dpiMult));
			}

			if (!Starter.getApplication().isAgent()) {
				if (fullScreen) {
					applicationWindow.setVisible(true);
					applicationWindow.setWindowCanFullScreen(true);

					// move the window onto the screen it was on before, if that screen is still present
					if (deviceID != null) {
						GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
						for (GraphicsDevice gd : gds) {
							if (deviceID.equals(gd.getIDstring())) {
								// Adds the screen's origin to the current coordinates: with screen
								// bounds at x=1920 and the window at x=100, the window moves to
								// x=2020 before full screen is switched on.
								applicationWindow.setLocation(gd.getDefaultConfiguration().getBounds().x + applicationWindow.getX(), gd.getDefaultConfiguration().getBounds().y + applicationWindow.getY());
								break;
							}
						}
					}

					// Called after the window is visible, full screen is allowed and the window
					// sits on its old screen, so full-screen mode opens on that screen.
					applicationWindow.toggleFullScreen();
				}
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Restored window \"" + applicationWindow.getTitle() + "\" position and state: x=" + applicationWindow.getX() + " y=" + applicationWindow
					.getY() + " w=" + applicationWindow
					.getSize().width + " h=" + applicationWindow.getSize().height + " state=" + applicationWindow.getExtendedState() + " fullscreen=" + fullScreen + " device=" + deviceID);
		}
	}

	/**
	 * Removes each key that saveWindowState writes for the given name, plus a _multiplier key; the
	 * name is given without the window. prefix.
	 */
	public void removeStoredWindowState(String clazz) {
		Preferences prefs = Starter.getApplication().getPreferences();

		clazz = "window." + clazz;

		prefs.remove(clazz + "_multiplier");
		prefs.remove(clazz + "_x");
		prefs.remove(clazz + "_y");
		prefs.remove(clazz + "_w");
		prefs.remove(clazz + "_h");
		prefs.remove(clazz + "_fullscreen");
		prefs.remove(clazz + "_device");
	}

	/**
	 * Derives the name as restoreSavedWindowState does and removes its stored keys.
	 */
	public void removeStoredWindowState(AbstractApplicationWindow<?> applicationWindow) {
		String clazz = (applicationWindow instanceof NamedApplicationWindow) ? ((NamedApplicationWindow) applicationWindow).getUniqueName() : applicationWindow.getClass().getCanonicalName().substring(applicationWindow.getClass().getCanonicalName().lastIndexOf('.') + 1);
		removeStoredWindowState(clazz);
	}

	/**
	 * Checks only the _x key; full-screen saves also write it, so they count as available.
	 */
	public boolean isStoredWindowStateAvailable(String clazz) {
		Preferences prefs = Starter.getApplication().getPreferences();

		clazz = "window." + clazz;

		return (prefs.get(clazz + "_x", null) != null);
	}

	/**
	 * Uses the same name rule as saveWindowState, the unique name or the simple class name.
	 */
	public boolean isStoredWindowStateAvailable(AbstractApplicationWindow<?> applicationWindow) {
		String clazz = (applicationWindow instanceof NamedApplicationWindow) ? ((NamedApplicationWindow) applicationWindow).getUniqueName() : applicationWindow.getClass().getSimpleName();
		return isStoredWindowStateAvailable(clazz);
	}

	/**
	 * Refills an existing bar in place when its menu count still matches the configuration;
	 * otherwise the whole bar is cleared and rebuilt.
	 */
	private void updateJMenuBar(JMenuBar jMenuBar) {
		List<Menu> menus = getMenuConfiguration().getMenuBarConfiguration().getMenu();

		int appMenuCount = 0;

		if (Starter.getApplication().getPlatform() == Platform.MACOS) {
			for (Menu menu : menus) {
				if (menu.getType() == MenuType.APPLICATION) {
					appMenuCount++;
				}
			}
		}

		// Example: five configured menus with one application menu on macOS means the bar must
		// hold four; any other count triggers a rebuild.
		if (jMenuBar.getMenuCount() != menus.size() - appMenuCount) {
			jMenuBar.removeAll();
			populateMenuBar(jMenuBar);
			return;
		}

		int offset = 0, idx;
		for (idx = 0; idx < menus.size(); idx++) {
			// application menus are only missing from the menu bar on macOS
			if ((menus.get(idx).getType() == MenuType.APPLICATION) && (Starter.getApplication().getPlatform() == Platform.MACOS)) {
				offset++;
				continue;
			}

			// offset counts the application menus skipped so far, so configuration index idx maps
			// to bar index idx - offset.
			jMenuBar.getMenu(idx - offset).removeAll();

			populateMenu((JExtendedMenu) jMenuBar.getMenu(idx - offset), menus.get(idx).getEntry());
		}
	}

	/**
	 * Builds a new bar from the current configuration.
	 */
	private JMenuBar createJMenuBar() {
		JMenuBar jMenuBar = new JMenuBar();

		populateMenuBar(jMenuBar);

		return jMenuBar;
	}

	/**
	 * Creates one JExtendedMenu for each configured menu, in configuration order, tagging its type
	 * so window menus can be found later; menus without a type get no tag.
	 */
	private void populateMenuBar(JMenuBar jMenuBar) {
		for (Menu menu : getMenuConfiguration().getMenuBarConfiguration().getMenu()) {
			JExtendedMenu jMenu = new JExtendedMenu();
			jMenu.setName(menu.getId());
			if (menu.getType() != null) {
				switch (menu.getType()) {
					case APPLICATION:
						if (Starter.getApplication().getPlatform() == Platform.MACOS) {
							// On macOS the application menu is not added to the bar; its entries
							// become the system handlers instead.
							registerSpecialMenuHandlers(menu);
							continue;
						} else {
							jMenu.setMenuType(JExtendedMenu.MenuType.APPLICATION);
						}
						break;
					case HELP:
						jMenu.setMenuType(JExtendedMenu.MenuType.HELP);
						break;
					case WINDOW:
						jMenu.setMenuType(JExtendedMenu.MenuType.WINDOW);
						break;
					default:
						jMenu.setMenuType(JExtendedMenu.MenuType.DEFAULT);
						break;
				}
			}
			// The configured label is a key that the application turns into the displayed text.
			jMenu.setText(Starter.getApplication().getLocalizedString(menu.getLabel()));
			populateMenu(jMenu, menu.getEntry());
			jMenuBar.add(jMenu);
		}
	}

	/**
	 * Adds one item per entry, recursing into submenus; every item carries the entry id as its
	 * component name, which the lookup by id depends on, and the shared action listener. Window
	 * menus then get one entry per registered window not already covered by a configured handler
	 * class.
	 */
	private void populateMenu(JExtendedMenu menu, List<Entry> entries) {
		String label;
		JMenuItem jMenuItem;

		List<String> additionalWindowClasses = new ArrayList<>();

		for (final Entry entry : entries) {
			// A localized label key takes precedence over literal text; with neither, the item is
			// created with null text.
			if (entry.getLabel() != null) {
				label = Starter.getApplication().getLocalizedString(entry.getLabel());
			} else if (entry.getText() != null) {
				label = entry.getText();
			} else {
				label = null;
			}

			if (EntryType.SEPARATOR.equals(entry.getType())) {
				menu.addSeparator();
				continue;
			}

			if (EntryType.CHECKBOX.equals(entry.getType())) {
				jMenuItem = new JCheckBoxMenuItem(label);
			} else if (EntryType.WINDOW.equals(entry.getType())) {
				// A window entry with a handler class shows the first registered window of exactly
				// that class, if any, and records the class so that the window is not appended a
				// second time below.
				jMenuItem = new JWindowMenuCheckBoxMenuItem(label);

				if (entry.getHandlerClass() != null) {
					// this entry defines a handler class
					// we'll make sure no window with that class name will be added again
					additionalWindowClasses.add(entry.getHandlerClass());

					for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
						if (entry.getHandlerClass().equals(applicationWindow.getClass().getCanonicalName())) {
							// add any existing matching class
							setWindowMenuItemText(jMenuItem, applicationWindow);
							break;
						}
					}
				}
			} else if (EntryType.SUBMENU.equals(entry.getType())) {
				// The submenu is named and filled before it is added, so its own items are also
				// findable by id.
				JExtendedMenu subMenu = new JExtendedMenu(label);
				subMenu.setName(entry.getId());
				subMenu.setMenuType(JExtendedMenu.MenuType.SUBMENU);

				populateMenu(subMenu, entry.getEntry());

				jMenuItem = subMenu;
			} else {
				jMenuItem = new JMenuItem(label);
			}

			// Separators return early above, so only real items get a name, listener and
			// accelerator.
			jMenuItem.setName(entry.getId());
			jMenuItem.addActionListener(menuItemActionListener);
			menu.add(jMenuItem);

			if (entry.getAccelerator() != null) {
				setAcceleratorForMenuItem(jMenuItem, entry.getAccelerator());
			}
		}

		// This step needs the menu's type to be set; window menus are always tagged, since a
		// WINDOW menu or a rebuilt window menu is created with that type.
		if (menu.getMenuType().toString().equals(JExtendedMenu.MenuType.WINDOW.toString())) {
			// True means a separator is still owed; it is added once, before the first appended
			// window, and only if the menu already holds configured items.
			boolean addedSeparator = true;

			// append other windows to end of the menu
			for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
				if (additionalWindowClasses.contains(applicationWindow.getClass().getCanonicalName())) {
					// window was already added because it was given by classname from configuration
					continue;
				}

				if (addedSeparator && (menu.getItemCount() > 0)) {
					menu.addSeparator();
					addedSeparator = false;
				}

				// Appended items keep a reference to their window and are marked with
				// setWindowMenuItemText.
				JWindowMenuCheckBoxMenuItem cbMI = new JWindowMenuCheckBoxMenuItem(applicationWindow.getTitle());
				cbMI.setWindow(applicationWindow);
				cbMI.addActionListener(menuItemActionListener);
				menu.add(cbMI);
				setWindowMenuItemText(cbMI, applicationWindow);
			}
		}
	}

	/**
	 * Accepts either a quoted character, such as "s", or a KeyEvent constant name with optional
	 * SHIFT, CTRL or ALT parts joined by plus signs; the platform's menu shortcut modifier is
	 * always included. Reflection failures are printed and leave the item without an accelerator.
	 */
	private void setAcceleratorForMenuItem(JMenuItem jMenuItem, String accelerator) {
		String accelString = accelerator.trim();
		try {
			Field field;

			int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

			if (accelString.startsWith("\"") && accelString.endsWith("\"")) {
				if (accelString.length() > 2) {
					// A bare pair of quotes has length 2 and sets no accelerator.
					jMenuItem.setAccelerator(KeyStroke.getKeyStroke(accelString.charAt(1), mask));
				}
			} else {
				if (accelString.indexOf("+") != -1) {
					// Example: shift+VK_S splits into SHIFT and VK_S; SHIFT adds the shift mask,
					// and VK_S, uppercased, becomes the key name looked up below.
					String[] modifiers = accelString.split("\\+");
					String modifier;
					for (String s : modifiers) {
						modifier = s.toUpperCase();
						if (modifier.equals("SHIFT")) {
							mask |= InputEvent.SHIFT_MASK;
						} else if (modifier.equals("CTRL")) {
							mask |= InputEvent.CTRL_MASK;
						} else if (modifier.equals("ALT")) {
							mask |= InputEvent.ALT_MASK;
						} else {
							accelString = modifier;
						}
					}
				}

				// the key is given by the name of a KeyEvent constant, e.g. VK_S
				field = KeyEvent.class.getField(accelString);

				// The field is static, so the argument to get is ignored; the boxed value is the
				// key code.
				int keyCode = (Integer) field.get(Integer.class);

				jMenuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode, mask));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the macOS about, preferences and quit handlers from the entries of the application
	 * menu, by looking up the matching no-argument methods on the shared listener's class; a
	 * missing method is printed and that handler is skipped.
	 */
	private void registerSpecialMenuHandlers(Menu menu) {
		if (specialMenuBarHandlersRegistered) {
			return;
		}

		specialMenuBarHandlersRegistered = true;

		for (Entry entry : menu.getEntry()) {
			if (entry.getType() != EntryType.SEPARATOR) {
				try {
					if (!Starter.getApplication().isAgent()) {
						if (ABOUT_MENUITEM_ID.equals(entry.getId())) {
							MacOSAdapter.setAboutHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handleAbout", (Class[]) null));
						} else if (PREFERENCES_MENUITEM_ID.equals(entry.getId())) {
							MacOSAdapter.setPreferencesHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handlePreferences", (Class[]) null));
						}
					}

					// The quit handler is installed for agent applications too, unlike about and
					// preferences.
					if (QUIT_MENUITEM_ID.equals(entry.getId())) {
						MacOSAdapter.setQuitHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handleQuit", (Class[]) null));
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Selects the item when its window is active and visible, and prefixes a diamond character to
	 * the text when the window is minimised.
	 */
	private void setWindowMenuItemText(JMenuItem jMenuItem, AbstractApplicationWindow<?> applicationWindow) {
		jMenuItem.setSelected(applicationWindow.isActive() && applicationWindow.isVisible());
		if ((applicationWindow.getExtendedState() & java.awt.Frame.ICONIFIED) > 0) {
			jMenuItem.setText("\u25c6 " + jMenuItem.getText());
		}
	}

	/**
	 * Restores the saved position only when the window is not yet visible, so showing a window
	 * that is already open keeps its current bounds.
	 */
	public void showWindow(AbstractApplicationWindow<?> applicationWindow) {
		showWindow(applicationWindow, !applicationWindow.isVisible());
	}

	public void showWindow(AbstractApplicationWindow<?> applicationWindow, boolean restorePositions) {
		if (restorePositions) {
			restoreSavedWindowState(applicationWindow);
		}

		if (Starter.getApplication().getPlatform() == Platform.MACOS) {
			MacOSAdapter.requestForeground();
		}

		// The window is made always-on-top for a moment so toFront brings it above other windows,
		// and then its former setting is put back.
		boolean alwaysOnTop = applicationWindow.isAlwaysOnTop();
		applicationWindow.setVisible(true);
		applicationWindow.setAlwaysOnTop(true);
		applicationWindow.toFront();
		applicationWindow.requestFocus();
		applicationWindow.setAlwaysOnTop(alwaysOnTop);

		// Refreshes the window menus so their check marks follow the newly shown window.
		updateWindowMenus();
	}

	/**
	 * Uses no container, so only application-wide recorded states or the configured default apply.
	 */
	public boolean isMenuItemEnabled(String id) {
		return isMenuItemEnabled(null, id);
	}

	/**
	 * Reports the recorded state if any, else the configured enabled flag; it does not read the
	 * Swing items, so while the UI is blocked it can return true for an item that is shown
	 * disabled.
	 */
	public boolean isMenuItemEnabled(Object container, String id) {
		boolean state = false;

		if (hasCustomMenuItemState(container, id)) {
			return getCustomMenuItemState(container, id, false);
		}

		Entry entry;
		if ((entry = getMenuConfiguration().getEntryByID(id)) != null) {
			state = (entry.isEnabled() != null) && entry.isEnabled();
		}

		return state;
	}

	/**
	 * Reports only recorded check states; an item never set through the setters reads as
	 * unchecked.
	 */
	public boolean isMenuItemChecked(Object container, String id) {
		return getCustomCheckBoxMenuItemState(container, id, false);
	}

	public void setMenuItemChecked(String id, boolean state) {
		setMenuItemChecked(null, id, state);
	}

	public void setMenuItemChecked(MenuContainer container, String id, boolean state) {
		setMenuItemChecked(container, id, state, true);
	}

	@SuppressWarnings("ConstantConditions")
	private void setMenuItemChecked(MenuContainer container, String id, boolean state, boolean saveOptionalState) {
		List<JMenuItem> jMenuItems;

		if (getMenuConfiguration().getEntryByID(id) != null) {
			if (saveOptionalState) {
				// make sure we can revert the state after changing the ui state
				MenuContainer saveContainer = container;
				if (saveContainer == null) {
					saveContainer = this;
				}

				if (!checkBoxMenuItemStates.containsKey(saveContainer)) {
					checkBoxMenuItemStates.put(saveContainer, new HashMap<>());
				}

				checkBoxMenuItemStates.get(saveContainer).put(id, state);
			}

			jMenuItems = getJMenuItemsByID(container, id);

			for (JMenuItem jMenuItem : jMenuItems) {
				jMenuItem.setSelected(state);
			}
		} else if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, "No menu item found with id=\"" + id + "\"");
		}
	}

	public void enableMenuItem(String id) {
		setMenuItemEnabled((MenuContainer) null, id, true);
	}

	public void enableMenuItem(MenuContainer container, String id) {
		setMenuItemEnabled(container, id, true);
	}

	public void disableMenuItem(String id) {
		setMenuItemEnabled((MenuContainer) null, id, false);
	}

	public void disableMenuItem(MenuContainer container, String id) {
		setMenuItemEnabled(container, id, false);
	}

	public void setMenuItemEnabled(String id, boolean state) {
		setMenuItemEnabled(null, id, state);
	}

	public void setMenuItemEnabled(MenuContainer container, String id, boolean state) {
		setMenuItemEnabled(container, id, state, true);
	}

	@SuppressWarnings("ConstantConditions")
	private void setMenuItemEnabled(MenuContainer container, String id, boolean state, boolean saveOptionalState) {
		List<JMenuItem> jMenuItems;

		if (getMenuConfiguration().getEntryByID(id) != null) {
			if (saveOptionalState) {
				// make sure we can revert the state after changing the ui state
				MenuContainer saveContainer = container;
				if (saveContainer == null) {
					saveContainer = this;
				}

				if (!menuItemStates.containsKey(saveContainer)) {
					menuItemStates.put(saveContainer, new HashMap<>());
				}

				menuItemStates.get(saveContainer).put(id, state);
			}

			jMenuItems = getJMenuItemsByID(container, id);

			for (JMenuItem jMenuItem : jMenuItems) {
				jMenuItem.setEnabled(state);
			}
		} else if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, "No menu item found with id=\"" + id + "\"");
		}
	}

	/**
	 * A null container searches every bar; a container with no bar yields an empty list. All
	 * matching items are collected, since several bars, or one bar twice, can hold the same id.
	 */
	private List<JMenuItem> getJMenuItemsByID(Object container, String id) {
		List<JMenuItem> jMenuItems = new ArrayList<>();

		Collection<JMenuBar> jMenuBars;
		if (container == null) {
			jMenuBars = applicationMenus.values();
		} else {
			jMenuBars = new ArrayList<>();
			JMenuBar jmb = applicationMenus.get(container);
			if (jmb != null) {
				jMenuBars.add(jmb);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Could not get menu items by id (\"" + id + "\") because the specified target has no menu.");
				}
				return jMenuItems;
			}
		}

		for (JMenuBar jMenuBar : jMenuBars) {
			int menuCount = jMenuBar.getMenuCount();
			for (int i = 0; i < menuCount; i++) {
				jMenuItems.addAll(findJMenuItemsByIDInJMenu(id, jMenuBar.getMenu(i)));
			}
		}

		if (logger.isLoggable(Level.WARNING) && jMenuItems.isEmpty() && (getMenuConfiguration().getEntryByID(id) == null)) {
			logger.log(Level.WARNING, "No menu item found with id=\"" + id + "\"");
		}

		return jMenuItems;
	}

	/**
	 * Searches depth-first, including submenus; a submenu whose own name matches is returned along
	 * with any matches inside it.
	 */
	private List<JMenuItem> findJMenuItemsByIDInJMenu(String id, JMenu jMenu) {
		List<JMenuItem> theItem = new ArrayList<>();

		int childCount = jMenu.getItemCount();
		for (int i = 0; i < childCount; i++) {
			JMenuItem jMenuItem = jMenu.getItem(i);
			if (jMenuItem != null) {
				if (jMenuItem instanceof JMenu) {
					theItem.addAll(findJMenuItemsByIDInJMenu(id, (JMenu) jMenuItem));
				}

				if (id.equals(jMenuItem.getName())) {
					theItem.add(jMenuItem);
				}
			}
		}

		return theItem;
	}

	/**
	 * These three getters return the configured entry's handler class, handler method and data, or
	 * null when no entry has the id.
	 */
	public String getHandlerClassForMenuByID(String id) {
		Entry entry = getMenuConfiguration().getEntryByID(id);

		return ((entry != null) ? entry.getHandlerClass() : null);
	}

	public String getHandlerMethodForMenuByID(String id) {
		Entry entry = getMenuConfiguration().getEntryByID(id);

		return ((entry != null) ? entry.getHandlerMethod() : null);
	}

	public String getDataForMenuByID(String id) {
		Entry entry = getMenuConfiguration().getEntryByID(id);

		return ((entry != null) ? entry.getData() : null);
	}

	/**
	 * Posts a WINDOW_CLOSING event for each window instead of closing it directly, so the closing
	 * work runs later on the event dispatch thread, after this loop has finished with the window
	 * list.
	 */
	public void closeWindows() {
		for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
			applicationWindow.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(applicationWindow, WindowEvent.WINDOW_CLOSING));
		}
	}

	/**
	 * Posts the close request to the frontmost window only; nothing happens when no registered
	 * window is active.
	 */
	public void closeCurrentWindow() {
		AbstractApplicationWindow<?> currentWindow = getFrontmostWindow();

		if (currentWindow != null) {
			currentWindow.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(currentWindow, WindowEvent.WINDOW_CLOSING));
		}
	}

	public void minimizeCurrentWindow() {
		for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
			if (applicationWindow.isVisible() && applicationWindow.isActive()) {
				// The iconified bit is ORed into the current state, so other state bits are kept.
				applicationWindow.setExtendedState(applicationWindow.getExtendedState() | java.awt.Frame.ICONIFIED);
				break;
			}
		}
	}

	public void zoomCurrentWindow() {
		for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
			if (applicationWindow.isVisible() && applicationWindow.isActive()) {
				// MAXIMIZED_BOTH is ORed in, so repeated calls keep the window maximised rather
				// than toggling it.
				applicationWindow.setExtendedState(applicationWindow.getExtendedState() | java.awt.Frame.MAXIMIZED_BOTH);
				break;
			}
		}
	}

	/**
	 * Shows the window that follows the active one in registration order, wrapping round to the
	 * first; with A, B, C registered and C active, A is shown. Nothing happens when no window is
	 * active.
	 */
	public void showNextWindow() {
		AbstractApplicationWindow<?> currentWindow = null;

		for (AbstractApplicationWindow<?> applicationWindow : applicationWindows) {
			if (currentWindow != null) {
				showWindow(applicationWindow, false);
				return;
			}

			if (applicationWindow.isVisible() && applicationWindow.isActive()) {
				currentWindow = applicationWindow;
			}
		}

		if (currentWindow != null) {
			showWindow(applicationWindows.get(0), false);
		}
	}

	public MenuConfiguration getMenuConfiguration() {
		return menuConfiguration;
	}

	public Font getFont(FontSize size) {
		return getFont(size, 0);
	}

	/**
	 * Derives fonts from the label's base font: LARGE adds 2 points, SMALL takes 2 away, and
	 * MEDIUM takes 2 away only on macOS; with a base of 13, LARGE is 15 and SMALL is 11. A style
	 * of 0 is Font.PLAIN.
	 */
	public Font getFont(FontSize size, int style) {
		Font returnFont;
		switch (size) {
			case LARGE:
				returnFont = new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize() + 2);
				break;
			case DEFAULT:
				returnFont = new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize());
				break;
			case MEDIUM:
				if (Starter.getApplication().getPlatform() == Platform.MACOS) {
					returnFont = new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize() - 2);
				} else {
					returnFont = new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize());
				}
				break;
			case SMALL:
				returnFont = new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize() - 2);
				break;
			default:
				returnFont = fontLabel.getFont();
		}
		return returnFont;
	}

	/**
	 * Relative size steps for getFont.
	 */
	public enum FontSize {
		LARGE, DEFAULT, MEDIUM, SMALL
	}
}
