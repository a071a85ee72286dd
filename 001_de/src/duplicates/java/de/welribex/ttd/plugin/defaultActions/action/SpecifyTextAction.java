/*
 * Returns the configured text, with its text variables replaced, as the action output. A missing
 * text setting yields an empty string.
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
				"text"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpecifyTextAction",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpecifyTextActionConfigurator"
		)
public class SpecifyTextAction implements Action<Void, Void, String> {
	public static final String TEXT = "text";

	@Override
	public ActionResult<String> run(final ActionContext context, final Map<String, Object> configuration, final Void input1, final Void input2) throws InterruptedException, ActionExecutionException {
		String text = (String)configuration.get(TEXT);
		// Substituting an empty string means replaceTextVariables is never given null, so the
		// action produces a result even without configuration.
		if(text == null) {
			text = "";
		}
		return new ActionResult<String>(context.getActionToolbox().replaceTextVariables(text));
		
	}
}
