/*
 * Restarts the computer by launching the operating system's own restart command as a separate
 * process, chosen from the platform the context reports. Only macOS and Windows have a command;
 * any other platform ends in an ActionExecutionException with a localized message.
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
 * An action that restarts the computer.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RestartActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RestartAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_restart.png",
        categories = {"system"})
public class RestartAction extends AbstractLocalizedSingleInputAction<Void, Void> {

    @Override
    public Action.ActionResult<Void> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        /*
         * Check the platform the program is running on.
         */
        Platform platform = context.getPlatform();
        switch (platform) {
        /*
         * macOS.
         */
        case MACOS:
            List<String> commands = new ArrayList<>();
            // osascript -e runs the next argument as one line of AppleScript, which asks System
            // Events to restart.
            commands.add("osascript");
            commands.add("-e");
            commands.add("tell application \"System Events\" to restart");
            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            try {
                // start() only launches the process and returns without waiting, so the exit code
                // is never checked; just a failure to launch, such as a missing executable, raises
                // IOException, which is passed on as an ActionExecutionException with its message.
                processBuilder.start();
            } catch (IOException error) {
                throw new ActionExecutionException(error.getLocalizedMessage());
            }
            break;

        /*
         * Windows.
         */
        case WINDOWS:
            commands = new ArrayList<>();
            commands.add("shutdown");
            commands.add("/r");
            commands.add("/t");
            // For shutdown, /r means restart and /t 0 sets a zero-second delay before it.
            commands.add("0");
            processBuilder = new ProcessBuilder(commands);
            try {
                processBuilder.start();
            } catch (IOException error) {
                throw new ActionExecutionException(error.getLocalizedMessage());
            }
            break;

        /*
         * Not supported operating systems.
         */
        default:
            throw new ActionExecutionException(getLocalizedString(
                    "action.common.message.unsupportedPlatform"));
        }

        // The output type is Void, so null stands for no result.
        return null;
    }

}
