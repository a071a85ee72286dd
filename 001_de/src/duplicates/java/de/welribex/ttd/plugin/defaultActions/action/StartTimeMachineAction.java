/*
 * Starts a Time Machine backup on macOS through the tmutil command and, when waiting is
 * configured, blocks until the backup finishes. If a backup is already running, it polls
 * CheckForRunningTimeMachineBackupAction and then tries to start again. The outer loop ends only
 * once tmutil reports success.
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
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StartTimeMachineAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_timemachine.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StartTimeMachineActionConfigurator"
		)
public class StartTimeMachineAction extends AbstractLocalizedAction<Void, Void> {
	public static final String WAIT = "wait";

	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input1) throws InterruptedException, ActionExecutionException {
		if(context.getPlatform() == Platform.MACOS) {
			int result = -1;
			// Only exit code 3 with waiting enabled leads to another pass. Any other non-zero code
			// throws, and 0 ends the loop.
			while(result != 0) {
				final List<String> commands = new ArrayList<String>();
				commands.add("tmutil");
				commands.add("startbackup");
				// Only the String "true" enables waiting. Any other value, including null, starts
				// the backup without --block.
				if("true".equals(configuration.get(WAIT))) {
					commands.add("--block");
				}
				
				try {
					final Process process = new ProcessBuilder(commands).start();
					result = process.waitFor();
					
					// Example: with wait set, tmutil exits with 3, so the code polls every 5
					// seconds while the check returns a JumpResult. After that, result is still 3,
					// so the outer loop calls tmutil again.
					if(result == 3 && "true".equals(configuration.get(WAIT))) {
						// A backup is already running we have to wait for this to finish
						final CheckForRunningTimeMachineBackupAction action = new CheckForRunningTimeMachineBackupAction();
						ActionResult<Void> actionResult;
						do {
							// acknowledge interruptions
							if(Thread.interrupted()) {
								// Thread.interrupted clears the interrupt flag before the
								// exception is thrown.
								throw new InterruptedException();
							}
							// wait a little
							Thread.sleep(5000);
							// check for a still running backup
							actionResult = action.run(context, configuration, null);
						} while(actionResult != null && actionResult instanceof JumpResult);
					} else if(result != 0) {
						// An unknown error occured
						throw new ActionExecutionException(getLocalizedString("action.StartTimeMachineAction.message.unknownErrorOccured", String.valueOf(result)));
					}
				} catch(IOException error) {
					throw new ActionExecutionException(getLocalizedString("action.StartTimeMachineAction.message.unknownErrorOccured", error.getLocalizedMessage()));
				}
			}
		} else {
			throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
		}
		
		return null;
	}
}
