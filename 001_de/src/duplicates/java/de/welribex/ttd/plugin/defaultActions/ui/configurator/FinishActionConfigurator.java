/*
 * Gives a configurator that holds no settings at all: setConfiguration ignores its input,
 * getConfiguration returns a new empty HashMap on every call, and getValidationErrors returns
 * null.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishActionConfigurator extends AbstractLocalizedActionConfigurator {
	public FinishActionConfigurator(ConfiguratorContext context) {
		super(context);
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
		
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		return new HashMap<String, Object>();
	}
}
