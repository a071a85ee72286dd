/*
 * Configurator for an action with nothing to set: no controls are added, setConfiguration discards
 * its input, getConfiguration hands back a fresh empty map each time, and getValidationErrors
 * gives null rather than a list.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configurator UI for {@link BeepAction}.
 */
public class BeepActionConfigurator extends AbstractLocalizedActionConfigurator {

	public BeepActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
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
		Map<String, Object> configuration = new HashMap<String, Object>();
		return configuration;
	}
}
