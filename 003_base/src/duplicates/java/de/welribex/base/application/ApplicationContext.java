package de.welribex.base.application;

import de.welribex.base.ui.UIManager;

/**
 * Defines a generic context for managing application state.
 */
public interface ApplicationContext<T extends AbstractApplication> {
  /**
   * Returns the application instance for this context.
   * 
   * @return the application instance for this context
   */
  public T getApplication();

  /**
   * Returns the provider for localized strings.
   * 
   * @return the provider for localized strings
   */
  public LocalizationProvider getLocalizationProvider();

  /**
   * Returns the ui manager for the context.
   * 
   * @return the UI manager instance
   */
  public UIManager getUIManager();
}
