/*
 * Current-task retrieval configurator; it defines no inputs and only hands the context to its base
 * class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveCurrentTaskActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveCurrentTaskActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
