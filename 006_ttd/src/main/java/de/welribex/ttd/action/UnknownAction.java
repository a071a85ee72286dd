/*
 * An action with no input, output or configuration types whose run always throws
 * ActionExecutionException, so any execution of it fails.
 */
package de.welribex.ttd.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

@ActionMetadata(properties = "resources.localized.actions.UnknownAction",
		categories = "",
		configurator = "de.welribex.ttd.ui.configurator.UnknownActionConfigurator")
public class UnknownAction implements Action<Void, Void, Void> {
	
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration,
			Void input1, Void input2) throws InterruptedException, ActionExecutionException {
		// Thrown unconditionally, so callers never receive an ActionResult, and the configuration
		// and both inputs are ignored.
		throw new ActionExecutionException("Unknown action cannot be executed.");
	}
}
