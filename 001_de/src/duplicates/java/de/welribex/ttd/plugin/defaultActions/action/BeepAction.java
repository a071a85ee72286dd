/*
 * Plays the default system beep once and then pauses for one second; it takes no inputs and
 * returns a null result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Toolkit;
import java.util.Map;

@ActionMetadata(
	copyright = "(c) 2017 Example Author",
	version = 1.00f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.BeepActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.BeepAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_audio_beep.png",
	categories = {
			"audio"
	})

public class BeepAction implements Action<Void, Void, Void> {

	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void first, Void second) throws InterruptedException, ActionExecutionException {
		Toolkit.getDefaultToolkit().beep();
		// The pause keeps consecutive beeps at least one second apart; an interrupt during the
		// pause ends run with InterruptedException.
		Thread.sleep(1000);

		return null;
	}
}
