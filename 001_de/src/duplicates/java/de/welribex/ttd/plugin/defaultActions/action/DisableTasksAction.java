/*
 * Disables each given task by calling setEnabled(false) on the Task object itself. Each task must
 * still exist in the context's task repository. If one is missing, the action throws at once,
 * leaving earlier tasks disabled and later ones untouched. A null list does nothing.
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
 * {@link Task} action that supports disabling tasks.
 * 
 */
@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DisableTasksActionConfigurator",
    properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DisableTasksAction", categories = "tasks",
    icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_disable_tasks.png")
public class DisableTasksAction extends AbstractLocalizedAction<List<Task>, Void> {

  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> properties, final List<Task> tasks) throws InterruptedException,
      ActionExecutionException {

    if (tasks != null) {
      for (Task task : tasks) {
        if (!context.getTaskRepository().existsTask(task.getId())) {
          throw new ActionExecutionException(getLocalizedString("action.common.message.taskNoLongerExists"));
        }

        // The flag is set on the passed Task instance; the repository is only used for the
        // existence check.
        task.setEnabled(false);
      }
    }
    return null;
  }
}
