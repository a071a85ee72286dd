/*
 * Declares no fields or controls; the constructor only passes the context to
 * AbstractLocalizedActionConfigurator.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class CreateFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

    public CreateFilesActionConfigurator(ConfiguratorContext context) {
        super(context);
    }
}
