package de.welribex.base.ui;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.plaf.InsetsUIResource;

/**
 * Handles the creation and updating of the menu system.
 */
public class UIManager implements MenuContainer
{
	
	//
	// Private members
	//

	private final Logger logger = Logger.getLogger(UIManager.class.getName());
	
	/**
	 * Ensures the special macOS handlers are registered only once, even when the menu bar is
	 * rebuilt.
	 */
	private boolean specialMenuBarHandlersRegistered = false;
	private List<AbstractApplicationWindow> applicationWindows = new ArrayList<AbstractApplicationWindow>();
	/**
	 * Keys are registered windows, or this manager itself for the macOS default menu bar.
	 */
	private Map<MenuContainer, JMenuBar> applicationMenus = new HashMap<MenuContainer, JMenuBar>();
	/**
	 * Override states set through the public setters. An entry keyed by this manager applies
	 * application-wide and is checked before per-window entries.
	 */
	private Map<MenuContainer, Map<String, Boolean>> menuItemStates = new HashMap<MenuContainer, Map<String,Boolean>>();
	private Map<MenuContainer, Map<String, Boolean>> checkBoxMenuItemStates = new HashMap<MenuContainer, Map<String,Boolean>>();
	/**
	 * This is a counter, not a flag. It starts at 1, so the UI counts as blocked until the first
	 * setUiBlocked(false), and nested blocks need matching unblocks.
	 */
	private int uiBlocked = 1;

	/**
	 * Lazily computed; null means not yet determined. The result is cached for the lifetime of the
	 * manager.
	 */
	private Boolean isHiDPIDisplay;
	private Float dpiMultiplier;
	
	private ActionListener menuItemActionListener = new DefaultMenuItemActionListener();
	private WindowListener defaultWindowListener = new DefaultWindowListener();
	private WindowStateListener defaultWindowStateListener = new DefaultWindowStateListener();
	
	private MenuConfiguration menuConfiguration = null;
	/**
	 * Static and replaced by every constructor. getFont uses it, so calling getFont before any
	 * UIManager exists throws NullPointerException.
	 */
	private static JLabel fontLabel;
	
	//
	// Public constants
	//
	
	/**
	 * The default fonts to use for UI components.
	 */
	public enum FontSize
	{
		LARGE, DEFAULT, MEDIUM, SMALL
	}

	/** Menu item ID for the <code>About</code> menu item. */
	public static final String ABOUT_MENUITEM_ID = "menu.application.about";
	
	/** Menu item ID for the <code>Preferences</code> menu item. */
	public static final String PREFERENCES_MENUITEM_ID = "menu.application.preferences";

	/** Menu item ID for the <code>Quit</code> menu item. */
	public static final String QUIT_MENUITEM_ID = "menu.application.quit";

	
	//
	// Constructors
	//
	
	/**
	 * Default constructor. Initializes the look and feel and create the default menu bar for
	 * Mac OS applications.
	 * 
	 * @param menuConfiguration
	 */
	public UIManager(MenuConfiguration menuConfiguration)
	{
		this.menuConfiguration = menuConfiguration;
		
		/*
		 * Mac specific code
		 */
		switch(Starter.getApplication().getPlatform())
		{
			case MACOS:
				// Agents get neither the screen menu bar setting nor a default menu bar.
				if(Starter.getApplication().isAgent() == false) {
					System.setProperty("apple.laf.useScreenMenuBar", "true");
					System.setProperty( "com.apple.mrj.application.apple.menu.about.name", Starter.getApplication().getApplicationName());
				}
				
				/*
				 * Set look&feel to systems standard
				 */
				try{
					javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
				} catch(Exception e) { logger.log(Level.WARNING, "Unable to set look and feel!", e); }

				/*
				 * Initialize default menu bar
				 */
				if(Starter.getApplication().isAgent() == false) {
					initDefaultMenuBar();
				}
				
				break;
			
			default:
				try
				{
					javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
					
					// On HiDPI displays outside macOS, button, checkbox and text margins from the
					// look-and-feel defaults are scaled in place. For example, a margin of 2 at
					// multiplier 1.5 becomes 3.
					if(isHiDPIDisplay()) {
						Enumeration<Object> keys = javax.swing.UIManager.getDefaults().keys();
						while(keys.hasMoreElements()) {
							Object key = keys.nextElement();
							if(key != null && key instanceof String) {
								String keyName = (String) key;
								Object val = javax.swing.UIManager.get(key);
								
								if(keyName.endsWith(".margin") &&
										(keyName.indexOf("Button.") != -1 || keyName.indexOf("CheckBox.") != -1)) {
									// Assumes the value is an InsetsUIResource. Any exception
									// stops scaling the remaining keys and is only logged.
									InsetsUIResource margin = (InsetsUIResource) val;
									margin.top = (int) getPixelsForDots(margin.top);
									margin.left = (int) getPixelsForDots(margin.left);
									margin.bottom = (int) getPixelsForDots(margin.bottom);
									margin.right = (int) getPixelsForDots(margin.right);
								} else if(keyName.equals("TextField.margin") ||
										keyName.equals("TextArea.margin") ||
										keyName.equals("TextEditor.margin")) {
									InsetsUIResource margin = (InsetsUIResource) val;
									margin.top = (int) getPixelsForDots(margin.top);
									margin.left = (int) getPixelsForDots(margin.left);
									margin.bottom = (int) getPixelsForDots(margin.bottom);
									margin.right = (int) getPixelsForDots(margin.right);
								}
							}
						}
					}
				}
				catch(Exception e){ logger.log(Level.SEVERE, "Unable to set native look and feel!", e); }
				
				break;
		}
		
		// Removed on every platform, so JTable leaves the border of an enclosing scroll pane
		// unchanged.
		javax.swing.UIManager.getDefaults().remove("Table.scrollPaneBorder");
		
		fontLabel = new JLabel();
	}
	
	/**
	 * The dpiScalingSimulation property overrides detection. On Windows the multiplier is screen
	 * DPI / 96, for example 144 dpi gives 1.5. Elsewhere it is 1. If the property is not a number,
	 * NumberFormatException is thrown but 1 is already cached.
	 */
	public float getDPIMultiplier()
	{
		if(dpiMultiplier == null) {
			dpiMultiplier = 1f;
			
			if(System.getProperty("dpiScalingSimulation") != null) {
				dpiMultiplier = Float.valueOf(System.getProperty("dpiScalingSimulation"));
			} else {
				if(Starter.getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS) {
					dpiMultiplier =  java.awt.Toolkit.getDefaultToolkit().getScreenResolution() / 96f;
				}
			}
		}
		
		return dpiMultiplier;
	}
	
	public void setUiBlocked(boolean state)
	{
		// Every change refreshes all menus so that blocked items are disabled and unblocked items
		// are restored.
		uiBlocked = uiBlocked + (state ? 1 : -1);
		updateAllMenus();
	}
	
	public boolean isUiBlocked()
	{
		return uiBlocked > 0;
	}
	
	public boolean isHiDPIDisplay()
	{
		// The simulation property forces HiDPI. On macOS the private "scale" field of the default
		// screen device must equal 2. Elsewhere the multiplier must exceed 1.
		if(isHiDPIDisplay == null) {
			isHiDPIDisplay = false;
			
			if(System.getProperty("dpiScalingSimulation") != null) {
				isHiDPIDisplay = true;
			} else {
				if(Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
					GraphicsDevice gd=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
					
					try{
						// getDeclaredField throws rather than returning null, so a missing field
						// lands in the catch and leaves the result false.
						Field scale = gd.getClass().getDeclaredField("scale");
						
						if(scale != null) {
							scale.setAccessible(true);
							Object scaleFactor = scale.get(gd);						
							if(scaleFactor instanceof Integer && (Integer)scaleFactor == 2) {
								isHiDPIDisplay = true;
							}
						}
					} catch(Exception e) { e.printStackTrace(); }
				} else {
					isHiDPIDisplay = getDPIMultiplier() > 1f;
				}
			}
		}
		
		return isHiDPIDisplay;
	}
	
	public Dimension getPixelsForDots(Dimension size)
	{
		Dimension converted = new Dimension();
		// Dimension.setSize with doubles rounds up, so a width of 10 at multiplier 1.25 becomes
		// 13.
		converted.setSize(getPixelsForDots(size.getWidth()), getPixelsForDots(size.getHeight()));
		return converted;
	}
	
	public float getPixelsForDots(float dots)
	{
		return dots * getDPIMultiplier();
	}
	
	public double getPixelsForDots(double dots)
	{
		return dots * getDPIMultiplier();
	}
	
	public int getPixelsForDots(int dots)
	{
		// Truncates, so 5 at multiplier 1.5 gives 7.
		return (int) (dots * getDPIMultiplier());
	}
	
	/**
	 * Creates the default menu bar.
	 */
	private void initDefaultMenuBar()
	{
		// The macOS default menu bar is stored under this manager as its key.
		JMenuBar menu = createJMenuBar();
		MacOSAdapter.setDefaultMenuBar(menu);
		applicationMenus.put(this, menu);
		updateWindowMenus();
		updateMenuItemStates(this);
	}
	
	/**
	 * Recreates the default menu bar if one exists.
	 */
	public void refreshDefaultMenuBar()
	{
		JMenuBar menu = applicationMenus.get(this);
		if(menu != null)
		{
			applicationMenus.remove(this);
			
			menu = createJMenuBar();
			MacOSAdapter.setDefaultMenuBar(menu);
			applicationMenus.put(this, menu);
			updateWindowMenus();
			updateMenuItemStates(this);
		}
	}
	
	/**
	 * Register another window to the menu handler.
	 * 
	 * @param window the window to register
	 */
	public void registerApplicationWindow(AbstractApplicationWindow window)
	{
		// Registering the same window twice has no effect.
		if(applicationWindows.contains(window) == false)
		{
			if(logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, "Registered application window: "+ window.getTitle());
			
			applicationWindows.add(window);
			
			switch(Starter.getApplication().getPlatform())
			{
				case MACOS:
					// On macOS every non-agent window gets its own menu bar. Elsewhere only
					// windows of the configured main class or a subclass get one.
					if(Starter.getApplication().isAgent() == false) {
						JMenuBar menu = createJMenuBar();
						window.setJMenuBar(menu);
						applicationMenus.put(window, menu);
					}
					
					break;
				default:
					
					/*
					 * Set the main menu bar to the main menu window
					 */
					if(getMenuConfiguration().getMenuBarConfiguration().getMainClass() != null) {
						try {
							// If the configured class cannot be loaded, the error is printed and
							// the window gets no menu bar.
							if(Class.forName(getMenuConfiguration().getMenuBarConfiguration().getMainClass()).isAssignableFrom(window.getClass()))
							{
								JMenuBar menu = createJMenuBar();
								window.setJMenuBar(menu);
								applicationMenus.put(window, menu);
							}
						} catch (ClassNotFoundException e) { e.printStackTrace(); }
					}
					
					break;
			}
			
			/*
			 * Attach default window listeners
			 */
			addDefaultWindowListener(window);
			// Applies the current blocked and override states to the new window's menu right away.
			updateMenuItemStates(window);
		}
	}
	
	public boolean isRegisteredApplicationWindow(AbstractApplicationWindow window)
	{
		return applicationWindows.contains(window);
	}
	
	public <T extends AbstractApplicationWindow> T getLastRegisteredApplicationWindow(Class<T> type)
	{
		List<T> typeWindows = getRegisteredApplicationWindows(type);
		int numWindows = typeWindows.size();
		return numWindows > 0 ? typeWindows.get(numWindows - 1) : null;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends AbstractApplicationWindow> List<T> getRegisteredApplicationWindows(Class<T> type)
	{
		List<T> typeWindows = new ArrayList<T>();
		
		for(AbstractApplicationWindow window: applicationWindows)
		{
			// Exact class match only. Subclasses of type are not returned.
			if(window.getClass() == type) {
				typeWindows.add((T) type.cast(window));
			}
		}
		
		return typeWindows;
	}

	public List<AbstractApplicationWindow> getRegisteredApplicationWindows()
	{
		List<AbstractApplicationWindow> windows = new ArrayList<AbstractApplicationWindow>();
		// Returns a copy, so callers cannot change the registration list.
		windows.addAll(applicationWindows);
		return windows;
	}
	
	public boolean hasRegisteredApplicationWindow(Class<? extends AbstractApplicationWindow> type)
	{
		return getLastRegisteredApplicationWindow(type) != null;
	}

	/**
	 * Update menu names of windows in the window menu of all application windows.
	 */
	public void updateWindowMenus()
	{
		logger.log(Level.FINEST, "Updating window menus...");
		
		List<JExtendedMenu> windowMenus = getWindowMenus();
		List<Entry> windowMenuEntries = getMenuConfiguration().getEntriesForMenuType(MenuType.WINDOW);
		
		for(JExtendedMenu windowMenu: windowMenus)
		{
			/*
			 * Remove all window entries from and re-populate window menu
			 */
			windowMenu.removeAll();
			populateMenu(windowMenu, windowMenuEntries);
		}
		
		/*
		 * Update menu item states
		 */
		for(MenuContainer target: applicationMenus.keySet())
		{
			updateMenuItemStates(target);
		}
	}

	/**
	 * Update all menu items of the application.
	 */
	public void updateAllMenus()
	{
		logger.log(Level.FINEST, "Updating all menus...");
		
		/*
		 * Update menu items
		 */
		for(JMenuBar menu: applicationMenus.values())
		{
			updateJMenuBar(menu);
		}
		
		/*
		 * Update menu item states
		 */
		for(MenuContainer target: applicationMenus.keySet())
		{
			updateMenuItemStates(target);
		}
		
		logger.log(Level.FINEST, "Done updating all menus.");
	}

	/**
	 * Update all the menu items enabled states.
	 * 
	 * @param target the target window or this manager for the application menu
	 */
	public void updateMenuItemStates(MenuContainer target)
	{	
		/*
		 * Just for logging details...
		 */
		if(logger.isLoggable(Level.FINEST)) {
			if(target != null)
			{
				if(target instanceof AbstractApplicationWindow) {
					logger.log(Level.FINEST, "Updating menu item states for window: "+ ((AbstractApplicationWindow) target).getTitle());
				} else if(target == this) {
					logger.log(Level.FINEST, "Updating menu item states for application.");
				} else {
					logger.log(Level.WARNING, "Updating menu item states for undefined target type ("+ target.getClass().getCanonicalName() +")!");
				}
			}
			else 
			{
				logger.log(Level.WARNING, "Updating menu item states for undefined target!");
			}
		}
		
		// The application menu is not part of the macOS menu bar, so its entries are not updated
		// here.
		for(Menu menu: getMenuConfiguration().getMenuBarConfiguration().getMenu())
		{
			/*
			 * The application menu is skipped on Mac OS
			 */
			if(Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS &&
					menu.getType() == MenuType.APPLICATION)
				continue;
			
			updateMenuItemStatesForEntries(target, menu.getEntry());
		}
		
		/*
		 * Update specific menu entries
		 */
		boolean isInternalWindowShown = isUiBlocked() == false && target instanceof AbstractApplicationWindow;
		
		// The trailing false keeps these derived states from being stored as overrides.
		setMenuItemEnabled(target, "menu.file.closeWindow", isInternalWindowShown, false);
		setMenuItemEnabled(target, "menu.file.closeAllWindows", isInternalWindowShown, false);
		setMenuItemEnabled(target, "menu.window.minimizeWindow", isInternalWindowShown, false);
		setMenuItemEnabled(target, "menu.window.zoomWindow",
			isInternalWindowShown ? ((AbstractApplicationWindow) target).isResizable() : false, false);
		setMenuItemEnabled(target, "menu.window.nextWindow", isInternalWindowShown, false);
	}

	private void updateMenuItemStatesForEntries(MenuContainer target, List<Entry> entries)
	{
		for(Entry entry: entries)
		{
			/*
			 * Run through sub menus recursively
			 */
			if(EntryType.SUBMENU.equals(entry.getType()))
			{
				// Recursion happens before the ID check, so children of a submenu without an ID
				// are still updated.
				updateMenuItemStatesForEntries(target, entry.getEntry());
			}
			
			/*
			 * These menu entries don't have an ID and can therefore not be found
			 */
			if(entry.getId() == null)
				continue;
			
			if(EntryType.WINDOW.equals(entry.getType()) == false)
			{
				// A blocked UI disables everything. Otherwise an override wins over the configured
				// enabled flag, and a missing flag means disabled.
				if(isUiBlocked()) {
					setMenuItemEnabled(target, entry.getId(), false, false);
				} else {
					/*
					 * Check for custom menu item states!
					 */
					if(hasCustomMenuItemState(target, entry.getId())) {
						setMenuItemEnabled(target, entry.getId(), getCustomMenuItemState(target, entry.getId(), false), false);
					} else {
						setMenuItemEnabled(target, entry.getId(), entry.isEnabled() != null ? entry.isEnabled() : false, false);
					}
				}
				
				if(EntryType.CHECKBOX.equals(entry.getType())) {
					// A checkbox without a stored state is shown unchecked.
					setMenuItemChecked(target, entry.getId(), getCustomCheckBoxMenuItemState(target, entry.getId(), false), false);
				}
			}
			else
			{
				/*
				 * Window entries are only disabled while the UI is blocked
				 */
				setMenuItemEnabled(target, entry.getId(), isUiBlocked() == false, false);
			}
		}
	}
	
	/**
	 * The application-wide state keyed by this manager is checked first, so it hides any
	 * per-window state for the same ID. The same order applies to the two methods below.
	 */
	private boolean getCustomCheckBoxMenuItemState(Object target, String id, boolean defaultValue)
	{
		if(checkBoxMenuItemStates.containsKey(this) == true &&
				checkBoxMenuItemStates.get(this).containsKey(id) == true)
		{
			return checkBoxMenuItemStates.get(this).get(id);
		}
		else if(target != null &&
			checkBoxMenuItemStates.containsKey(target) == true &&
			checkBoxMenuItemStates.get(target).containsKey(id) == true)
		{
			return checkBoxMenuItemStates.get(target).get(id);
		} 
		else
		{
			return defaultValue;
		}
	}
	
	private boolean hasCustomMenuItemState(Object target, String id)
	{
		if(menuItemStates.containsKey(this) == true &&
				menuItemStates.get(this).containsKey(id) == true)
		{
			return true;
		}
		else if(target != null &&
			menuItemStates.containsKey(target) == true &&
			menuItemStates.get(target).containsKey(id) == true)
		{
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	private boolean getCustomMenuItemState(Object target, String id, boolean defaultValue)
	{
		if(menuItemStates.containsKey(this) == true &&
				menuItemStates.get(this).containsKey(id) == true)
		{
			return menuItemStates.get(this).get(id);
		}
		else if(target != null &&
			menuItemStates.containsKey(target) == true &&
			menuItemStates.get(target).containsKey(id) == true)
		{
			return menuItemStates.get(target).get(id);
		}
		else
		{
			return defaultValue;
		}
	}
	
	public AbstractApplicationWindow getFrontmostWindow()
	{
		AbstractApplicationWindow frontmostWindow = null;
		
		for(AbstractApplicationWindow window: applicationWindows)
		{
			// The first visible and active window in registration order. Returns null when no
			// application window has focus.
			if(window.isVisible() && window.isActive()) {
				frontmostWindow = window;
				break;
			}
		}
		
		return frontmostWindow;
	}
	
	/**
	 * Returns a list of found window menus.
	 * 
	 * @return the list of found window menus
	 */
	private List<JExtendedMenu> getWindowMenus()
	{
		List<JExtendedMenu> windowMenus = new ArrayList<JExtendedMenu>();
		
		for(JMenuBar menuBar: applicationMenus.values())
		{
			
			for(int i = 0; i < menuBar.getMenuCount(); i++)
			{
				JMenu menu = menuBar.getMenu(i);
				if(menu instanceof JExtendedMenu)
				{
					JExtendedMenu extMenu = (JExtendedMenu) menu;
					if(extMenu.getMenuType() != null && extMenu.getMenuType().toString().equals(JExtendedMenu.MenuType.WINDOW.toString())) {
						windowMenus.add(extMenu);
					}
				}
			}
		}
		
		return windowMenus;
	}

	/**
	 * Unregister a application window.
	 * This method will also unregister the default window listener from
	 * that window.
	 * 
	 * @param window the window to unregister
	 */
	public void unregisterApplicationWindow(AbstractApplicationWindow window)
	{
		if(applicationWindows.contains(window))
		{
			if(logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, "Unregistered application window: "+ window.getTitle());
			
		    /*
		     * Detach menu bar from window
		     */
			window.setJMenuBar(null);
			window.setMenuBar(null);
			
			/*
			 * Disable fullscreen support for window
			 */
			window.setWindowCanFullScreen(false);
			
		    /*
		     * Unregister application window
		     */
			applicationMenus.remove(window);
			applicationWindows.remove(window);
			menuItemStates.remove(window);
			checkBoxMenuItemStates.remove(window);
			
			/*
			 * Unregister default window listener
			 */
			window.removeWindowListener(defaultWindowListener);
			window.removeWindowStateListener(defaultWindowStateListener);
			
			/*
			 * Update menus
			 */
			updateWindowMenus();
			updateMenuItemStates(this);
		}
	}
	
	/**
	 * Adds the default window listener and window state listener to the window.
	 * 
	 * @param window the application window
	 */
	private void addDefaultWindowListener(AbstractApplicationWindow window)
	{
		// Only logs. The listeners are attached on whatever thread calls this.
		if(logger.isLoggable(Level.WARNING) && EventQueue.isDispatchThread() == false) {
			logger.log(Level.WARNING, "addDefaultWindowListener called outside of the EDT!");
		}

		window.addWindowListener(defaultWindowListener);
		window.addWindowStateListener(defaultWindowStateListener);
	}
	
	/**
	 * Saves all window positions and states to the current users preference store.
	 */
	public void saveWindowPositions()
	{
		if(logger.isLoggable(Level.WARNING) && EventQueue.isDispatchThread() == false) {
			logger.log(Level.WARNING, "saveWindowPositions called outside of the EDT!");
		}

		for(AbstractApplicationWindow window: applicationWindows)
		{
			saveWindowState(window);
		}
	}
	
	/**
	 * Saves the state of the window.
	 * 
	 * @param window
	 */
	public void saveWindowState(AbstractApplicationWindow window)
	{
		if(logger.isLoggable(Level.WARNING) && EventQueue.isDispatchThread() == false) {
			logger.log(Level.WARNING, "saveWindowPositions(window) called outside of the EDT!");
		}

		Preferences prefs = Starter.getApplication().getPreferences();
        String keyPrefix;
        
        // The prefix must match the one built by restoreSavedWindowState and
        // removeStoredWindowState. For example, an unnamed MainWindow uses "window.MainWindow_x".
        if(window instanceof NamedApplicationWindow) {
        	keyPrefix = "window." + ((NamedApplicationWindow) window).getUniqueName();
        } else {
	        keyPrefix = "window." + window.getClass().getSimpleName();
        }

        /*
         * Remove any multiplier for DPI so we store properly scaled results again
         */
        if(window.isWindowFullScreen() == false)
        {
        	// Values are stored unscaled. For example, x 300 at multiplier 1.5 is saved as 200,
        	// and restoring multiplies it again. Integer truncation may shift values by a pixel.
        	float multiplier = getDPIMultiplier();
	        prefs.putInt(keyPrefix +"_x", (int) (window.getX() / multiplier));
	        prefs.putInt(keyPrefix +"_y", (int) (window.getY() / multiplier));
	        prefs.putInt(keyPrefix +"_w", (int) (window.getSize().width / multiplier));
	        prefs.putInt(keyPrefix +"_h", (int) (window.getSize().height / multiplier));
        }
        else
        {
	        /*
	         * Save values to Java preferences
	         */
	        prefs.putInt(keyPrefix +"_x", Integer.MIN_VALUE);
	        prefs.putInt(keyPrefix +"_y", Integer.MIN_VALUE);
	        prefs.putInt(keyPrefix +"_w", Integer.MIN_VALUE);
	        prefs.putInt(keyPrefix +"_h", Integer.MIN_VALUE);
        }
        
        prefs.putBoolean(keyPrefix +"_fullscreen", window.isWindowFullScreen());
        
        if(logger.isLoggable(Level.FINEST))
        	logger.log(Level.FINEST, "Saved window \""+ window.getTitle() +"\" position and state: x="+ window.getX() +" y="+ window.getY() +" w="+ window.getSize().width +" h="+ window.getSize().height +" state="+ window.getExtendedState() +" fullscreen="+ window.isWindowFullScreen());
	}
	
	/**
	 * Restores the window position and state from the last program execution.
	 * 
	 * @param window
	 */
	public void restoreSavedWindowState(AbstractApplicationWindow window)
	{
		if(logger.isLoggable(Level.WARNING) && EventQueue.isDispatchThread() == false) {
			logger.log(Level.WARNING, "restoreSavedWindowState(window) called outside of the EDT!");
		}
		
		String keyPrefix;
		Preferences prefs = Starter.getApplication().getPreferences();

        if(window instanceof NamedApplicationWindow) {
        	keyPrefix = "window." + ((NamedApplicationWindow) window).getUniqueName();
        } else {
	        keyPrefix = "window." + window.getClass().getCanonicalName().substring(window.getClass().getCanonicalName().lastIndexOf(".") + 1);
        }
        
        /* 
         * Support DPI rescaling. We always store values without any DPI rescaling settings so we apply current
         * DPI settings now.
         */
        float multiplier = getDPIMultiplier();
        
        int x = prefs.getInt(keyPrefix +"_x", Integer.MIN_VALUE);
        int y = prefs.getInt(keyPrefix +"_y", Integer.MIN_VALUE);
        int w = prefs.getInt(keyPrefix +"_w", Integer.MIN_VALUE);
        int h = prefs.getInt(keyPrefix +"_h", Integer.MIN_VALUE);
        boolean isFullscreen = prefs.getBoolean(keyPrefix +"_fullscreen", false);
        
        /*
         * Restore position
         */
        if(x != Integer.MIN_VALUE || y != Integer.MIN_VALUE)
        {
        	// Position is restored when either coordinate was saved.
        	window.setLocation((int) (x * multiplier), (int) (y * multiplier));
        }
        else
        {
        	if(x == Integer.MIN_VALUE && y == Integer.MIN_VALUE && w == Integer.MIN_VALUE && h == Integer.MIN_VALUE) {
        		// With no saved geometry at all, the window is centered on screen.
        		window.setLocationRelativeTo(null);
        	}
        }
        
        /*
         * Restore size of resizable windows
         */
        if(window.isResizable())
        {
	        if(w != Integer.MIN_VALUE || h != Integer.MIN_VALUE) {
	        	window.setSize((int) (w * multiplier), (int) (h * multiplier));
	        }
	        
	        if(isFullscreen)
	        {
	        	// The window is shown and fullscreen is enabled before toggling, so a restored
	        	// fullscreen window is already visible when this returns.
	        	window.setVisible(true);
        		window.setWindowCanFullScreen(true);
	        	window.toggleFullScreen();
	        }
	    }
        
        if(logger.isLoggable(Level.FINEST))
        	logger.log(Level.FINEST, "Restored window \""+ window.getTitle() +"\" position and state: x="+ window.getX() +" y="+ window.getY() +" w="+ window.getSize().width +" h="+ window.getSize().height +" state="+ window.getExtendedState() +" fullscreen="+ isFullscreen);
	}
	
	/**
	 * Removes all stored window state information.
	 * 
	 * @param uniqueName the unique name of the window
	 */
	public void removeStoredWindowState(String uniqueName)
	{
		Preferences prefs = Starter.getApplication().getPreferences();
		String keyPrefix = "window." + uniqueName;
		// Also removes "_multiplier", a key that saveWindowState never writes.
		prefs.remove(keyPrefix +"_multiplier");
		prefs.remove(keyPrefix +"_x");
		prefs.remove(keyPrefix +"_y");
		prefs.remove(keyPrefix +"_w");
		prefs.remove(keyPrefix +"_h");
		prefs.remove(keyPrefix +"_fullscreen");
	}
	
	/**
	 * Removes all stored window state information.
	 * 
	 * @param window
	 */
	public void removeStoredWindowState(AbstractApplicationWindow window)
	{
		String uniqueName;
		
        if(window instanceof NamedApplicationWindow) {
        	uniqueName = ((NamedApplicationWindow) window).getUniqueName();
        } else {
	        uniqueName = window.getClass().getCanonicalName().substring(window.getClass().getCanonicalName().lastIndexOf(".") + 1);
        }
        
        removeStoredWindowState(uniqueName);
	}
	
	/**
	 * Returns true if state information for the given window is available.
	 * 
	 * @param uniqueName the unique name of the window
	 * 
	 * @return true if state information is available, false otherwise
	 */
	public boolean isStoredWindowStateAvailable(String uniqueName)
	{
		Preferences prefs = Starter.getApplication().getPreferences();
		String keyPrefix = "window." + uniqueName;
		// Only the "_x" key is checked. A fullscreen save still counts as available because
		// MIN_VALUE is stored there.
		return prefs.get(keyPrefix +"_x", null) != null;
	}
	
	/**
	 * Returns true if state information for the window is availale.
	 * 
	 * @param window the window object
	 * 
	 * @return true if state is available, false otherwise
	 */
	public boolean isStoredWindowStateAvailable(AbstractApplicationWindow window)
	{
		String uniqueName;
		
        if(window instanceof NamedApplicationWindow) {
        	uniqueName = ((NamedApplicationWindow) window).getUniqueName();
        } else {
	        uniqueName = window.getClass().getSimpleName();
        }
        
        return isStoredWindowStateAvailable(uniqueName);
	}
	
	/**
	 * Update an existing JMenuBar.
	 * 
	 * @param menuBar the JMenuBar to update
	 */
	private void updateJMenuBar(JMenuBar menuBar)
	{
		List<Menu> menuList = getMenuConfiguration().getMenuBarConfiguration().getMenu();
		int numHiddenMenus = 0;
		boolean isMacOS = Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS;
		
		/*
		 * On Mac OS menus of the type APPLICATION are not part of the menu bar.
		 */
		if (isMacOS) {
			for (Menu menu : menuList) {
				if (menu.getType() == MenuType.APPLICATION) {
					numHiddenMenus++;
				}
			}
		}
		
		// When the number of visible menus differs, the bar is rebuilt. Otherwise the existing
		// JMenu objects are refilled in place. For example, 5 configured menus including one
		// application menu on macOS must leave 4 in the bar.
		if(menuBar.getMenuCount() != menuList.size() - numHiddenMenus)
		{
			/* Remove and recreate all menus if the menu count has changed */
			menuBar.removeAll();
			populateMenuBar(menuBar);
			return;
		}
		
		int numSkippedMenus = 0;
		for(int i = 0; i < menuList.size(); i++)
		{
			if(isMacOS && menuList.get(i).getType() == MenuType.APPLICATION) {
				numSkippedMenus++;
				continue;
			}
			
			// Subtracting the skipped menus maps a configuration index to its position in the menu
			// bar.
			menuBar.getMenu(i - numSkippedMenus).removeAll();
			populateMenu((JExtendedMenu) menuBar.getMenu(i - numSkippedMenus), menuList.get(i).getEntry());
		}
	}
	
	/**
	 * Creates a JMenuBar for application windows.
	 * 
	 * @return the created JMenuBar
	 */
	private JMenuBar createJMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		populateMenuBar(menuBar);
		return menuBar;
	}

	/**
	 * Populates the JMenuBar with items specified by the menu configuration.
	 * 
	 * @param menuBar the JMenuBar to populate
	 */
	private void populateMenuBar(JMenuBar menuBar)
	{
		for(Menu menuInfo: getMenuConfiguration().getMenuBarConfiguration().getMenu())
		{
			/*
			 * Build menu structure
			 */
			JExtendedMenu menu = new JExtendedMenu();
			menu.setName(menuInfo.getId());
			
			if(menuInfo.getType() != null)
			{
				switch(menuInfo.getType())
				{
					case APPLICATION:
						// Outside macOS the application menu is a normal menu. On macOS it is left
						// out of the bar, and its entries only register the About, Preferences and
						// Quit handlers.
						if(Starter.getApplication().getPlatform() != AbstractApplication.Platform.MACOS) {
							menu.setMenuType(JExtendedMenu.MenuType.APPLICATION);
						} else {
							/* Register special handlers */
							registerSpecialMenuHandlers(menuInfo);
							
							/* Don't add application menu for Mac OS X */
							continue;
						}
						break;
					case HELP:
						menu.setMenuType(JExtendedMenu.MenuType.HELP);
						break;
					case WINDOW:
						menu.setMenuType(JExtendedMenu.MenuType.WINDOW);
						break;
					default:
						menu.setMenuType(JExtendedMenu.MenuType.DEFAULT);
						break;
				}
			}

            menu.setText(Starter.getApplication().getLocalizedString(menuInfo.getLabel()));
            
            populateMenu(menu, menuInfo.getEntry());
            menuBar.add(menu);
		}
	}
	
	/**
	 * Populates a JMenu with items as specified by a entry list.
	 * 
	 * @param menu        the JMenu to populate
	 * @param menuEntries the list of entries to add
	 */
	private void populateMenu(JExtendedMenu menu, List<Entry> menuEntries)
	{
		/*
		 * Handler classes of window entries, so these windows are not
		 * listed a second time in the window menu.
		 */
		List<String> windowHandlerClasses = new ArrayList<String>();
		
		for(Entry entry: menuEntries)
		{
			String label;
			JMenuItem item = null;
			
			if(entry.getLabel() != null) {
				label = Starter.getApplication().getLocalizedString(entry.getLabel());
			} else if(entry.getText() != null) {
				label = entry.getText();
			} else {
				label = null; /* Separators don't have labels */
			}
			
			if(EntryType.SEPARATOR.equals(entry.getType()))
			{
				menu.addSeparator();
				continue;
			}
			
			if(EntryType.CHECKBOX.equals(entry.getType()))
			{
				item = new JCheckBoxMenuItem(label);
			}
			else if(EntryType.WINDOW.equals(entry.getType()))
			{
				item = new JWindowMenuCheckBoxMenuItem(label);
				
				// Handler classes are remembered so that these windows are not listed again in the
				// dynamic part below.
				if(entry.getHandlerClass() != null) {
					windowHandlerClasses.add(entry.getHandlerClass());
					
					/* Set default window name */
					for(AbstractApplicationWindow window: applicationWindows)
					{
						if(entry.getHandlerClass().equals(window.getClass().getCanonicalName())) {
							setWindowMenuItemText(item, window);
							break;
						}
					}
				}
			}
			else if(EntryType.SUBMENU.equals(entry.getType()))
			{
				JExtendedMenu subMenu = new JExtendedMenu(label);
				subMenu.setName(entry.getId());
				subMenu.setMenuType(JExtendedMenu.MenuType.SUBMENU);
				
				populateMenu(subMenu, entry.getEntry());
				
				item = subMenu;
			}
			else
			{
				item = new JMenuItem(label);
			}
			
			/*
			 * We use the name field for the menu ID
			 */
			item.setName(entry.getId());
			
			/*
			 * Adds the default menu item action listener
			 */
			item.addActionListener(menuItemActionListener);

			/*
			 * Add menu item to menu
			 */
			menu.add(item);
			
			if(entry.getAccelerator() != null)
				setAcceleratorForMenuItem(item, entry.getAccelerator());
		}

		/*
		 * Add other windows to window menu. This menu is populated dynamically according
		 * to the registered windows.
		 */
		if(menu.getMenuType().toString().equals(JExtendedMenu.MenuType.WINDOW.toString()))
		{
			// Stays true while the separator is still pending. One separator goes before the first
			// dynamic window item, and only if the menu already has items.
			Boolean separatorAdded = true;
			
			for(AbstractApplicationWindow window: applicationWindows)
			{
				/*
				 * Do not add window items which we already added
				 */
				if(windowHandlerClasses.contains(window.getClass().getCanonicalName()))
					continue;
				
				if(separatorAdded && menu.getItemCount() > 0) {
					menu.addSeparator();
					separatorAdded = false;
				}
				
				JWindowMenuCheckBoxMenuItem windowMenuItem = new JWindowMenuCheckBoxMenuItem(window.getTitle());
				windowMenuItem.setWindow(window);
				windowMenuItem.addActionListener(menuItemActionListener);
				menu.add(windowMenuItem);
				
				setWindowMenuItemText(windowMenuItem, window);
			}
		}
	}

	/**
	 * Sets an accelerator for a menu item from a configuration file
	 * string.
	 * 
	 * @param item             the menu item
	 * @param acceleratorInfo  a string from the configuration file
	 */
	private void setAcceleratorForMenuItem(JMenuItem item, String acceleratorInfo)
	{
		String shortcut = acceleratorInfo.trim();

		try
		{
			// The platform menu shortcut key, Command on macOS and Control elsewhere, is always
			// part of the accelerator.
			int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			
			/*
			 * Do we use a character accelerator?
			 */
			if(shortcut.startsWith("\"") && shortcut.endsWith("\""))
			{
				// "\"N\"" binds the character N. Empty quotes set no accelerator.
				if(shortcut.length() > 2)
					item.setAccelerator(KeyStroke.getKeyStroke(shortcut.charAt(1), modifier));
				
				return;
			}
			
			/*
			 * First check if we have a modifier key
			 */
			if(shortcut.indexOf("+") != -1)
			{
				// The non-modifier part must be a KeyEvent field name, for example "SHIFT+VK_S".
				// Parts are upper-cased here, but a value without "+" is used as written. An
				// unknown name prints NoSuchFieldException and sets no accelerator.
				String[] parts = shortcut.split("\\+");
				
				for(String part: parts)
				{
					part = part.toUpperCase();
					
					if(part.equals("SHIFT"))
					{
						modifier |= InputEvent.SHIFT_MASK;
					}
					else if(part.equals("CTRL"))
					{
						modifier |= InputEvent.CTRL_MASK;
					}
					else if(part.equals("ALT"))
					{
						modifier |= InputEvent.ALT_MASK;
					}
					else
					{
						shortcut = part;
					}
				}
			}
			
			// The field is static, so the object argument to getInt is ignored.
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.class.getField(shortcut).getInt(Integer.class), modifier));
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	private void registerSpecialMenuHandlers(Menu menuInfo)
	{
		if(specialMenuBarHandlersRegistered)
			return;
		
		specialMenuBarHandlersRegistered = true;

		for(Entry entry: menuInfo.getEntry())
		{
			if(entry.getType() != EntryType.SEPARATOR)
			{
				/*
				 * Register about, preferences and quit handlers
				 */
				try
				{
					/*
					 * Agents only get the quit handler
					 */
					if(Starter.getApplication().isAgent() == false) {
						if(ABOUT_MENUITEM_ID.equals(entry.getId()))
						{
							// Handlers are public no-argument methods looked up by name on the
							// listener's class. A missing method is printed and skipped.
							MacOSAdapter.setAboutHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handleAbout", (Class<?>[]) null));
						}
						else if(PREFERENCES_MENUITEM_ID.equals(entry.getId()))
						{
							MacOSAdapter.setPreferencesHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handlePreferences", (Class<?>[]) null));
						}
					}
					
					if(QUIT_MENUITEM_ID.equals(entry.getId()))
					{
						MacOSAdapter.setQuitHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handleQuit", (Class<?>[]) null));
					}
				}
				catch(SecurityException e)
				{
					e.printStackTrace();
				}
				catch(NoSuchMethodException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Update window menu item text and display state.
	 * 
	 * @param item
	 * @param window
	 */
	private void setWindowMenuItemText(JMenuItem item, AbstractApplicationWindow window)
	{
		item.setSelected(window.isActive() && window.isVisible());
		// The diamond is added to the item's current text, which relies on items being freshly
		// created on each rebuild so the prefix is not repeated.
		if((window.getExtendedState() & JFrame.ICONIFIED) > 0) {
			item.setText("\u25c6 " + item.getText());
		}
	}
	
	/**
	 * Shows a window by bringing it in front (if it's not visible) and setting the focus to it.
	 * 
	 * @param window the window to show
	 */
	public void showWindow(AbstractApplicationWindow window)
	{
		// Saved state is restored only when the window is not yet visible.
		showWindow(window, window.isVisible() == false);
	}

	/**
	 * Shows a window by bringing it in front and setting the focus to it.
	 * 
	 * @param window       the window to show
	 * @param restoreState if true, the window position and state will be restored from the application preferences 
	 */
	public void showWindow(AbstractApplicationWindow window, boolean restoreState)
	{
		boolean alwaysOnTop;

		if(restoreState) {
			/*
			 * Show and position window according to saved window state
			 */
			restoreSavedWindowState(window);
		}
		
		/*
		 * Set Mac OS X to make this process the frontmost process
		 */
        if(Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
	        MacOSAdapter.requestForeground();
        }

        alwaysOnTop = window.isAlwaysOnTop();
        window.setVisible(true);
        // Setting always-on-top briefly forces the window to the front. The previous setting is
        // restored right after.
        window.setAlwaysOnTop(true);
        window.toFront();
        window.requestFocus();
        window.setAlwaysOnTop(alwaysOnTop);
        
        updateWindowMenus();
	}

	/**
	 * Returns true if the menu item is currently enabled.
	 * 
	 * @param id the id of the menu item
	 * 
	 * @return true if enabled or false if disabled
	 */
	public boolean isMenuItemEnabled(String id)
	{
		return isMenuItemEnabled(null, id);
	}
	
	/**
	 * Returns true if the menu item is currently enabled.
	 * 
	 * @param target the target frame or null for the whole application
	 * @param id     the id of the menu item
	 * 
	 * @return true if enabled or false if disabled
	 */
	public boolean isMenuItemEnabled(Object target, String id)
	{
		// A stored override wins. Otherwise the configured flag is used, and an unknown ID counts
		// as disabled.
		if(hasCustomMenuItemState(target, id)) {
			return getCustomMenuItemState(target, id, false);
		}
		
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if(entry != null) {
			return entry.isEnabled() != null ? entry.isEnabled() : false;
		}
		
		return false;
	}
	
	/**
	 * Returns true if the checkbox menu item is currently checked.
	 * 
	 * @param target the target frame or null for the whole application
	 * @param id     the id of the menu item
	 * 
	 * @return true if checked
	 */
	public boolean isMenuItemChecked(Object target, String id)
	{
		return getCustomCheckBoxMenuItemState(target, id, false);
	}
	
	/**
	 * Changes the checked state of the menu with the id.
	 * 
	 * @param id      the id of the item to change
	 * @param checked the new checked state
	 */
	public void setMenuItemChecked(String id, boolean checked)
	{
		setMenuItemChecked(null, id, checked);
	}
	
	/**
	 * Changes the checked state of the menu with the id.
	 * 
	 * @param target  the target frame or null for the whole application
	 * @param id      the id of the item to change
	 * @param checked the new checked state
	 */
	public void setMenuItemChecked(MenuContainer target, String id, boolean checked)
	{
		setMenuItemChecked(target, id, checked, true);
	}
	
	private void setMenuItemChecked(MenuContainer target, String id, boolean checked, boolean addToEntryList)
	{
		Object objectToSearch = null;

		/*
		 * Make sure we have a valid ID
		 */
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if(entry != null)
		{
			/*
			 * Store checked state for this window
			 */
			if(addToEntryList)
			{
				/*
				 * Store the state for the application if no target is given
				 */
				MenuContainer stateTarget = target;
				// A null target stores the state application-wide, and the displayed items are
				// then updated in every menu bar.
				if(stateTarget == null) {
					stateTarget = this;
				}
				
				if(checkBoxMenuItemStates.containsKey(stateTarget) == false) {
					checkBoxMenuItemStates.put(stateTarget, new HashMap<String, Boolean>());
				}
				
				checkBoxMenuItemStates.get(stateTarget).put(id, checked);
			}
			
			/*
			 * Update menu and all sub menus
			 */
			Collection<?> itemList = getJMenuItemsByID(target, id);
			if(itemList != null)
			{
				for(Object item: itemList)
				{
					((JMenuItem) item).setSelected(checked);
				}
			}
		}
		else
		{
			if(logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "No menu item found with id=\""+ id +"\"");
		}
	}
	
	/**
	 * Enables a menu item.
	 * 
	 * @param id the id of the item to change
	 */
	public void enableMenuItem(String id)
	{
		setMenuItemEnabled(null, id, true);
	}
	
	/**
	 * Enables a menu item.
	 * 
	 * @param target the target frame or null for the whole application
	 * @param id     the id of the item to change
	 */
	public void enableMenuItem(MenuContainer target, String id)
	{
		setMenuItemEnabled(target, id, true);
	}
	
	/**
	 * Disables a menu item.
	 * 
	 * @param id the id of the item to change
	 */
	public void disableMenuItem(String id)
	{
		setMenuItemEnabled(null, id, false);
	}
	
	/**
	 * Disables a menu item.
	 * 
	 * @param target the target frame or null for the whole application
	 * @param id     the id of the item to change
	 */
	public void disableMenuItem(MenuContainer target, String id)
	{
		setMenuItemEnabled(target, id, false);
	}
	
	/**
	 * Enables or disables a menu item.
	 * 
	 * @param id      the id of the item to change
	 * @param enabled the new enabled state
	 */
	public void setMenuItemEnabled(String id, boolean enabled)
	{
		setMenuItemEnabled(null, id, enabled);
	}
	
	/**
	 * Enables or disables a menu item.
	 * 
	 * @param target  the target frame or null for the whole application
	 * @param id      the id of the item to change
	 * @param enabled the new enabled state
	 */
	public void setMenuItemEnabled(MenuContainer target, String id, boolean enabled)
	{
		setMenuItemEnabled(target, id, enabled, true);
	}
	
	private void setMenuItemEnabled(MenuContainer target, String id, boolean enabled, boolean addToEntryList)
	{
		Object objectToSearch = null;
		
		/*
		 * Make sure we have a valid ID
		 */
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if(entry != null)
		{
			if(addToEntryList)
			{
				/*
				 * Store the state for the application if no target is given
				 */
				MenuContainer stateTarget = target;
				if(stateTarget == null) {
					stateTarget = this;
				}
				
				if(menuItemStates.containsKey(stateTarget) == false) {
					menuItemStates.put(stateTarget, new HashMap<String, Boolean>());
				}
				
				menuItemStates.get(stateTarget).put(id, enabled);
			}
			
			/*
			 * Update menu and all sub menus
			 */
			Collection<?> itemList = getJMenuItemsByID(target, id);
			if(itemList != null)
			{
				for(Object item: itemList)
				{
					((JMenuItem) item).setEnabled(enabled);
				}
			}
		}
		else
		{
			if(logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "No menu item found with id=\""+ id +"\"");
		}
	}
	
	/**
	 * Returns a list of found components with the given ID. If the id is not valid or
	 * no matches were found, the list will be empty.
	 * 
	 * @param target the target frame or null for the whole application
	 * @param id     the id of the item to change
	 *  
	 * @return a list of found menu items
	 */
	private List<JMenuItem> getJMenuItemsByID(Object target, String id)
	{
		List<JMenuItem> itemList = new ArrayList<JMenuItem>();
		Collection<JMenuBar> menuList;
		
		// A null target searches all menu bars. A target without a menu bar yields an empty list.
		if(target == null)
		{
			menuList = applicationMenus.values();
		}
		else
		{
			menuList = new ArrayList<JMenuBar>();
			JMenuBar menuBar = applicationMenus.get(target);
			
			if(menuBar == null) {
				if(logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "Could not get menu items by id (\""+ id +"\") because the specified target has no menu.");
				
				return itemList;
			}
			
			menuList.add(menuBar);
		}
		
		for(Object menuBarObject: menuList)
		{
			int numberOfJMenuBarChildren = ((JMenuBar) menuBarObject).getMenuCount();
			JMenu menu;
			
			for(int i = 0; i < numberOfJMenuBarChildren; i++)
			{
				/*
				 * Check all children of the menu bar
				 */
				menu = (JMenu) ((JMenuBar) menuBarObject).getMenu(i);
				itemList.addAll(findJMenuItemsByIDInJMenu(id, menu));
			}
		}
		
		if(logger.isLoggable(Level.WARNING) && itemList.size() == 0) {
			Entry entry = getMenuConfiguration().getEntryByID(id);
			if(entry == null) {
				logger.log(Level.WARNING, "No menu item found with id=\""+ id +"\"");
			}
        }
		
		return itemList;
	}
	
	/**
	 * Returns a list of found components with the given ID inside the given component.
	 * 
	 * @param id        the id of the menu item to search for
	 * @param container the container to search in (as well as recursively in all sub menus)
	 *  
	 * @return a list of found menu items
	 */
	private List<JMenuItem> findJMenuItemsByIDInJMenu(String id, JMenu container)
	{
		List<JMenuItem> itemList = new ArrayList<JMenuItem>();
		
		int numberOfJMenuChildren = container.getItemCount();
		JMenuItem containedItem;
		for(int j = 0; j < numberOfJMenuChildren; j++)
		{
			/*
			 * Check all children of the menu
			 */
			containedItem = container.getItem(j);
			if(containedItem != null)
			{
				if(containedItem instanceof JMenu) {
					/*
					 * Search in this sub menu recursively
					 */
					itemList.addAll(findJMenuItemsByIDInJMenu(id, (JMenu) containedItem));
				}
				
				// JMenu is itself a JMenuItem, so a submenu matching the ID is returned along with
				// any matches inside it.
				if(id.equals(containedItem.getName()))
				{
					itemList.add(containedItem);
				}
			}
		}
		
		return itemList;
	}
	
	/**
	 * Returns the class name of the handler class for the menu item.
	 * 
	 * @param id the ID of the item
	 * 
	 * @return the handler class name or null if not found
	 */
	public String getHandlerClassForMenuByID(String id)
	{
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if(entry != null) {
			return entry.getHandlerClass();
		}
		
	    return null;
	}

	/**
	 * Returns the name of the handler method for the menu item.
	 * 
	 * @param id the ID of the item
	 * 
	 * @return the handler method name or null if not found
	 */
	public String getHandlerMethodForMenuByID(String id)
	{
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if(entry != null) {
			return entry.getHandlerMethod();
		}
		
	    return null;
	}

	/**
	 * Returns the user data for the menu item as specified in the configuration file.
	 * 
	 * @param id the ID of the item
	 * 
	 * @return the user data or null if not found
	 */
	public String getDataForMenuByID(String id)
	{
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if(entry != null) {
			return entry.getData();
		}
		
	    return null;
	}
	
	/**
	 * Requests to close all windows.
	 */
	public void closeWindows()
	{
        for(AbstractApplicationWindow currentWindow: applicationWindows)
        {
        	// WINDOW_CLOSING is queued rather than handled here, so each window's own listeners
        	// decide whether to close. Unregistering happens after this loop.
        	currentWindow.getToolkit().getSystemEventQueue().postEvent(
                new WindowEvent(currentWindow, WindowEvent.WINDOW_CLOSING));
        }
	}

	/**
	 * Requests to close the current window.
	 */
	public void closeCurrentWindow()
	{
		AbstractApplicationWindow currentWindow = getFrontmostWindow();
		if(currentWindow != null)
		{
			currentWindow.getToolkit().getSystemEventQueue().postEvent(
                new WindowEvent(currentWindow, WindowEvent.WINDOW_CLOSING));
		}
	}

	/**
	 * Minimize the current window.
	 */
	public void minimizeCurrentWindow()
	{
        for(AbstractApplicationWindow currentWindow: applicationWindows)
        {
        	if(currentWindow.isVisible() && currentWindow.isActive()) {
        		// Adding ICONIFIED with a bitwise OR keeps the other state bits, such as
        		// maximized.
        		currentWindow.setExtendedState(currentWindow.getExtendedState() | JFrame.ICONIFIED);
        		break;
        	}
        }
	}

	/**
	 * Zooms the current window.
	 */
	public void zoomCurrentWindow()
	{
        /*
         * Set zoomed state to active window
         */
        for(AbstractApplicationWindow currentWindow: applicationWindows)
        {
        	if(currentWindow.isVisible() && currentWindow.isActive()) {
        		currentWindow.setExtendedState(currentWindow.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        		break;
        	}
        }
	}

	/**
	 * Brings the next window of the registered application windows to the front
	 * and sets the focus to it. The order is the order of registration.
	 */
	public void showNextWindow()
	{
		AbstractApplicationWindow activeWindow = null;
		
        // Windows cycle in registration order and wrap to the first. Nothing happens when no
        // registered window is active.
        for(AbstractApplicationWindow currentWindow: applicationWindows)
        {
        	/*
        	 * Show next window if active window was already found (the previously found
        	 * window). 
        	 */
        	if(activeWindow != null) {
        		showWindow(currentWindow, false);
        		return;
        	}
        	
        	/*
        	 * Remember active window. It must be visible as well, otherwise we could get
        	 * a currently hidden window here.
        	 */
        	if(currentWindow.isVisible() && currentWindow.isActive()) {
        		activeWindow = currentWindow;
        	}
        }
        
        /*
         * Last window reached, continue with the first one
         */
        if(activeWindow != null) {
        	showWindow(applicationWindows.get(0), false);
        }
	}

	/**
	 * @return the currently active menu configuration
	 */
	public MenuConfiguration getMenuConfiguration()
	{
		return menuConfiguration;
	}

	/**
	 * Returns the default font for the given size.
	 * 
	 * @param size the display size of the font
	 * 
	 * @return the font object
	 */
	public Font getFont(UIManager.FontSize size)
	{
		return getFont(size, Font.PLAIN);
	}
	
	/**
	 * Returns the default application font for the given size and style.
	 * 
	 * @param size  the display size of the font
	 * @param style the font style
	 * 
	 * @return the font object
	 */
	public Font getFont(UIManager.FontSize size, int style)
	{
		switch(size)
		{
			case LARGE:
				// Sizes derive from the default JLabel font. With 13 pt, LARGE is 15 and SMALL is
				// 11, and MEDIUM is 11 on macOS but 13 elsewhere.
				return new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize() + 2);
			case DEFAULT:
				return new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize());
			case MEDIUM:
				if(Starter.getApplication().getPlatform() ==  AbstractApplication.Platform.MACOS) {
					return new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize() - 2);
				} else {
					return new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize());
				}
			case SMALL:
				return new Font(fontLabel.getFont().getName(), style, fontLabel.getFont().getSize() - 2);
			default:
				return fontLabel.getFont();
		}
	}
}
