/*
 * Finds fire times for a task that runs once at a fixed time of day on the allowed days. Both
 * public lookups share one search: it starts on the reference's day, sets the configured time, and
 * steps forward a day at a time until the day is allowed and the time is late enough. The initial
 * lookup also accepts the reference itself. Instances come only from TimeScheduleBuilder.
 */
package de.welribex.ttd.scheduler.task.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * Fires at a time of day on the allowed days.
 */
public class TimeSchedule extends AbstractRestrictedTimeSchedule {

  private Date specifiedTime;

  private TimeSchedule(String id, Date created, Date changed, Date validFrom, Date validUntil,
      boolean skipIfMissed, int weekdays, int dayOfMonth, Date specifiedTime) {
    super(id, created, changed, validFrom, validUntil, skipIfMissed, weekdays, dayOfMonth);
    this.specifiedTime = specifiedTime;
  }

  /**
   * Returns the time of day (hours, minutes and seconds of the date) the schedule fires at.
   */
  public Date getSpecifiedTime() {
    return specifiedTime;
  }

  @Override
  public Date getInitialFireTimeFor(Date reference) {
    return getNextFireTime(reference, true);
  }

  @Override
  public Date getFireTimeFor(Date previous) {
    return getNextFireTime(previous, false);
  }

  private Date getNextFireTime(Date reference, boolean referenceIncluded) {
    // Only hours, minutes and seconds of specifiedTime are used; dividing and multiplying by 1000
    // drops the milliseconds, so 07:30:15.750 becomes 07:30:15.000.
    long timeOfDay = getTimeOfDay(calendarOf(specifiedTime)) / 1000L * 1000L;
    Calendar candidate = calendarOf(reference);

    for (int day = 0; day < MAXIMUM_SEARCHED_DAYS; day++) {
      setTimeOfDay(candidate, timeOfDay);
      // With specified time 09:00, a Monday-only mask and a reference of Monday 10:00, Monday
      // 09:00 is too early, the other weekdays are not allowed, and the next Monday 09:00 is
      // returned. A reference of exactly Monday 09:00 is returned itself by the initial lookup but
      // skipped when finding a following fire time, so a fire time is never repeated.
      if (isAllowedDay(candidate)
          && (candidate.getTime().after(reference) || (referenceIncluded && candidate.getTime().equals(reference)))) {
        return candidate.getTime();
      }
      candidate.add(Calendar.DAY_OF_MONTH, 1);
    }
    // Reached when no allowed day lies within MAXIMUM_SEARCHED_DAYS days, for example with an
    // empty weekday mask and no day of month.
    return null;
  }

  public static class TimeScheduleBuilder {

    private String id;
    private Date created;
    private Date changed;
    private Date validFrom;
    private Date validUntil;
    private boolean skipIfMissed;
    private int weekdays = 127;
    private int dayOfMonth;
    private Date specifiedTime;

    public TimeScheduleBuilder() {
    }

    public TimeScheduleBuilder(TimeSchedule schedule) {
      this.id = schedule.getId();
      this.created = schedule.getCreated();
      this.changed = schedule.getChanged();
      this.validFrom = schedule.getValidFrom();
      this.validUntil = schedule.getValidUntil();
      this.skipIfMissed = schedule.isSkipIfMissed();
      this.weekdays = schedule.getWeekdays();
      this.dayOfMonth = schedule.getDayOfMonth();
      this.specifiedTime = schedule.specifiedTime;
    }

    public TimeScheduleBuilder withId(String id) {
      this.id = id;
      return this;
    }

    public TimeScheduleBuilder withCreated(Date created) {
      this.created = created;
      return this;
    }

    public TimeScheduleBuilder withChanged(Date changed) {
      this.changed = changed;
      return this;
    }

    public TimeScheduleBuilder withValidFrom(Date validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public TimeScheduleBuilder withValidUntil(Date validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public TimeScheduleBuilder withSkipIfMissed(boolean skipIfMissed) {
      this.skipIfMissed = skipIfMissed;
      return this;
    }

    public TimeScheduleBuilder withWeekdays(int weekdays) {
      this.weekdays = weekdays;
      return this;
    }

    public TimeScheduleBuilder withDayOfMonth(int dayOfMonth) {
      this.dayOfMonth = dayOfMonth;
      return this;
    }

    public TimeScheduleBuilder withSpecifiedTime(Date specifiedTime) {
      this.specifiedTime = specifiedTime;
      return this;
    }

    public TimeSchedule build() {
      return new TimeSchedule(id, created, changed, validFrom, validUntil, skipIfMissed, weekdays, dayOfMonth, specifiedTime);
    }
  }
}
