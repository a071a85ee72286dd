/*
 * Stops a running Time Machine backup on macOS by running tmutil stopbackup and waiting for the
 * process to exit. Success returns null as the result. A non-zero exit code, a failure to start
 * the process, or any other platform ends in an ActionExecutionException with a localized message.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"backup"
		},
		platforms = Platform.MACOS,
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StopTimeMachineAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_timemachine.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StopTimeMachineActionConfigurator"
		)
public class StopTimeMachineAction extends AbstractLocalizedAction<Void, Void> {
	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input1) throws InterruptedException, ActionExecutionException {
		if(context.getPlatform() == Platform.MACOS) {
			final List<String> options = new ArrayList<String>();
			options.add("tmutil");
			options.add("stopbackup");
			
			try {
				final Process process = new ProcessBuilder(options).start();
				// waitFor blocks this thread until tmutil exits and can throw
				// InterruptedException, which run passes on to its caller.
				final int result = process.waitFor();
				if(result != 0) {
					// An unknown error occured
					throw new ActionExecutionException(getLocalizedString("action.StopTimeMachineAction.message.unknownErrorOccured", String.valueOf(result)));
				}
			} catch(IOException error) {
				// The exception's localized message fills the same placeholder that holds the exit
				// code above.
				throw new ActionExecutionException(getLocalizedString("action.StopTimeMachineAction.message.unknownErrorOccured", error.getLocalizedMessage()));
			}
		} else {
			throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
		}
		
		return null;
	}
}
