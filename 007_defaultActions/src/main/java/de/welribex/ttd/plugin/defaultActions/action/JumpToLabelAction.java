/*
 * Redirects workflow processing to a label named in the configuration by returning a JumpResult
 * instead of a regular result. The action takes no input.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

 /**
  * An action implementation which will let the workflow jump to the label specified in the configuration.
  */

@ActionMetadata(
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.JumpToLabelActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.JumpToLabelAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_jump.png",
	categories = { "flowControl" }
)
public class JumpToLabelAction extends AbstractLocalizedSingleInputAction<Void, Void> {

	// Configuration key whose value is cast to String in run. A value of another type throws
	// ClassCastException there, and a missing key passes null as the label.
	public static final String LABEL = "label";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ActionResult<Void> run(ActionContext actionContext,
								  Map<String, Object> configuration,
								  Void input
	) throws InterruptedException, ActionExecutionException {
		// The raw cast fits the JumpResult to the declared ActionResult<Void> return type.
		return (ActionResult) new JumpResult(null, (String) configuration.get(LABEL));
	}
}
