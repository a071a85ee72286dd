/*
 * Volumes retrieval configurator with no fields or overrides; the context goes straight to the
 * base class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveVolumesActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveVolumesActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
