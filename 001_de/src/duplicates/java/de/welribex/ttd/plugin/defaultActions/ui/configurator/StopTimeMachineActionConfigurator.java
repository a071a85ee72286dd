/*
 * Supplies a configurator with no fields: it adds nothing to the content pane, discards any map
 * given to setConfiguration, and returns null for both validation errors and configuration.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.List;
import java.util.Map;

/**
 * This action configurator is used by the "StopTimeMachine" action, which has
 * no configuration properties.
 *
 */
public class StopTimeMachineActionConfigurator extends AbstractLocalizedActionConfigurator {

    public StopTimeMachineActionConfigurator(ConfiguratorContext context) {
        super(context);
    }

    @Override
    public List<String> getValidationErrors() {
        return null;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
    }

    @Override
    public Map<String, Object> getConfiguration() {
        return null;
    }

}
