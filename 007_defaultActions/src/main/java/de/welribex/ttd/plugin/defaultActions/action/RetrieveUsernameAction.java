/*
 * Returns the login name of the account running the JVM as a string result, read from the
 * "user.name" system property; input and configuration are ignored.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * Retrieve username action implementation.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Sam Sample",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveUsernameActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveUsernameAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_user.png",
        categories = "variables"
)
public class RetrieveUsernameAction extends AbstractLocalizedSingleInputAction<Void, String> {
    @Override
    public Action.ActionResult<String> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final Void input
    ) throws InterruptedException, ActionExecutionException {
        // The value is passed on unchanged, with no trimming or lookup against the operating
        // system, so it is the property's current value, which any code in the process can change
        // with System.setProperty.
        return new Action.ActionResult<String>(System.getProperty("user.name"));
    }
}
