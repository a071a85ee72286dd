package de.welribex.ttd.plugin.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Provides the methods to be able to configure a specific instance of an action.
 */
public interface ActionConfigurator {

	/**
	 * Gets the content pane containing the view of this configurator.
	 *
	 * @return Returns the pane containing the view of this configurator.
	 */
	JPanel getContentPane();

	/**
	 * Gets a {@link ConfiguratorContext} which gives you access to particular context based components.
	 *
	 * @return Returns the current {@link ConfiguratorContext}.
	 */
	ConfiguratorContext getConfiguratorContext();

	/**
	 * Sets the configuration that is to be edited.
	 *
	 * @param configuration A {@link Map} of keys and values representing the configuration.
	 */
	void setConfiguration(Map<String, Object> configuration);

	/**
	 * Gets the updated configuration as set up in the UI.
	 *
	 * @return Returns a {@link Map} of keys and values representing the configuration.
	 */
	Map<String, Object> getConfiguration();

	/**
	 * Gets the validation errors of the current configuration.
	 *
	 * @return Returns the list of validation errors.
	 */
	List<String> getValidationErrors();
}
