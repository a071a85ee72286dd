/*
 * Has no options of its own: it only hands the context to the localized base configurator and adds
 * no components.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class StopTasksActionConfigurator extends AbstractLocalizedActionConfigurator {

  public StopTasksActionConfigurator(ConfiguratorContext context_) {
    super(context_);
  }

}
