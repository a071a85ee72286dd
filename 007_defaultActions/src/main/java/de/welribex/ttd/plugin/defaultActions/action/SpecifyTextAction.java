/*
 * Returns the configured text after text variable replacement. It implements Action directly with
 * two unused Void inputs instead of extending the single-input base class that most actions in
 * this package use.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * Action that returns a static text.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpecifyTextActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpecifyTextAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_specify_text.png",
		categories = {
				"text"
		}
)
public class SpecifyTextAction
	implements Action<Void, Void, String>
{

	// Configuration key holding the text as a String.
	public static final String	TEXT	= "text";

	public SpecifyTextAction() {
	}

	@Override
	public ActionResult<String> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			Void pInput1,
			Void pInput2)
		throws InterruptedException, ActionExecutionException
	{
		// A missing TEXT entry is treated as empty text rather than an error; the cast fails if
		// the stored value is not a String.
		String textToReturn = (String) pConfiguration.get(TEXT);

		if (textToReturn == null)
		{
			textToReturn = ""; //$NON-NLS-1$
		}

		return new ActionResult<String>(pContext.getActionToolbox().replaceTextVariables(textToReturn));
	}

}
