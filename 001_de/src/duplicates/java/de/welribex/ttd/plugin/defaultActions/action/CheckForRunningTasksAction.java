/*
 * Checks whether the given tasks are executing, according to the context's task scheduler. It
 * jumps to the configured label when the chosen condition ("all", "some" or "none") holds and
 * returns null otherwise, so the flow continues normally. A null or empty task list raises a
 * localized error.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

@ActionMetadata(
	copyright = "(c) 2017 Example Author",
	version = 1.00f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckForRunningTasksActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckForRunningTasksAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
	categories = {
			"conditions", "tasks"
	})
public class CheckForRunningTasksAction extends AbstractLocalizedAction<List<Task>, Void> {
	
	public static final String JUMP_TO_LABEL = "jumpToLabel";
	public static final String CONDITION = "condition";
	
	// Variable-values should be the same as through configuration
	public static final String CONDITION_ALL = "all";
	public static final String CONDITION_SOME = "some";
	public static final String CONDITION_NONE = "none";

	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, List<Task> input) throws InterruptedException, ActionExecutionException {
		if ((input == null) || (input.size() <= 0)) {
			throw new ActionExecutionException(getLocalizedString("action.CheckForRunningTasksAction.message.collectionIsUndefinedOrEmpty"));
		}
		
		// allExecuting starts true and is ANDed, while someExecuting starts false and is ORed.
		// Example: one running task and one idle task give all = false and some = true.
		boolean allExecuting = true;
		boolean someExecuting = false;
		
		for (Task task : input) {
			boolean executing = context.getTaskScheduler().isExecuting(task);
			allExecuting &= executing;
			someExecuting |= executing;
		}
		
		// A null condition throws NullPointerException; an unknown condition matches no case and
		// always jumps.
		switch ((String) configuration.get(CONDITION)) {
			case CONDITION_ALL:
				if (!allExecuting) {
					// A null result means no jump, so the flow goes on with the next action.
					return null;
				}
				
				break;
				
			case CONDITION_SOME:
				if (!someExecuting) {
					return null;
				}
				
				break;
				
			case CONDITION_NONE:
				if (someExecuting) {
					return null;
				}
				
				break;
		}
		
		return new JumpResult<Void>(null, (String) configuration.get(JUMP_TO_LABEL));
	}
}
