/*
 * Marks each task in the input list as enabled, after checking through the context's task
 * repository that the task's id still exists. A null or empty list is a no-op.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

 /**
  * Action implementation for enabling the tasks specified as the input of the action.
  */

@ActionMetadata(
	copyright = "(c) 2017, 2018, 2019 Example Author",
	version = 1.0f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.EnableTasksActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.EnableTasksAction",
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
	categories = { "tasks" }
)
public class EnableTasksAction extends AbstractLocalizedSingleInputAction<List<Task>, Void> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ActionResult<Void> run(ActionContext actionContext,
								  Map<String, Object> configuration,
								  List<Task> input
	) throws InterruptedException, ActionExecutionException  {
		if (input != null) {
			for (Task task : input) {
				// The check runs per task before changing it. A deleted task aborts with a
				// localized error, and tasks earlier in the list stay enabled because nothing is
				// rolled back.
				if (!actionContext.getTaskRepository().existsTask(task.getId()))
					throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));

				// Sets the flag on the Task object itself; the repository is not called again
				// here.
				task.setEnabled(true);
			}
		}
		
		// No output value, so null is returned.
		return null;
	}
}
