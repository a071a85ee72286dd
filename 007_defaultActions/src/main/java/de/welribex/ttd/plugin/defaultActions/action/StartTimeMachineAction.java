/*
 * Starts a macOS backup by running tmutil startbackup, repeating the command until it exits with
 * 0. When waiting is enabled, exit code 3 is treated as busy: the method polls
 * CheckForRunningTimeMachineBackupAction every five seconds until it stops returning a JumpResult,
 * then runs the command again. Any other nonzero exit code, or a process that cannot be started,
 * ends the action with a localized error carrying the exit code or the exception message.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Trigger a backup with Time Machine.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.0f,
		platforms = {
				Platform.MACOS
		},
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StartTimeMachineActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StartTimeMachineAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_timemachine.png",
		categories = {
				"backup"
		}
)
public class StartTimeMachineAction
	extends AbstractLocalizedSingleInputAction<Void, Void>
{

	// Configuration key; only the exact String "true" enables waiting, which both adds --block and
	// allows the retry on exit code 3.
	public static final String	WAIT	= "wait";

	public StartTimeMachineAction() {
	}

	@Override
	public Action.ActionResult<Void> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			Void pInput1)
		throws InterruptedException, ActionExecutionException
	{

		// macOS only
		if (pContext.getPlatform() != Platform.MACOS)
		{
			throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform")); //$NON-NLS-1$
		}

		// Seeded with -1 so the loop body runs at least once; the loop ends only through exit code
		// 0 or an exception.
		int result = -1;
		while (result != 0)
		{

			List<String> commands = new ArrayList<String>();
			commands.add("tmutil"); //$NON-NLS-1$
			commands.add("startbackup"); //$NON-NLS-1$
			if ("true".equals(pConfiguration.get(WAIT)) == true) //$NON-NLS-1$
			{
				commands.add("--block"); //$NON-NLS-1$
			}

			try
			{
				Process process = new ProcessBuilder(commands).start();
				result = process.waitFor();

				// Without WAIT, exit code 3 falls through to the error branch instead of being
				// retried.
				if (result == 3 && "true".equals(pConfiguration.get(WAIT)) == true) //$NON-NLS-1$
				{
					// Wait until no Time Machine backup is running anymore, then try again
					CheckForRunningTimeMachineBackupAction checkAction = new CheckForRunningTimeMachineBackupAction();
					Action.ActionResult<Void> checkResult;
					do
					{
						// Thread.interrupted clears the flag as it reports it, so a cancellation
						// becomes an InterruptedException here and stops the polling.
						if (Thread.interrupted())
						{
							throw new InterruptedException();
						}
						// Wait a few seconds before checking again
						Thread.sleep(5000);

						// The same context and configuration are passed on to the check action,
						// and the loop keeps waiting while that action answers with a JumpResult.
						checkResult = checkAction.run(pContext, pConfiguration, null);

					} while (checkResult != null && checkResult instanceof Action.JumpResult);
				}
				else if (result != 0)
				{
					// Unknown error occured
					throw new ActionExecutionException(
							getLocalizedString(
									"action.StartTimeMachineAction.message.unknownErrorOccured", //$NON-NLS-1$
									String.valueOf(result)));
				}
			}
			catch (IOException e)
			{
				throw new ActionExecutionException(
						getLocalizedString(
								"action.StartTimeMachineAction.message.unknownErrorOccured", //$NON-NLS-1$
								e.getLocalizedMessage()));
			}

		}

		return null;
	}

}
