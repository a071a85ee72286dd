/*
 * Marks a point in the workflow that a JumpToLabelAction can name as its target, and running it
 * only pauses briefly.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * This action is used as the target of a {@link JumpToLabelAction}.
 */
@ActionMetadata(configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.LabelActionConfigurator",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_label.png",
                categories = {"flowControl"})
public class LabelAction implements Action<Void, Void, Void>
{
	// Configuration key for this label's name, the same string that JumpToLabelAction reads its
	// target from.
	public static final String LABEL = "label";

	// Sleeps ten milliseconds. If the thread is interrupted, the sleep throws
	// InterruptedException, which leaves run through its throws clause. Otherwise null is
	// returned, since there is no output.
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void input1, Void input2) throws InterruptedException, ActionExecutionException
	{
		// just to pause a bit
		Thread.sleep(10);

		return null;
	}
}
