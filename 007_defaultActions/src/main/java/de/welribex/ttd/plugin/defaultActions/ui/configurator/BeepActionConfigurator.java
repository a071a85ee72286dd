package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

/**
 * Adds no fields or UI; it only passes the context to the superclass.
 */
public class BeepActionConfigurator extends AbstractLocalizedActionConfigurator {
	
	public BeepActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}

}
