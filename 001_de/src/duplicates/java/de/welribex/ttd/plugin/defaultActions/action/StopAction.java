/*
 * Ends the running sequence by always throwing an ActionExecutionException whose message is the
 * configured text after variable replacement, so it never returns a result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"flowControl"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StopAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_stop.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StopActionConfigurator"
		)
public class StopAction implements Action<Void, Void, Void> {
	public static final String MESSAGE = "message";

	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input1, final Void input2) throws InterruptedException, ActionExecutionException {
		String message = (String)configuration.get(MESSAGE);
		
		// A missing message becomes an empty string, so replaceTextVariables is given an empty
		// string instead of null.
		if(message == null) {
			message = "";
		}
		
		throw new ActionExecutionException(context.getActionToolbox().replaceTextVariables(message));
	}
}
