/*
 * Finds the next fire time of a predictable schedule that is not already past a reference date. It
 * starts from the fire time stored in the metadata. While that time is missing or past, it derives
 * the following one from the schedule and feeds each result back in as the intermediate start of a
 * metadata builder, so the caller's metadata object is never changed. Each skipped past time goes
 * to an optional listener, and interrupting the calling thread aborts the catch-up.
 */
package de.welribex.ttd.scheduler.calculator;

import de.welribex.ttd.scheduler.calculator.listener.CalculationListener;
import de.welribex.ttd.scheduler.task.schedule.AbstractPredictableSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.Date;

public class ScheduleCalculator {

  /**
   * Milliseconds, because isPastDate compares it with a difference of Date.getTime values.
   */
  private int gracePeriod;

  public ScheduleCalculator() {
    this(1000);
  }

  public ScheduleCalculator(int gracePeriod) {
    this.gracePeriod = gracePeriod;
  }

  public int getGracePeriod() {
    return gracePeriod;
  }

  public void setGracePeriod(int gracePeriod) {
    this.gracePeriod = gracePeriod;
  }

  public Date calculateNextFireTime(AbstractPredictableSchedule schedule,
      ScheduleMetadata metadata, Date referenceDate)
      throws InterruptedException {
    return calculateNextFireTime(schedule, metadata, referenceDate, null);
  }

  public Date calculateNextFireTime(AbstractPredictableSchedule schedule,
      ScheduleMetadata metadata, Date referenceDate,
      CalculationListener listener) throws InterruptedException {
    // Read once, so a concurrent setGracePeriod cannot change the threshold partway through one
    // calculation.
    int gracePeriod = getGracePeriod();
    ScheduleMetadata.ScheduleMetadataBuilder builder = new ScheduleMetadata.ScheduleMetadataBuilder(metadata);
    Date nextFireTime;
    nextFireTime = metadata.getNextFireTime();
    // A schedule far behind the reference date is stepped through one occurrence per pass until a
    // time at or near the reference date is reached.
    while (nextFireTime == null || isPastDate(nextFireTime, referenceDate, gracePeriod)) {
      // Thread.interrupted also clears the flag, and the check lets a long catch-up be cancelled
      // between steps.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      // nextFireTime is null only on the first pass when the metadata stored none, so only real
      // past times are reported.
      if (listener != null && nextFireTime != null) {
        listener.pastFireTimeCalculated(nextFireTime);
      }
      nextFireTime = getNextFireTime(schedule, builder.build());
      // A schedule with no further occurrence, or one past validUntil, ends the search with null
      // instead of looping forever.
      if (nextFireTime == null) {
        return null;
      }
      // Clearing the stored fire time makes the next getNextFireTime call step from the
      // just-computed time rather than from the original metadata value.
      builder
          .withIntermediateStart(nextFireTime)
          .withNextFireTime(null);
    }
    return nextFireTime;
  }

  public boolean isPastDate(Date date, Date referenceDate) {
    return isPastDate(date, referenceDate, getGracePeriod());
  }

  public boolean isPastDate(Date date, Date referenceDate, int gracePeriod) {
    if (date == null) {
      return false;
    }
    // Example with grace 1000: reference 10,000 and date 9,000 give 1,000 >= 1,000, so the date is
    // past; date 9,001 gives 999 and is not. A null date is never past, and referenceDate must not
    // be null.
    return referenceDate.getTime() - date.getTime() >= gracePeriod;
  }

  private Date getNextFireTime(AbstractPredictableSchedule schedule, ScheduleMetadata metadata) {
    Date nextFireTime;
    // With no base time at all, the first occurrence is computed from the schedule's change time,
    // or from validFrom when that is the same or later.
    if (metadata.getIntermediateStart() == null && metadata.getNextFireTime() == null) {
      Date now = schedule.getChanged();
      if (schedule.getValidFrom() != null &&
          schedule.getValidFrom().compareTo(now) >= 0) {
        now = schedule.getValidFrom();
      }
      nextFireTime = schedule.getInitialFireTimeFor(now);
    } else {
      Date intermediateStart = metadata.getIntermediateStart();
      // Steps from the later of the intermediate start and the stored fire time, and uses the
      // stored fire time when there is no intermediate start.
      if (intermediateStart == null ||
          metadata.getNextFireTime() != null &&
            metadata.getNextFireTime().after(intermediateStart)) {
        intermediateStart = metadata.getNextFireTime();
      }
      // If validity begins after the base time, the first occurrence at validFrom is used instead
      // of stepping from a time outside the window.
      if (schedule.getValidFrom() != null &&
          schedule.getValidFrom().after(intermediateStart)) {
        nextFireTime = schedule.getInitialFireTimeFor(schedule.getValidFrom());
      } else {
        nextFireTime = schedule.getFireTimeFor(intermediateStart);
      }
    }
    // Occurrences after validUntil count as none, which makes calculateNextFireTime return null.
    if (schedule.getValidUntil() != null &&
        nextFireTime.after(schedule.getValidUntil())) {
      nextFireTime = null;
    }
    return nextFireTime;
  }

}
