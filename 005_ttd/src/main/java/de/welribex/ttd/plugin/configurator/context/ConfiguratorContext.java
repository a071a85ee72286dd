package de.welribex.ttd.plugin.configurator.context;

import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.UIManager;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;
import de.welribex.ttd.plugin.ui.toolbox.UIToolbox;

import java.util.List;

/**
 * This class provides access to the most important components of the application at runtime.
 */
public interface ConfiguratorContext {

	/**
	 * Gets an arbitrary object for the specified service id.
	 *
	 * @param serviceId
	 * @return Returns the object that is associated with the specified <code>serviceId</code>.
	 */
	Object get(String serviceId);

	/**
	 * Gets the platform the plugin is running on.
	 *
	 * @return Returns the current platform.
	 */
	Platform getPlatform();

	/**
	 * Gets an instance of the current {@link UIToolbox}, which provides operations on
	 * {@link javax.swing.JComponent}s and some basic components itself.
	 *
	 * @return Returns an instance of {@link UIToolbox}.
	 */
	UIToolbox getUIToolbox();

	/**
	 * Gets an instance of the current {@link UIManager}, which offers general operations on UI
	 * components like forcing them to update.
	 *
	 * @return Returns the current {@link UIManager}.
	 */
	UIManager getUIManager();

	/**
	 * Gets the {@link VariableTextPaneWrapper}s registered with this {@link ConfiguratorContext}.
	 *
	 * @return Returns a {@link List} of registered {@link VariableTextPaneWrapper}s.
	 */
	List<VariableTextPaneWrapper> getRegisteredVariableTextPaneWrappers();
}
