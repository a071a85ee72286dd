/*
 * Asks the macOS tmutil tool for the backup status and jumps to the configured label when its
 * output reports a running backup. On other platforms, or when no backup is running, it returns
 * null and the flow continues. A failure to start the tool becomes a localized error.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;
import de.welribex.ttd.plugin.system.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(
	copyright = "(c) 2017 Example Author",
	version = 1.00f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckForRunningTimeMachineBackupActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckForRunningTimeMachineBackupAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_timemachine.png",
	categories = {
			"conditions", "backup"
	})
public class CheckForRunningTimeMachineBackupAction extends AbstractLocalizedAction<Void, Void> {
	public static final String JUMP_TO_LABEL = "jumpToLabel";

	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException {
		// Other platforms simply skip the check instead of failing.
		if (context.getPlatform() != Platform.MACOS) {
			return null;
		}
		
		List<String> options = new ArrayList<String>();
		options.add("tmutil");
		options.add("status");
		
		try {
			ProcessBuilder builder = new ProcessBuilder(options);
			// Merging stderr into stdout lets the single consumer collect all of the tool's
			// output.
			builder.redirectErrorStream(true);
			
			Process process = builder.start();
			StringBuffer outputBuffer = new StringBuffer();
			
			StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT", outputBuffer);
			process.waitFor();
			// The join after waitFor ensures the buffer holds the full output before it is
			// searched.
			outputConsumer.join();
				
			// The check is a plain text search for the literal "Running = 1;"; any other output
			// counts as not running.
			if (outputBuffer.indexOf("Running = 1;") == -1) {
				return null;
			}
			
			return new JumpResult<Void>(null, (String) configuration.get(JUMP_TO_LABEL));
		}
		catch (IOException error) {
			throw new ActionExecutionException(getLocalizedString("action.CheckForRunningTimeMachineBackupAction.message.unknownErrorOccured", error.getLocalizedMessage()));
		}
	}
}
