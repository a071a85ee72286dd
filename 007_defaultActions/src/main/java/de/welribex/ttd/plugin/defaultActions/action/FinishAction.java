/*
 * Ends workflow processing by returning a jump to the workflow end node instead of a normal
 * result. It implements Action directly with Void for both inputs, so it takes no input and
 * ignores its configuration.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

 /**
  * An action implementation which will let the workflow jump to its end node thus cleanly finishing processing.
  */

@ActionMetadata(
	copyright = "(c) 2017, 2018, 2019 Example Author",
	version = 1.0f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.FinishActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.FinishAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_finish.png",
	categories = { "flowControl" }
)
public class FinishAction implements Action<Void, Void, Void> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ActionResult<Void> run(ActionContext actionContext,
								  Map<String, Object> configuration,
								  Void input1,
								  Void input2
	) throws InterruptedException, ActionExecutionException {
		// The raw ActionResult cast fits the JumpResult to the declared ActionResult<Void> return
		// type. WORKFLOW_END names the end node as the jump target.
		return (ActionResult) new JumpResult(null, JumpResult.Target.WORKFLOW_END);
	}
}
