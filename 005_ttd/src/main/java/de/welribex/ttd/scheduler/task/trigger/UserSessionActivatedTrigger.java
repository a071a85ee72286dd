/*
 * Trigger that accepts any task; the constructor forwards the id and four dates to
 * AbstractSchedule and adds nothing.
 */
package de.welribex.ttd.scheduler.task.trigger;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.util.Date;
import java.util.Map;

/**
 * Trigger to execute tasks after user session was activated.
 */
public class UserSessionActivatedTrigger extends AbstractSchedule implements Trigger {

    public UserSessionActivatedTrigger(String scheduleId, Date start, Date intermediateStart, Date end,
            Date successfulStart) {
        super(scheduleId, start, intermediateStart, end, successfulStart);
    }

    /**
     * Returns true without reading either argument, so a null task or context also passes.
     */
    @Override
    public boolean accepts(Task task, Map<String, Object> context) {
        return true;
    }
}
