package de.welribex.ttd.plugin.action.context;

import de.welribex.ttd.plugin.action.toolbox.ActionToolbox;
import de.welribex.ttd.plugin.preferences.Preferences;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.task.repostitory.TaskRepository;
import de.welribex.ttd.plugin.task.scheduler.TaskScheduler;

import java.util.Map;

/**
 * Services and run state given to an action: the current task id, workflow variables, the
 * scheduler, the repository and trigger parameters.
 */
public interface ActionContext {

    Object get(String key);

    Map<String, Object> getWorkflowVariables();

    String getApplicationName();

    String getCurrentTaskId();

    Platform getPlatform();

    TaskScheduler getTaskScheduler();

    TaskRepository getTaskRepository();

    Preferences getPreferences();

    ActionToolbox getActionToolbox();

    /**
     * Returns the parameters of the trigger that started the task (see
     * de.welribex.ttd.plugin.constant.TriggerParameterConstants); empty if there are none.
     */
    Map<String, Object> getParameters();
}
