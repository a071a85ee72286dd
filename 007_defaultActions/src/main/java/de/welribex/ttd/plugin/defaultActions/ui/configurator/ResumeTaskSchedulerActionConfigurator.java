/*
 * Configurator for resuming the task scheduler; it declares no inputs and forwards the context to
 * its base class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class ResumeTaskSchedulerActionConfigurator extends AbstractLocalizedActionConfigurator {
	public ResumeTaskSchedulerActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
