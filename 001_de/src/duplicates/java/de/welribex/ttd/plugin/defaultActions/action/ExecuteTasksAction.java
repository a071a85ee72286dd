/*
 * Hands each given task to the context's task scheduler in list order, after confirming through
 * the task repository that it still exists. The first task that is missing or that the scheduler
 * refuses stops the action with an error, and the tasks before it have already been handed over. A
 * null list does nothing, and no result value is produced.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

/**
 * This action executes a specified list of tasks.
 */
@ActionMetadata(copyright = "(c) 2017 Example Author",
                version = 1.0f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ExecuteTasksActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ExecuteTasksAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_run_tasks.png",
                categories = {"tasks"})
public class ExecuteTasksAction extends AbstractLocalizedAction<List<Task>, Void>
{
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, List<Task> tasksToExecute) throws InterruptedException, ActionExecutionException
	{
		if (tasksToExecute != null) {
			for (Task task : tasksToExecute) {
				if (!context.getTaskRepository().existsTask(task.getId())) {
					throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));
				}

				// executeTask signals refusal through its boolean result, not through an
				// exception, so false is turned into a failure message that names the task.
				if (!context.getTaskScheduler().executeTask(task)) {
					throw new ActionExecutionException(getLocalizedString("action.ExecuteTaskAction.message.failedToExecuteSpecifiedTask", task.getName()));
				}
			}
		}

		return null;
	}
}
