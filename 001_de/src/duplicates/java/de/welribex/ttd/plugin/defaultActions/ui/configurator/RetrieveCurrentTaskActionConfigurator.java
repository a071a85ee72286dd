/*
 * Configuration screen for an action that has no settings. It builds no controls and discards
 * whatever map setConfiguration receives. It reports null both for validation errors and for the
 * configuration, so callers get no list and no map back.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.List;
import java.util.Map;

public class RetrieveCurrentTaskActionConfigurator
        extends AbstractLocalizedActionConfigurator {

    public RetrieveCurrentTaskActionConfigurator(
            ConfiguratorContext context) {
        super(context);
    }

    public List<String> getValidationErrors() {
        // no options => we can return directly
        return null;
    }

    public void setConfiguration(Map<String, Object> configuration) {
        // no options
    }

    public Map<String, Object> getConfiguration() {
        // no options
        return null;
    }

}
