/*
 * Returns the user's home directory, read from the "user.home" system property, as a File,
 * ignoring the configuration and the input.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.Map;

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveUserHomeActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveUserHomeAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_userhome.png",
		categories = { "variables" })
public class RetrieveUserHomeAction extends AbstractLocalizedAction<Void, File> {

	@Override
	public ActionResult<File> run(final ActionContext context, final Map<String, Object> configuration, final Void input)
			throws InterruptedException, ActionExecutionException {
		// The File is built from the raw property value, with no check that the directory exists;
		// an unset property would make the File constructor throw NullPointerException.
		return new ActionResult<>(new File(System.getProperty("user.home")));
	}

}
