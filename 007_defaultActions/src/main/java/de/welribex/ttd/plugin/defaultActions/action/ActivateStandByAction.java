/*
 * Puts the machine to sleep: on macOS by running pmset with sleepnow, on Windows through the
 * SetSuspendState function of powrprof, which JNA binds to the native method when the class is
 * initialized. The platform reported by the action context picks the path, any other platform
 * fails with a localized error, and success returns null rather than an ActionResult.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Example Author", version = 1.1f,
configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ActivateStandByActionConfigurator", properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ActivateStandByAction", icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_sleep.png", categories = "system")
public class ActivateStandByAction extends AbstractLocalizedSingleInputAction<Void, Void> {
    static {
        // Binding happens only on Windows, so SetSuspendState can be called only there; run calls
        // it only in the WINDOWS case.
        if (Platform.isWindows()) {
            Native.register("powrprof");
        }
    }

    @Override
    public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration,
            final Void input) throws InterruptedException, ActionExecutionException {

        switch (context.getPlatform()) {
        case MACOS:
            List<String> commands = new ArrayList<>();
            commands.add("/usr/bin/pmset");
            commands.add("sleepnow");

            ProcessBuilder processBuilder = new ProcessBuilder(commands);

            try {
                Process process = processBuilder.start();

                // Both output streams of pmset go to StreamConsumer threads started before
                // waitFor, which then blocks until the command exits; an interrupt while waiting
                // propagates as InterruptedException.
                StreamConsumer errorConsumer = new StreamConsumer(process.getErrorStream(), "ERROR");
                StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT");

                errorConsumer.start();
                outputConsumer.start();

                process.waitFor();
            } catch (IOException error) {
                throw new ActionExecutionException(error.getLocalizedMessage());
            }
            break;
        case WINDOWS:
            // First asks for plain sleep (hibernate false); only if that call returns false does
            // it retry with hibernation before giving up with an exception.
            if (!SetSuspendState(false, false, false)) {
                if (!SetSuspendState(true, false, false)) {
                    throw new ActionExecutionException("Failed to set suspend state!");
                }
            }
            break;

        default:
            throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
        }

        return null;
    }

    public static native boolean SetSuspendState(boolean hibernate, boolean forceCritical, boolean disableWakeEvent);
}
