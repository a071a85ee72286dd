/*
 * Configuration screen for an action with no options: it builds no controls, ignores incoming
 * settings and reports no errors.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShutdownActionConfigurator
        extends AbstractLocalizedActionConfigurator {

    public ShutdownActionConfigurator(
            ConfiguratorContext context) {
        super(context);
    }

    public List<String> getValidationErrors() {
        return null;
    }

    public void setConfiguration(Map<String, Object> configuration) {
    }

    public Map<String, Object> getConfiguration() {
        // A new empty HashMap on each call, rather than null, so the caller always receives a map
        // it can add to.
        return new HashMap<String, Object>();
    }

}
