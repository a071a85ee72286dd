/*
 * User-home retrieval configurator with no inputs; its constructor only passes the context up.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveUserHomeActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveUserHomeActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
