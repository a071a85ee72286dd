/*
 * Unmounted-volumes retrieval configurator; it has no fields or overrides and just forwards the
 * context to the base class.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveUnmountedVolumesActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveUnmountedVolumesActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
