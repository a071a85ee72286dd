/*
 * Has no settings: it passes the context to the localized base configurator and adds no
 * components.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

public class StopTimeMachineActionConfigurator extends AbstractLocalizedActionConfigurator {

  public StopTimeMachineActionConfigurator(ConfiguratorContext context_) {
    super(context_);
  }

}
