/*
 * Shuts the computer down by starting the system's own command: osascript asking System Events on
 * macOS, or shutdown /s /t 0 on Windows. Any other platform raises a localized
 * unsupported-platform error. A command that cannot be started is reported with its IOException's
 * localized message.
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

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Jon Sample", version = 1.0f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ShutdownActionConfigurator", properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ShutdownAction", icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_shutdown.png", categories = { "system" })
public class ShutdownAction extends AbstractLocalizedSingleInputAction<Void, Void> {

	@Override
	public Action.ActionResult<Void> run(ActionContext actionContext, Map<String, Object> actionSettings, Void input)
			throws InterruptedException, ActionExecutionException {
		switch (actionContext.getPlatform()) {
		case MACOS:
			List<String> shutdownMacOSOptions = new ArrayList<String>();
			shutdownMacOSOptions.add("osascript");
			shutdownMacOSOptions.add("-e");
			shutdownMacOSOptions.add("tell application \"System Events\" to shut down");
			ProcessBuilder shutdownMacOSProcessBuilder = new ProcessBuilder(shutdownMacOSOptions);
			try {
				// start does not wait, so run returns null right after launching and never sees
				// the exit code.
				shutdownMacOSProcessBuilder.start();
			} catch (IOException error) {
				throw new ActionExecutionException(error.getLocalizedMessage());
			}
			break;
		case WINDOWS:
			List<String> shutdownWindowsOptions = new ArrayList<String>();
			shutdownWindowsOptions.add("shutdown");
			shutdownWindowsOptions.add("/s");
			shutdownWindowsOptions.add("/t");
			// /t 0 sets no delay before the shutdown begins.
			shutdownWindowsOptions.add("0");
			ProcessBuilder shutdownWindowsProcessBuilder = new ProcessBuilder(shutdownWindowsOptions);
			try {
				// As on macOS, the process is only started and not awaited.
				shutdownWindowsProcessBuilder.start();
			} catch (IOException error) {
				throw new ActionExecutionException(error.getLocalizedMessage());
			}
			break;
		default:
			throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
		}
		return null;
	}

}
