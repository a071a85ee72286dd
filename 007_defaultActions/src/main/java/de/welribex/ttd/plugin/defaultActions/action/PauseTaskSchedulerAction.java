/*
 * Sets the task scheduler from the action context to paused and produces no result value; neither
 * the configuration nor the input is read.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * Pause Task Scheduler.
 */
@ActionMetadata(
		copyright = "(c) 2018, 2019 Example Author",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.PauseTaskSchedulerActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.PauseTaskSchedulerAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_pause_task_scheduler.png",
		categories = {
				"tasks"})
public class PauseTaskSchedulerAction extends AbstractLocalizedSingleInputAction<Void, Void> {

	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException {
		// Only the paused flag is set; nothing in this action resumes the scheduler, and running
		// it again sets the same value.
		context.getTaskScheduler().setPaused(true);

		return null;
	}
}
