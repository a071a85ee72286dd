/*
 * Username retrieval configurator that adds no inputs and only forwards the context to the base
 * class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveUsernameActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveUsernameActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
