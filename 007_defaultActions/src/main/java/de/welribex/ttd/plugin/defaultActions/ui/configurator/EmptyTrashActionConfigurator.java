/*
 * Adds no controls or state of its own; it only passes the context to
 * AbstractLocalizedActionConfigurator, whose members it inherits unchanged.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

/**
 * Configurator panel for {@link EmptyTrashAction}
 *
 */
public class EmptyTrashActionConfigurator extends AbstractLocalizedActionConfigurator {


	public EmptyTrashActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
	}

}
