/*
 * Looks up a single task by the identifier stored in the configuration and returns it as the
 * action's result. The repository is queried on every run, so a task deleted after the action was
 * configured is detected here and reported as an error instead of being returned.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.Map;

/**
 * Action that returns a static task.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpecifyTaskActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpecifyTaskAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
		categories = {
				"tasks"
		}
)
public class SpecifyTaskAction
	extends AbstractLocalizedSingleInputAction<Void, Task>
{

	// Configuration key holding the task identifier as a String.
	public static final String	TASK	= "task";

	public SpecifyTaskAction() {
	}

	@Override
	public Action.ActionResult<Task> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			Void pInput1)
		throws InterruptedException, ActionExecutionException
	{
		if (pConfiguration.containsKey(TASK))
		{
			// A missing key and an identifier the repository no longer knows both end in the same
			// localized taskNoLongerExists error below.
			Task task = pContext.getTaskRepository().getTask((String) pConfiguration.get(TASK));

			if (task != null)
			{
				return new Action.ActionResult<Task>(task);
			}
		}
		throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists")); //$NON-NLS-1$
	}

}
