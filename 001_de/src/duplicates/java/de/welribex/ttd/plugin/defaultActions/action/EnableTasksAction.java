/*
 * Marks each given task as enabled after checking with the context's task repository that it still
 * exists. A null list does nothing, and the action yields no result value.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

/**
 * This action enables a list of tasks.
 */
@ActionMetadata(copyright = "(c) 2017 Example Author",
                version = 1.0f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.EnableTasksActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.EnableTasksAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
                categories = {"tasks"})
public class EnableTasksAction extends AbstractLocalizedAction<List<Task>, Void>
{
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, List<Task> tasksToEnable) throws InterruptedException, ActionExecutionException
	{
		if (tasksToEnable != null) {
			for (Task task : tasksToEnable) {
				// Tasks are checked one at a time in list order, so if a later task is gone, the
				// earlier ones are already enabled and stay that way.
				if (!context.getTaskRepository().existsTask(task.getId())) {
					throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));
				}

				task.setEnabled(true);
			}
		}

		// Returns null instead of an ActionResult, since the output type is Void.
		return null;
	}
}
