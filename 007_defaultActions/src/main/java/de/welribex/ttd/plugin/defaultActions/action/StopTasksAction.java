/*
 * Cancels the scheduled execution of each task in the input list, first checking that the
 * repository still knows the task's id. A null input list does nothing and returns null. The list
 * is processed in order, and the first task that no longer exists aborts the action with a
 * localized error. Tasks before it have already been cancelled, and tasks after it are left
 * untouched.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

/**
 * Action that stops the instantiated tasks passed to the {@link #run(ActionContext, Map, List)} method.
 */
@ActionMetadata(
		copyright = "(c) 2018, 2019 Jane Doe",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.StopTasksActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.StopTasksAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_stop_tasks.png",
		categories = {
				"tasks"
		}
)
public class StopTasksAction
	extends AbstractLocalizedSingleInputAction<List<Task>, Void>
{

	@Override
	public Action.ActionResult<Void> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			List<Task> pInput1)
		throws InterruptedException, ActionExecutionException
	{
		if (pInput1 != null)
		{
			// An empty list simply returns null, the same as a null input.
			for (Task task : pInput1)
			{
				// Check if task still exists
				if (pContext.getTaskRepository().existsTask(task.getId()))
				{
					pContext.getTaskScheduler().cancelTaskExecution(task);
				}
				else
				{
					throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists")); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

}
