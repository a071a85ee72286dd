package de.welribex.ttd.scheduler.task.trigger;

import de.welribex.ttd.scheduler.task.Task;

import java.util.Map;

/**
 * Interface describe schedule which use events from the system to execute tasks.
 */
public interface Trigger {

    /**
     * Must return true if the task will be aware of this trigger.
     */
    public boolean accepts(Task task, Map<String, Object> context);

}
