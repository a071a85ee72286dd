package de.welribex.base.configuration.menuConfig;

import de.welribex.base.Starter;
import de.welribex.base.configuration.menuConfig.jaxb.model.Entry;
import de.welribex.base.configuration.menuConfig.jaxb.model.Menu;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuBar;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * Menu bar configuration.
 * 
 */
public class MenuConfiguration {
  /**
   * Logger instance.
   */
  private final Logger logger = Logger.getLogger(MenuConfiguration.class.getName());

  /**
   * Menu bar configuration.
   */
  private MenuBar menuBarConfiguration = null;

  /**
   * Last found entry for search caching.
   */
  private Entry lastEntry = null;

  /**
   * Last id for search caching.
   */
  private String lastId = null;

  /**
   * Returns the menu bar configuration.
   * 
   * @return the configuration
   */
  public MenuBar getMenuBarConfiguration() {
    // The configuration is read on first access and kept for all later calls.
    if (menuBarConfiguration == null) {
      logger.log(Level.FINER, "Reading menu bar configuration...");
      menuBarConfiguration = readMenuBarConfiguration();
    }

    return menuBarConfiguration;
  }

  /**
   * Reads the menu bar configuration from resources.
   * 
   * @return the config
   */
  private MenuBar readMenuBarConfiguration() {
    MenuBar result = null;

    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(MenuBar.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      // The resource name comes from the platform enum name, for example
      // "/resources/config/MenuConfig_MACOS.xml". Starter.getApplication() must already be set, so
      // this depends on startApplication having run.
      try (InputStream inStream = getClass().getResourceAsStream(
          "/resources/config/MenuConfig_" + Starter.getApplication().getPlatform() + ".xml")) {
        result = jaxbUnmarshaller.unmarshal(new StreamSource(inStream), MenuBar.class).getValue();
      }
    } catch (IOException | JAXBException e) {
      logger.log(Level.SEVERE, "Unable to load menu configuration!", e);
      // Any read or parse failure ends the process with status 1.
      System.exit(1);
    }

    return result;
  }

  /**
   * Returns all entries of the menu with the given id.
   * 
   * @param menuID
   *          the menu id
   * @return the entries or an empty list
   */
  public List<Entry> getEntriesForMenuWithID(String menuID) {
    for (Menu menu : getMenuBarConfiguration().getMenu()) {
      // The first menu with a matching id wins. A null menuID throws a NullPointerException.
      if (menuID.equals(menu.getId())) {
        return menu.getEntry();
      }
    }

    // A new empty list is returned on every miss.
    return new ArrayList<Entry>();
  }

  /**
   * Returns all entries of the menu of the given type.
   * 
   * @param menuType
   *          the menu type
   * @return the entries or an empty list
   */
  public List<Entry> getEntriesForMenuType(MenuType menuType) {
    for (Menu menu : getMenuBarConfiguration().getMenu()) {
      if (menu.getType() == menuType) {
        return menu.getEntry();
      }
    }

    return new ArrayList<Entry>();
  }

  /**
   * Returns the entry with the given id.
   * 
   * @param id
   *          the entry id
   * @return the entry or null
   */
  public Entry getEntryByID(String id) {
    // Only the last successful lookup is cached. Misses leave the cache unchanged, and a null id
    // throws a NullPointerException.
    if (id.equals(lastId)) {
      // provide cached last hit
      return lastEntry;
    }

    List<Menu> menus = getMenuBarConfiguration().getMenu();
    for (Menu menu : menus) {
      Entry resultEntry = getEntryByID(menu.getEntry(), id);

      if (resultEntry != null) {
        lastId = id;
        lastEntry = resultEntry;

        return resultEntry;
      }
    }

    return null;
  }

  /**
   * Returns the entry with the given id in "childEntries". Recursively searches into those child
   * entries if no match was found.
   * 
   * @param childEntries
   *          entry list to search
   * @param id
   *          the entry id
   * @return the entry or null
   */
  private Entry getEntryByID(List<Entry> childEntries, String id) {
    if (childEntries != null) {
      // The search is depth-first: each entry is checked before its children, and its children
      // before later siblings. The first match is returned.
      for (Entry entry : childEntries) {
        if (id.equals(entry.getId())) {
          return entry;
        }

        Entry resultEntry = getEntryByID(entry.getEntry(), id);
        if (resultEntry != null) {
          return resultEntry;
        }
      }
    }

    return null;
  }
}
