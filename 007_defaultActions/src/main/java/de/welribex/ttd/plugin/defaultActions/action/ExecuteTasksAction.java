/*
 * Runs each input task in list order through the context's task scheduler, after checking that the
 * task repository still knows its id. The first missing task or failed execution stops the loop
 * with a localized ActionExecutionException, and tasks that already ran are not undone.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

 /**
  * Action implementation for executing the tasks specified as the input of the action.
  */

@ActionMetadata(
	copyright = "(c) 2017, 2018, 2019 Example Author",
	version = 1.0f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ExecuteTasksActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ExecuteTasksAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_run_tasks.png",
	categories = { "tasks" }
)
public class ExecuteTasksAction extends AbstractLocalizedSingleInputAction<List<Task>, Void> {

	/**
	 * {@inheritDoc }
	 */
	@Override
	public ActionResult<Void> run(ActionContext actionContext,
								  Map<String, Object> configuration,
								  List<Task> input
	) throws InterruptedException, ActionExecutionException  {
		// Null input executes nothing.
		if (input != null) {
			for (Task task : input) {
				// Existence is checked before scheduling, so a task removed from the repository is
				// reported instead of being run.
				if (actionContext.getTaskRepository().existsTask(task.getId())) {
					// executeTask reports success as a boolean, and false becomes an error naming
					// the task. With [A, B, C] where B fails, A has run and C is never attempted.
					boolean result = actionContext.getTaskScheduler().executeTask(task);
					if (!result)
						throw new ActionExecutionException(getLocalizedString("action.ExecuteTaskAction.message.failedToExecuteSpecifiedTask", task.getName()));
				} else
					throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));
			}
		}
		
		// No output value is produced, so null is returned.
		return null;
	}
}
