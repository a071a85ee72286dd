/*
 * Stops a running macOS backup by running tmutil stopbackup once and waiting for it to exit.
 * Unlike StartTimeMachineAction it has no retry or wait option, and it never reads the
 * configuration. A nonzero exit code and an IOException from starting the process both end in the
 * same localized error key, filled with the exit code or the exception message.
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
 * Stop a running Time Machine backup.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.0f,
		platforms = {
				Platform.MACOS
		},
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StopTimeMachineActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StopTimeMachineAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_timemachine.png",
		categories = {
				"backup"
		}
)
public class StopTimeMachineAction
	extends AbstractLocalizedSingleInputAction<Void, Void>
{

	public StopTimeMachineAction() {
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
			// The platform check runs before any process is built, so other systems get the
			// unsupportedPlatform message instead of a failed command.
			throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform")); //$NON-NLS-1$
		}

		List<String> commands = new ArrayList<String>();
		commands.add("tmutil"); //$NON-NLS-1$
		commands.add("stopbackup"); //$NON-NLS-1$

		try
		{
			Process process = new ProcessBuilder(commands).start();
			// waitFor blocks this thread until tmutil exits. If the thread is interrupted
			// meanwhile, waitFor throws InterruptedException, which propagates to the caller.
			int result = process.waitFor();
			if (result != 0)
			{
				// Unknown error occured
				throw new ActionExecutionException(
						getLocalizedString(
								"action.StopTimeMachineAction.message.unknownErrorOccured", //$NON-NLS-1$
								String.valueOf(result)));
			}
		}
		catch (IOException e)
		{
			throw new ActionExecutionException(
					getLocalizedString(
							"action.StopTimeMachineAction.message.unknownErrorOccured", //$NON-NLS-1$
							e.getLocalizedMessage()));
		}

		return null;
	}

}
