/*
 * Restart action configurator that adds nothing to its base class beyond passing the context up.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RestartActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RestartActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
