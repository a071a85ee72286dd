/*
 * Adds no controls or fields; construction only hands the context to
 * AbstractLocalizedActionConfigurator, and all behaviour is inherited.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class EnableTasksActionConfigurator extends AbstractLocalizedActionConfigurator {

	public EnableTasksActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}

}
