/*
 * Configurator for retrieving the cancellation cause; it has no fields or overrides and only
 * forwards the context upward.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveCauseOfCancellationActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveCauseOfCancellationActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
