/*
 * Current-date retrieval configurator with no inputs; construction only hands the context to the
 * base class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveCurrentDateActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveCurrentDateActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
