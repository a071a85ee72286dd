package de.welribex.base.application;

import de.welribex.base.ui.UIManager;
import de.welribex.system.Platform;

/**
 * Interface for an application context.<br>
 * <p>
 * The application context provides access to specific
 * information about the application which can then passed by a common
 * concept like with {@link java.util.ResourceBundle}. This provides an encapsulated
 * access for specific services, data and other.
 */
public interface ApplicationContext<T extends AbstractApplication<?>> {
    /**
     * Returns the application.
     *
     * @return The application.
     */
    public T getApplication();

    /**
     * Returns the localization provider.
     *
     * @return The localization provider.
     */
    public LocalizationProvider getLocalizationProvider();

    /**
     * Returns the UI manager.
     *
     * @return The UI manager.
     */
    public UIManager getUIManager();

    /**
     * Returns the platform of the application.
     *
     * @return The platform.
     */
    public Platform getPlatform();
}
