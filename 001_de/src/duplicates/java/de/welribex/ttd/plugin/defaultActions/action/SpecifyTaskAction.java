/*
 * Looks up the task whose identifier is stored in the configuration and returns it as the action
 * output.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.Map;

/**
 * A generic input task action.
 * 
 * The action is configurable and allows the user to choose a task.
 */
@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"tasks"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpecifyTaskAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpecifyTaskActionConfigurator"
		)
public class SpecifyTaskAction extends AbstractLocalizedAction<Void, Task> {
	public static final String TASK = "task";

	@Override
	public ActionResult<Task> run(final ActionContext context, final Map<String, Object> configuration, final Void input1) throws InterruptedException, ActionExecutionException {
		if(configuration.containsKey(TASK)) {
			// The configured value is cast to String and used as the key for the task repository
			// lookup.
			final Task task = context.getTaskRepository().getTask((String)configuration.get(TASK));
			if(task != null) {
				return new ActionResult<Task>(task);
			}
		}

		// This is reached both when the task setting is absent and when the repository returns
		// null for it, and the exception message is a resource key string.
		throw new ActionExecutionException("action.common.message.taskNoLongerExists");
	}
}
