/*
 * Returns the current user's home directory as the action's file result, taken from the JVM's
 * "user.home" system property; input and configuration are ignored.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.Map;

/**
 * Retrieve user home action implementation.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Sam Sample",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveUserHomeActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveUserHomeAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_userhome.png",
        categories = { "variables", "filesAndFolders" }
)
public class RetrieveUserHomeAction extends AbstractLocalizedSingleInputAction<Void, File> {
    @Override
    public Action.ActionResult<File> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final Void input
    ) throws InterruptedException, ActionExecutionException {
        // The property is only wrapped in a File: nothing checks that the folder exists or can be
        // read, so later actions receive the path exactly as the JVM reports it.
        return new Action.ActionResult<File>(new File(System.getProperty("user.home")));
    }
}
