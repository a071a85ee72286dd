package de.welribex.ttd.scheduler.task.schedule;

import java.util.Date;

/**
 * A schedule whose fire times can be calculated in advance
 * (see {@link de.welribex.ttd.scheduler.calculator.ScheduleCalculator}).
 */
public abstract class AbstractPredictableSchedule extends AbstractSchedule {

  private boolean skipIfMissed;

  protected AbstractPredictableSchedule(String id, Date created, Date changed, Date validFrom, Date validUntil, boolean skipIfMissed) {
    super(id, created, changed, validFrom, validUntil);
    this.skipIfMissed = skipIfMissed;
  }

  /**
   * Returns whether a fire time that passed while the task could not run is skipped, instead of
   * running the task late.
   */
  public boolean isSkipIfMissed() {
    return skipIfMissed;
  }

  /**
   * Returns the first fire time at or after the given reference date, or <code>null</code> if there is none.
   */
  public abstract Date getInitialFireTimeFor(Date reference);

  /**
   * Returns the fire time that follows the given (previous) fire time, or <code>null</code> if there is none.
   */
  public abstract Date getFireTimeFor(Date previous);
}
