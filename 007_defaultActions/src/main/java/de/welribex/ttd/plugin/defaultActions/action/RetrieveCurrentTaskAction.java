/*
 * Looks up the task that is currently executing in the task repository by the id the context
 * supplies, and returns it. If there is no current task id, or the repository no longer holds a
 * task for that id, the action fails with a localized taskNoLongerExists message instead of
 * returning null.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.Map;

/**
 * An action that outputs the current task.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveCurrentTaskActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveCurrentTaskAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_tasks.png",
        categories = {"tasks", "variables"})
public class RetrieveCurrentTaskAction extends AbstractLocalizedSingleInputAction<Void, Task> {

    @Override
    public Action.ActionResult<Task> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        String taskId = context.getCurrentTaskId();
        // Both checks fall through to the same exception, so a missing id and a removed task are
        // not told apart.
        if (taskId != null) {
            Task task = context.getTaskRepository().getTask(taskId);
            if (task != null) {
                return new Action.ActionResult<Task>(task);
            }
        }

        throw new ActionExecutionException(getLocalizedString(
                "action.common.message.taskNoLongerExists"));
    }

}
