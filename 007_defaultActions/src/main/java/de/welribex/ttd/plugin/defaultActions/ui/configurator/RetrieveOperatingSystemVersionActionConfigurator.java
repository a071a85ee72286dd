/*
 * Configurator for retrieving the operating system version; it has no inputs, only the base
 * constructor call with the context.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveOperatingSystemVersionActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveOperatingSystemVersionActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
