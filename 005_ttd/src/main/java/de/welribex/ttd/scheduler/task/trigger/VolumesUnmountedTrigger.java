/*
 * Trigger that accepts any task; the constructor forwards all five arguments unchanged to
 * AbstractSchedule.
 */
package de.welribex.ttd.scheduler.task.trigger;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.util.Date;
import java.util.Map;

/**
 * Trigger to execute tasks if any volume was unmounted.
 */
public class VolumesUnmountedTrigger extends AbstractSchedule implements Trigger {

    public VolumesUnmountedTrigger(String scheduleId, Date start, Date intermediateStart, Date end,
            Date successfulStart) {
        super(scheduleId, start, intermediateStart, end, successfulStart);
    }

    /**
     * Returns true for every task and context, null included, because neither argument is
     * examined.
     */
    @Override
    public boolean accepts(Task task, Map<String, Object> context) {
        return true;
    }
}
