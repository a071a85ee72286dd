/*
 * Empties the local trash by starting a platform-specific external command: an AppleScript run
 * through osascript on macOS, and the PowerShell Clear-RecycleBin cmdlet on Windows. The calling
 * thread blocks until the child process ends. An IOException from starting the process is wrapped
 * in an ActionExecutionException with a localized message, while an interrupt during the wait
 * leaves run as InterruptedException. On any other platform nothing is started, and null is
 * returned in every case.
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

/**
 * Action implementation for emptying the local system's trash bin.
 */

@ActionMetadata(
        copyright = "(c) 2018, 2019 Example Author",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.EmptyTrashActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.EmptyTrashAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_empty_trash.png",
        categories = { "filesAndFolders", "system" }
)
public class EmptyTrashAction extends AbstractLocalizedSingleInputAction<Void, Void> {

    // Resource key resolved through getLocalizedString; both platform branches use it, so either
    // failure reports the same text.
    private static final String ERROR_MESSAGE = "action.EmptyTrashAction.message.failedToEmptyTrash";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionResult<Void> run(ActionContext actionContext,
                                  Map<String, Object> configuration,
                                  Void input
    ) throws InterruptedException, ActionExecutionException {
        // The platform is read from the action context. Only MACOS and WINDOWS are handled; any
        // other value falls through to the null return with no effect.
        if (actionContext.getPlatform() == Platform.MACOS) {
            // run appleScript
            List<String> commands = new ArrayList<>();
            // Each list element becomes a separate process argument, so the AppleScript sentence
            // after -e needs no shell quoting beyond the Java escapes around Finder.
            commands.add("osascript");
            commands.add("-e");
            commands.add("tell application \"Finder\" to empty");

            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            try {
                Process process = processBuilder.start();
                // waitFor blocks until osascript exits, so run does not return before the command
                // has finished.
                process.waitFor();
            } catch (IOException exception) {
                // need to wrap
                throw new ActionExecutionException(getLocalizedString(ERROR_MESSAGE));
            }

        } else if (actionContext.getPlatform() == Platform.WINDOWS) {
            List<String> commands = new ArrayList<>();
            commands.add("PowerShell");
            // -NonInteractive and -NoProfile stop PowerShell from prompting or loading profile
            // scripts; -Force suppresses Clear-RecycleBin's confirmation, which a non-interactive
            // session cannot answer.
            commands.add("-NonInteractive");
            commands.add("-NoProfile");
            commands.add("-Command");
            commands.add("Clear-RecycleBin");
            commands.add("-Force");

            ProcessBuilder builder = new ProcessBuilder(commands);
            try {
                Process process = builder.start();
                process.waitFor();
            } catch (IOException exception) {
                // we need to wrap the exception
                throw new ActionExecutionException(getLocalizedString(ERROR_MESSAGE));
            }
        }

        // The action produces no output value, so the result is null.
        return null;
    }
}
