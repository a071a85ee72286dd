/*
 * Configurator that passes its context to the base class and adds no form fields or configuration
 * keys of its own.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class UnlockFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
	public UnlockFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}
}
