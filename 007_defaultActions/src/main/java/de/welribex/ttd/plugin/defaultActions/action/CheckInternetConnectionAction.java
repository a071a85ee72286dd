/*
 * Probes Internet reachability by opening TCP connections to a fixed list of hosts and compares
 * the outcome with a configured condition, available or unavailable. When the condition holds, the
 * action can jump to a label, finish the workflow, or wait. Waiting re-probes until the condition
 * no longer holds. In every case except the two jumps, null is returned.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

@ActionMetadata(
		copyright = "(c) 2018, 2019 Max Mustermann",
		version = 1f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckInternetConnectionActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckInternetConnectionAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_check_internet_connection.png",
		categories = { "conditions", "network" })
public class CheckInternetConnectionAction extends AbstractLocalizedSingleInputAction<Void, Void> {
	public static final String CONDITION = "condition";
	public static final String CONDITION_AVAILABLE = "inetAvailable";
	public static final String CONDITION_UNAVAILABLE = "inetUnavailable";

	public static final String ACTION = "action";
	public static final String ACTION_WAIT = "wait";
	public static final String ACTION_FINISH_EXECUTION = "finishExecution";
	public static final String ACTION_JUMP_TO_LABEL = "jumpToLabel";

	public static final String JUMP_TO_LABEL = "jumpToLabel";

	// Hosts tried in this order; the first successful connection ends the probe.
	private static final String[] ADDRESSES = new String[] { "vendor-site.example", "apple.com", "google.com",
			"microsoft.com" };

	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> config, Void input)
			throws InterruptedException, ActionExecutionException {
		final String condition = (String) config.get(CONDITION);

		// Each host is tried on port 80 and then on port 443, each with a 1000 ms connect timeout.
		// If all fail, that is eight attempts, so up to about eight seconds plus name lookups.
		boolean result = isReachable(1000);
		// The condition holds when the outcome matches the configured choice; an unknown condition
		// string never holds.
		boolean conditionFulfilled = (CONDITION_AVAILABLE.equals(condition) && result)
				|| (CONDITION_UNAVAILABLE.equals(condition) && !result);
		if (conditionFulfilled) {
			// Condition fulfilled
			final String action = (String) config.get(ACTION);

			if (ACTION_JUMP_TO_LABEL.equals(action)) {
				return new JumpResult<>(null, (String) config.get(JUMP_TO_LABEL));
			} else if (ACTION_FINISH_EXECUTION.equals(action)) {
				return new JumpResult<>(null, JumpResult.Target.WORKFLOW_END);
			} else if (ACTION_WAIT.equals(action)) {
				// Each pass probes again and then sleeps 500 ms, repeating while the condition
				// still holds; with inetUnavailable it waits until some host answers. An interrupt
				// during the sleep propagates as InterruptedException.
				do {
					result = isReachable(1000);
					conditionFulfilled = (CONDITION_AVAILABLE.equals(condition) && result)
							|| (CONDITION_UNAVAILABLE.equals(condition) && !result);
					Thread.sleep(500);
				} while (conditionFulfilled);
			}
		}
		return null;
	}

	private boolean isReachable(int timeOutMillis) {
		for (String address : ADDRESSES) {
			if (isReachable(address, 80, timeOutMillis)) {
				return true;
			}
			if (isReachable(address, 443, timeOutMillis)) {
				return true;
			}
		}
		return false;
	}

	// try-with-resources closes the socket after success or failure; any IOException, including a
	// timeout or an unresolvable host, counts as unreachable.
	private boolean isReachable(String addr, int openPort, int timeOutMillis) {
		try (Socket soc = new Socket()) {
			soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
