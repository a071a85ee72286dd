/*
 * Mounted-volumes retrieval configurator with no fields or overrides; the base class receives the
 * context unchanged.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class RetrieveMountedVolumesActionConfigurator extends AbstractLocalizedActionConfigurator {
	public RetrieveMountedVolumesActionConfigurator(final ConfiguratorContext context) {
		super(context);
	}
}
