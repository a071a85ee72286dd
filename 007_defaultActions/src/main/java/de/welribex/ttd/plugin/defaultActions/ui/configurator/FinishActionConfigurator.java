/*
 * Adds no controls or fields; the constructor only passes the context to
 * AbstractLocalizedActionConfigurator and everything else is inherited.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class FinishActionConfigurator extends AbstractLocalizedActionConfigurator {

	public FinishActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}

}
