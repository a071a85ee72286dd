/*
 * Returns the task that triggered the current one, taken from the context parameters under the
 * SourceTask key.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.task.Task;

import java.util.Map;

/**
 * An action that retrieves the task that triggered the current task.
 */
@ActionMetadata(
        copyright = "(c) 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveTriggeringTaskActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveTriggeringTaskAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_triggering_task.png",
        categories = {"triggers", "variables", "tasks"})
public class RetrieveTriggeringTaskAction extends AbstractLocalizedSingleInputAction<Void, Task> {

    @Override
    public Action.ActionResult<Task> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        // Unlike the action that looks up the current task, this one does no repository lookup and
        // raises no error: the parameter is cast to Task and wrapped as it stands, and nothing
        // checks that a SourceTask parameter was passed at all.
        return new Action.ActionResult<Task>((Task) context.getParameters().get("SourceTask"));
    }

}
