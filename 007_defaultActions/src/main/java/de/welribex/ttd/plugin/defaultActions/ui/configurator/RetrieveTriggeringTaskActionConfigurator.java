/*
 * Triggering-task retrieval configurator that declares nothing of its own and passes the context
 * to the base class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveTriggeringTaskActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveTriggeringTaskActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
