/*
 * Puts the computer into standby. On macOS it runs "pmset sleepnow" as a child process and waits
 * for it to finish. On Windows it calls SetSuspendState, which JNA binds directly to powrprof in
 * the static block. Any other platform raises a localized error. The action takes no input and
 * returns a null result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(
	copyright = "(c) 2017 Example Author",
	version = 1.00f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ActivateStandByActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ActivateStandByAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_sleep.png",
	categories = {
			"system"
	})
public class ActivateStandByAction extends AbstractLocalizedAction<Void, Void> {
	
	static {
        // The native method is bound only on Windows, so calling SetSuspendState on any other
        // platform would throw UnsatisfiedLinkError; the switch in run keeps it on the Windows
        // branch.
        if (Platform.isWindows()) 
            Native.register("powrprof");
    }
	
	public static native boolean SetSuspendState(
    boolean hibernate, 		//FALSE = Suspend, TRUE = Hibernate
    boolean forceCritical, 	//TRUE = Suspend immediately, FALSE = Sends a QUERYSUSPEND broadcast to each application
    boolean disableWakeEvent);
	

	
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException {
		switch (context.getPlatform()) {
			case MACOS:
			{
				// "pmset sleepnow" entfern te Systeme direkt in Standby
				List<String> processCommands = new ArrayList<String>();
				processCommands.add("pmset");
				processCommands.add("sleepnow");
				
				ProcessBuilder processBuilder = new ProcessBuilder(processCommands);
				try {
					Process process = processBuilder.start();
					// Both output pipes get a reader before waitFor, because a child process whose
					// unread pipe fills up can stall.
					StreamConsumer stderrConsumer = new StreamConsumer( process.getErrorStream(), "ERROR");
					StreamConsumer stdoutConsumer = new StreamConsumer( process.getInputStream(), "OUTPUT");
					stderrConsumer.start();
					stdoutConsumer.start();
					process.waitFor();
				}
				catch (IOException error) {
					throw new ActionExecutionException(error.getLocalizedMessage());
				}	
				
				break;
			}
			
			case WINDOWS:
			{
				 // With all three set to false, the machine suspends instead of hibernating,
				 // applications first get the query broadcast, and wake events stay enabled.
				 SetSuspendState(false,false,false);
				break;
			}
				
			default:
				throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
		}
		
		return null;
	}

}
