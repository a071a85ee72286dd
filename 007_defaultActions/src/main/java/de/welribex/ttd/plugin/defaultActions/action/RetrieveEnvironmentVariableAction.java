/*
 * Reads one environment variable of the running process, whose name comes from the configuration
 * under variableName after any text variables in it are replaced.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * An action that retrieves the value of an environment variable.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveEnvironmentVariableActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveEnvironmentVariableAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_environment_variable.png",
        categories = {"variables", "system"})
public class RetrieveEnvironmentVariableAction extends AbstractLocalizedSingleInputAction<Void, String> {

    /**
     * Key for the variable name.
     */
    public static final String VARIABLE_NAME = "variableName";

    @Override
    public Action.ActionResult<String> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        // Text variables are resolved before the lookup, so the configured name may itself be
        // built from other values.
        String variableName = context.getActionToolbox().replaceTextVariables(
                (String) configuration.get(VARIABLE_NAME));
        if (variableName != null) {
            // System.getenv returns null for a variable that is not defined, so an unknown name
            // yields a result wrapping null.
            return new Action.ActionResult<String>(System.getenv(variableName));
        } else {
            // With no resolved name the method returns null itself rather than an ActionResult,
            // unlike the undefined-variable case above.
            return null;
        }
    }

}
