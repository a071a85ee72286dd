/*
 * Fails the run on purpose: run never returns normally. It always throws an
 * ActionExecutionException whose message is the configured MESSAGE text after text variable
 * replacement.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * Stop action that raises an {@link ActionExecutionException} with a user defined message.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StopActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StopAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_stop.png",
		categories = {
				"flowControl"
		}
)
public class StopAction
	implements Action<Void, Void, Void>
{

	// Configuration key holding the message String; a missing entry yields an empty message.
	public static final String	MESSAGE	= "message";

	public StopAction() {
	}

	@Override
	public ActionResult<Void> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			Void pInput1,
			Void pInput2)
		throws InterruptedException, ActionExecutionException
	{

		String message = (String) pConfiguration.get(MESSAGE);

		if (message == null)
		{
			message = ""; //$NON-NLS-1$
		}

		// Throwing is how this action stops execution, so callers receive it as an ordinary action
		// failure that carries the user's text.
		throw new ActionExecutionException(pContext.getActionToolbox().replaceTextVariables(message));
	}

}
