/*
 * Trigger schedule with no own fields; the constructor forwards to AbstractSchedule, and accepts
 * always passes.
 */
package de.welribex.ttd.scheduler.task.trigger;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.util.Date;
import java.util.Map;

/**
 * Trigger to execute tasks if system was awaken.
 */
public class SystemAwokeTrigger extends AbstractSchedule implements Trigger {

    public SystemAwokeTrigger(String scheduleId, Date start, Date intermediateStart, Date end, Date successfulStart) {
        super(scheduleId, start, intermediateStart, end, successfulStart);
    }

    /**
     * Returns true unconditionally, so any task offered is accepted regardless of the context
     * contents.
     */
    @Override
    public boolean accepts(Task task, Map<String, Object> context) {
        return true;
    }
}
