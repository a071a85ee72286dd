/*
 * Restarts the machine by launching the platform's restart command: an AppleScript System Events
 * request through osascript on macOS, or "shutdown /r /t 0" on Windows. The process is only
 * started and never waited on, so run returns as soon as the launch succeeds. A launch IOException
 * becomes an ActionExecutionException carrying its message, and any other platform gets a
 * localized unsupported-platform error.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RestartActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RestartAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_restart.png",
		categories = { "system" })
public class RestartAction extends AbstractLocalizedAction<Void, Void> {

	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input)
			throws InterruptedException, ActionExecutionException {
		final List<String> commands = new ArrayList<>();
		final ProcessBuilder processBuilder;
		switch (context.getPlatform()) {
			case MACOS:
				commands.add("osascript");
				commands.add("-e");
				commands.add("tell application \"System Events\" to restart");

				processBuilder = new ProcessBuilder(commands);
				try {
					// The exit status of the started process is not checked, so a command that
					// starts but then fails is not reported as an error.
					processBuilder.start();
				} catch (final IOException error) {
					throw new ActionExecutionException(error.getLocalizedMessage());
				}

				break;
			case WINDOWS:
				commands.add("shutdown");
				commands.add("/r");
				commands.add("/t");
				commands.add("0");

				processBuilder = new ProcessBuilder(commands);
				try {
					processBuilder.start();
				} catch (final IOException error) {
					throw new ActionExecutionException(error.getLocalizedMessage());
				}

				break;
			default:
				throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
		}

		// The action has no output, so null is returned instead of an ActionResult.
		return null;
	}

}
