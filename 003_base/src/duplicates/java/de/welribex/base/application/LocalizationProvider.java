package de.welribex.base.application;

import java.util.ResourceBundle;

/**
 * Defines a generic provider for localized strings.
 */
public interface LocalizationProvider {
  /**
   * Returns the string resource bundle.
   * 
   * @return the resources
   */
  public ResourceBundle getStringResourceBundle();

  /**
   * Returns the ID resource bundle.
   * 
   * @return the resources
   */
  public ResourceBundle getIDResourceBundle();

  /**
   * Checks if the localized string for the given key exists.
   * 
   * @param key
   *          non platform dependent key
   * @return true if the localized string for the given key exists, false otherwise
   */
  public boolean existsLocalizedString(String key);

  /**
   * Returns the localized string for the given key.<br>
   * If there is a platform specific string (key_mac, ...) it is returned, otherwise the key is
   * taken as given.
   * 
   * @param key
   *          non platform dependent key
   * @return the localized string
   */
  public String getLocalizedString(String key);

  /**
   * Returns the localized string for the given key.<br>
   * If there is a platform specific string (key_mac, ...) it is returned, otherwise the key is
   * taken as given.
   * 
   * @param key
   *          non platform dependent key
   * @param params
   *          the string parameters
   * @return the localized string
   */
  public String getLocalizedString(String key, Object... params);
}
