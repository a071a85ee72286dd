/*
 * Passes the context to the localized base configurator and adds no controls or settings of its
 * own.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class ActivateStandByActionConfigurator extends AbstractLocalizedActionConfigurator {
	
	public ActivateStandByActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}

}
