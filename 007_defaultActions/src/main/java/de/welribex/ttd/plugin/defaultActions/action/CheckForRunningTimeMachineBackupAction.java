/*
 * Detects a running Time Machine backup on macOS by running tmutil status and searching its output
 * for the text "Running = 1;". If the text is found and the action is a jump or finish, the
 * matching jump result is returned; otherwise null. On any other platform it returns null without
 * starting a process. An IOException from starting or reading the process becomes a localized
 * ActionExecutionException.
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
		copyright = "(c) 2017, 2018, 2019 Max Mustermann",
		version = 1.2f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckForRunningTimeMachineBackupActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckForRunningTimeMachineBackupAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_timemachine.png",
		categories = { "conditions", "backup" })
public class CheckForRunningTimeMachineBackupAction extends AbstractLocalizedSingleInputAction<Void, Void> {
	public static final String ACTION = "action";
	public static final String JUMP_TO_LABEL = "jumpToLabel";
	public static final String ACTION_FINISH_EXECUTION = "finishExecution";
	public static final String ACTION_JUMP_TO_LABEL = "jumpToLabel";

	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> config, Void input)
			throws InterruptedException, ActionExecutionException {
		if (context.getPlatform() != Platform.MACOS) {
			return null;
		}

		final List<String> options = new ArrayList<>();
		options.add("tmutil");
		options.add("status");
		try {
			ProcessBuilder builder = new ProcessBuilder(options);
			// Merging the error stream into the output lets the single consumer thread drain
			// everything the process writes, so the process cannot stall on an unread pipe.
			builder.redirectErrorStream(true);

			Process process = builder.start();

			StringBuffer outputBuffer = new StringBuffer();
			StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT", outputBuffer);
			outputConsumer.start();

			// The buffer is complete only after the consumer thread has finished, so the search
			// waits for both the process exit and the thread join.
			process.waitFor();
			outputConsumer.join();

			// This is a plain substring search over the whole output; output containing only
			// "Running = 0;" gives false.
			final boolean conditionFulfilled = outputBuffer.indexOf("Running = 1;") != -1;
			if (conditionFulfilled) {
				// Condition fulfilled
				String action = (String) config.get(ACTION);

				if (ACTION_JUMP_TO_LABEL.equals(action)) {
					return new JumpResult<>(null, (String) config.get(JUMP_TO_LABEL));
				} else if (ACTION_FINISH_EXECUTION.equals(action)) {
					return new JumpResult<>(null, JumpResult.Target.WORKFLOW_END);
				}
			}
			// Reached when no backup is running or the action is neither jump nor finish.
			return null;
		} catch (IOException e) {
			throw new ActionExecutionException(
					getLocalizedString("action.CheckForRunningTimeMachineBackupAction.message.unknownErrorOccured",
							e.getLocalizedMessage()));
		}
	}
}
