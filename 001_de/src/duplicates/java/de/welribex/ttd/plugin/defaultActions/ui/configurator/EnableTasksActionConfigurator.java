/*
 * Supplies a configurator with no controls of its own: setConfiguration ignores its map, and
 * getConfiguration and getValidationErrors both return null instead of a map or list.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.List;
import java.util.Map;

public class EnableTasksActionConfigurator extends
		AbstractLocalizedActionConfigurator {
	public EnableTasksActionConfigurator(ConfiguratorContext context) {
		super(context);
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		return null;
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
}
