package de.welribex.ttd.plugin.bridge.executor;

import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.scheduler.executor.ActionExecutor;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;

import java.util.Map;

/**
 * This interface is used by the {@link PluginActionExecutor} to generate contexts
 * for each action call.
 */
public interface PluginActionContextFactory {
	ActionContext newContext(Task task, Action action, Map<String, Object> inputData, Map<String, Object> parameters, ActionExecutor.StatusUpdater statusUpdater);
}
