/*
 * Asks the context's task scheduler which of the input tasks are executing and evaluates a
 * configured condition: all, some or none of them. When the condition holds and the action is a
 * jump or finish, a jump result carrying no value is returned. Every other outcome returns null. A
 * null task list is handled as an empty one.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		copyright="(c) 2017, 2018, 2019 Max Mustermann",
		version=1.1f,
		configurator="de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckForRunningTasksActionConfigurator",
		properties="de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckForRunningTasksAction",
		icon="/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
		categories={"conditions","tasks"})
public class CheckForRunningTasksAction extends AbstractLocalizedSingleInputAction<List<Task>, Void> {
	public static final String CONDITION = "condition";
	public static final String CONDITION_ALL = "all";
	public static final String CONDITION_SOME = "some";
	public static final String CONDITION_NONE = "none";
	
	public static final String ACTION = "action";
	public static final String JUMP_TO_LABEL = "jumpToLabel";
	public static final String ACTION_FINISH_EXECUTION = "finishExecution";
	public static final String ACTION_JUMP_TO_LABEL = "jumpToLabel";
	
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String,Object> config, List<Task> tasks)
			throws InterruptedException, ActionExecutionException {
		if (tasks==null) {
			tasks = Collections.emptyList();
		}
		// all starts true only for a non-empty list, so an empty list gives all=false and
		// some=false and only the none condition holds. Three tasks with one executing give
		// all=false, some=true.
		boolean all = !tasks.isEmpty();
		boolean some = false;
		for (Task task : tasks) {
			final boolean executing = context.getTaskScheduler().isExecuting(task);
			all &= executing;
			some |= executing;
		}
		
		boolean conditionFulfilled = false;
		// An unrecognized condition string leaves conditionFulfilled false.
		switch ((String) config.get(CONDITION)) {
		case CONDITION_ALL:
			conditionFulfilled = all;
			break;
		case CONDITION_NONE:
			conditionFulfilled = !some;
			break;
		case CONDITION_SOME:
			conditionFulfilled = some;
			break;
		}
		if (conditionFulfilled) {
			String action = (String) config.get(ACTION);

			// Any other action value falls through to null even when the condition holds.
			if (ACTION_JUMP_TO_LABEL.equals(action)) {
				return new JumpResult<>(null, (String) config.get(JUMP_TO_LABEL));
			} else if (ACTION_FINISH_EXECUTION.equals(action)) {
				return new JumpResult<>(null, JumpResult.Target.WORKFLOW_END);
			}
		}
		
		return null;
	}
}
