/*
 * Looks up the task whose id the context reports as current and returns it from the task
 * repository. If either the id or the task is missing, it fails with a localized "task no longer
 * exists" error.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.Map;

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveCurrentTaskActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveCurrentTaskAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
		categories = { "tasks", "variables" })
public class RetrieveCurrentTaskAction extends AbstractLocalizedAction<Void, Task> {

	@Override
	public ActionResult<Task> run(final ActionContext context, final Map<String, Object> configuration, final Void input)
			throws InterruptedException, ActionExecutionException {
		final String taskId = context.getCurrentTaskId();
		if (taskId != null) {
			final Task task = context.getTaskRepository().getTask(taskId);
			if (task != null) {
				return new ActionResult<>(task);
			}
		}
		// Reached both when the context has no current task id and when the repository no longer
		// holds that id, so both cases give the same message.
		throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));
	}

}
