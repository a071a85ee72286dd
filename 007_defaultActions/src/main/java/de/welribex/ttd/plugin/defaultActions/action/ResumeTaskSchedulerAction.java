/*
 * Resumes the task scheduler by clearing its paused flag; the action takes no input and produces
 * no output.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * An action that resumes the task scheduler if it has been paused.
 */
@ActionMetadata(
        copyright = "(c) 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ResumeTaskSchedulerActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ResumeTaskSchedulerAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_resume_task_scheduler.png",
        categories = {"tasks"})
public class ResumeTaskSchedulerAction extends AbstractLocalizedSingleInputAction<Void, Void> {

    @Override
    public Action.ActionResult<Void> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        // No check of the current state is made, so the same call is made whether or not the
        // scheduler was paused before.
        context.getTaskScheduler().setPaused(false);
        // The output type is Void, so null is returned in place of a result.
        return null;
    }

}
