/*
 * Ends the running workflow by returning a jump result aimed at the workflow end instead of a
 * normal result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * This action stops the execution of a task.
 */
@ActionMetadata(copyright = "(c) 2017 Example Author",
                version = 1.0f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.FinishActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.FinishAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_finish.png",
                categories = {"flowControl"})
public class FinishAction implements Action<Void, Void, Void>
{
	// Implements Action directly with two Void inputs, so it takes no input data and uses no
	// localized messages.
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void input1, Void input2) throws InterruptedException, ActionExecutionException
	{
		// The value is null because nothing is passed on, and only the WORKFLOW_END target carries
		// meaning here.
		return new JumpResult<>(null, JumpResult.Target.WORKFLOW_END);
	}
}
