package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class ShutdownActionConfigurator extends AbstractLocalizedActionConfigurator {
	public ShutdownActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
