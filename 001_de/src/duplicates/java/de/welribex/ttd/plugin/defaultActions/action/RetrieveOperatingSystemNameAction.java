/*
 * Returns the JVM's "os.name" system property as the action's result, ignoring the configuration
 * and the input.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveOperatingSystemNameActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveOperatingSystemNameAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_os_name.png",
		categories = { "system", "variables" })
public class RetrieveOperatingSystemNameAction extends AbstractLocalizedAction<Void, String> {

	@Override
	public ActionResult<String> run(final ActionContext context, final Map<String, Object> configuration, final Void input)
			throws InterruptedException, ActionExecutionException {
		// System.getProperty returns null when the property is unset, in which case the result
		// wraps null.
		return new ActionResult<>(System.getProperty("os.name"));
	}

}
