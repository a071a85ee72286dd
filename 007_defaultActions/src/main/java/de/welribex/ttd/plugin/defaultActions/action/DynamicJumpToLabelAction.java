/*
 * Returns a jump result naming a label that is built at run time from the configured text. The
 * label has its text variables replaced and surrounding whitespace trimmed, so " end " targets
 * "end". The JumpResult is returned through a raw cast so it fits the Void result type.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

@ActionMetadata(configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DynamicJumpToLabelActionConfigurator",
				properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DynamicJumpToLabelAction",
				icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_dynamic_jump.png",
				categories = { "flowControl" })
public class DynamicJumpToLabelAction extends AbstractLocalizedSingleInputAction<Void, Void> {
	
	public static final String LABEL = "label";
	
	@Override
	public Action.ActionResult<Void> run(ActionContext actionContext, Map<String, Object> actionConfiguration, Void input) throws InterruptedException, ActionExecutionException {
		return (Action.ActionResult) new Action.JumpResult(null, actionContext.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(LABEL)).trim());
	}
	
}
