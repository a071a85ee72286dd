/*
 * Trigger that accepts any task other than the one named in the context under SOURCE_TASK_ID. The
 * key value is the same as in the canceled and stopped triggers.
 */
package de.welribex.ttd.scheduler.task.trigger;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.util.Date;
import java.util.Map;

/**
 * Trigger to execute tasks after some task execution has been started.
 */
public class TaskExecutionStartedTrigger extends AbstractSchedule implements Trigger {

    public static final String SOURCE_TASK_ID = "sourceTask";

    public TaskExecutionStartedTrigger(String scheduleId, Date start, Date intermediateStart, Date end,
            Date successfulStart) {
        super(scheduleId, start, intermediateStart, end, successfulStart);
    }

    @Override
    public boolean accepts(Task task, Map<String, Object> context) {
        // Example: if the context maps sourceTask to "a", a task with id "a" gets false and any
        // other id gets true. If the key is mapped to null, equals(null) is false, so the task is
        // accepted.
        if (context.containsKey(SOURCE_TASK_ID)) {
            return !task.getId().equals(context.get(SOURCE_TASK_ID));
        } else {
            return true;
        }
    }
}
