package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

/**
 * Configurator of the Print Files Task Action.
 */
@SuppressWarnings("serial")
public class PrintFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	/**
	 * Creates a new instance and prepares the user interface.
	 * @param context Configurator context.
	 */
	public PrintFilesActionConfigurator(ConfiguratorContext context) {
		// This action has no options, so the configurator only passes the context to the base
		// class.
		super(context);
	}
}
