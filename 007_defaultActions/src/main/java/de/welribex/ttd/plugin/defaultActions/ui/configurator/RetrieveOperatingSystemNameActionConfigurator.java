/*
 * Configurator for retrieving the operating system name; it adds no inputs and just forwards the
 * context.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveOperatingSystemNameActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveOperatingSystemNameActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
