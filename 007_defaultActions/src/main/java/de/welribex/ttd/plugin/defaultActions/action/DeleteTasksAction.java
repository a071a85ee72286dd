/*
 * Removes each given task from the context's task repository after checking that it still exists.
 * A null list does nothing, and the action returns no value.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.List;
import java.util.Map;

@ActionMetadata
(
        copyright = "(c) 2017, 2018, 2019 Sample Developer",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DeleteTasksActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DeleteTasksAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_delete_tasks.png",
        categories = "tasks"
)
public class DeleteTasksAction extends AbstractLocalizedSingleInputAction<List<Task>, Void> {
    @Override
    public Action.ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, List<Task> tasks) throws InterruptedException, ActionExecutionException {
        if (tasks != null) {
            // Tasks are removed one at a time, so a missing task stops the loop with an exception
            // while earlier tasks stay removed.
            for (Task task : tasks) {
                // Existence is checked by id, so a task whose id is no longer in the repository
                // fails with taskNoLongerExists instead of being passed to removeTask.
                if (context.getTaskRepository().existsTask(task.getId())) {
                    context.getTaskRepository().removeTask(task);
                } else {
                    throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));
                }
            }
        }

        return null;
    }
}
