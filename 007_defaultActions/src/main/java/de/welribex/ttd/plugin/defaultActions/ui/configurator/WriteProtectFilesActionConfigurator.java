/*
 * Configurator that only passes its context to the base class, adding no form fields or
 * configuration keys of its own.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class WriteProtectFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
	public WriteProtectFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}
}
