/*
 * Redirects the workflow by returning a jump result whose target is the label name read from its
 * configuration.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * This action jumps to a {@link LabelAction} in the same workflow.
 */
@ActionMetadata(configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.JumpToLabelActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.JumpToLabelAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_jump.png",
                categories = {"flowControl"})
public class JumpToLabelAction extends AbstractLocalizedAction<Void, Void>
{
	// Configuration key that holds the name of the target label, the same string as
	// LabelAction.LABEL.
	public static final String LABEL = "label";

	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException
	{
		// The cast yields null when no label is configured and throws ClassCastException if the
		// stored value is not a String.
		return new JumpResult<>(null, (String)configuration.get(LABEL));
	}
}
