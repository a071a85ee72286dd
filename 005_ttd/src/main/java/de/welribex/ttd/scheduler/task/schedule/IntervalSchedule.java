/*
 * Computes fire times for a task that repeats every fixed number of seconds, limited to allowed
 * days and an optional daily time window. Both the initial and every later fire time are found the
 * same way: add one interval to the given date, then move forward to the first moment that is on
 * an allowed day and inside the window. The search covers at most MAXIMUM_SEARCHED_DAYS days.
 * Instances are made only through IntervalScheduleBuilder, whose build passes its collected values
 * to the private constructor.
 */
package de.welribex.ttd.scheduler.task.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * Fires every N seconds on the allowed days, within an optional daily window from the time of day of
 * the interval start to that of the interval end (a window that ends before it starts spans midnight).
 * Outside the window, the next fire time is the start of the next window.
 */
public class IntervalSchedule extends AbstractRestrictedTimeSchedule {

  private int intervalInSeconds;
  private Date intervalStart;
  private Date intervalEnd;

  private IntervalSchedule(String id, Date created, Date changed, Date validFrom, Date validUntil,
      boolean skipIfMissed, int weekdays, int dayOfMonth, int intervalInSeconds, Date intervalStart, Date intervalEnd) {
    super(id, created, changed, validFrom, validUntil, skipIfMissed, weekdays, dayOfMonth);
    this.intervalInSeconds = intervalInSeconds;
    // The window dates are stored as passed, not copied like the dates kept by AbstractSchedule,
    // so later changes to the caller's Date objects show here.
    this.intervalStart = intervalStart;
    this.intervalEnd = intervalEnd;
  }

  public int getIntervalInSeconds() {
    return intervalInSeconds;
  }

  /**
   * Returns the date whose time of day starts the daily window, or <code>null</code> if there is no window.
   */
  public Date getIntervalStart() {
    return intervalStart;
  }

  /**
   * Returns the date whose time of day ends the daily window, or <code>null</code> if there is no window.
   */
  public Date getIntervalEnd() {
    return intervalEnd;
  }

  @Override
  public Date getInitialFireTimeFor(Date reference) {
    // Unlike TimeSchedule, this never returns the reference itself: the first fire time is one
    // interval after it, then moved into the allowed days and window.
    return getFireTimeFor(reference);
  }

  @Override
  public Date getFireTimeFor(Date previous) {
    // Multiplying by 1000L makes the product a long, so large second counts do not overflow int.
    // With an interval of 0 the result can be previous itself.
    return getFirstAllowedTime(new Date(previous.getTime() + intervalInSeconds * 1000L));
  }

  private Date getFirstAllowedTime(Date date) {
    // A window exists only when both dates are set. Otherwise windowStart stays 0, so skipping to
    // another day lands on its midnight.
    boolean windowed = (intervalStart != null) && (intervalEnd != null);
    long windowStart = windowed ? getTimeOfDay(calendarOf(intervalStart)) : 0;
    long windowEnd = windowed ? getTimeOfDay(calendarOf(intervalEnd)) : 0;
    Calendar candidate = calendarOf(date);

    for (int day = 0; day < MAXIMUM_SEARCHED_DAYS; day++) {
      if (isAllowedDay(candidate)) {
        long timeOfDay = getTimeOfDay(candidate);
        // Bounds are inclusive. If the window crosses midnight (start after end), a time counts
        // when it is after the start or before the end: for 22:00–02:00, 23:30 and 01:00 are
        // inside and 03:00 is not.
        boolean inWindow = (windowStart <= windowEnd)
            ? (timeOfDay >= windowStart && timeOfDay <= windowEnd)
            : (timeOfDay >= windowStart || timeOfDay <= windowEnd);
        if (!windowed || inWindow) {
          return candidate.getTime();
        }
        // Reached only for a time outside the window but earlier than its start on the same day:
        // 03:00 with a 22:00–02:00 window becomes 22:00 that day. A time after the end, such as
        // 18:30 with 08:00–18:00, falls through to the next day's 08:00.
        if (timeOfDay < windowStart) {
          setTimeOfDay(candidate, windowStart);
          return candidate.getTime();
        }
      }
      candidate.add(Calendar.DAY_OF_MONTH, 1);
      setTimeOfDay(candidate, windowStart);
    }
    // Returned when no allowed day is found in the searched span, for example with dayOfMonth 0
    // and an empty weekday mask.
    return null;
  }

  public static class IntervalScheduleBuilder {

    private String id;
    private Date creationDate;
    private Date changeDate;
    private Date validFrom;
    private Date validUntil;
    private boolean skipIfMissed;
    /**
     * 127 sets the bits of all seven weekdays, so a new builder allows every day, and dayOfMonth 0
     * leaves the mask in effect.
     */
    private int weekdays = 127;
    private int dayOfMonth;
    private int intervalInSeconds;
    private Date intervalStart;
    private Date intervalEnd;

    public IntervalScheduleBuilder() {
    }

    public IntervalScheduleBuilder(IntervalSchedule schedule) {
      this.id = schedule.getId();
      this.creationDate = schedule.getCreated();
      this.changeDate = schedule.getChanged();
      this.validFrom = schedule.getValidFrom();
      this.validUntil = schedule.getValidUntil();
      this.skipIfMissed = schedule.isSkipIfMissed();
      this.weekdays = schedule.getWeekdays();
      this.dayOfMonth = schedule.getDayOfMonth();
      this.intervalInSeconds = schedule.intervalInSeconds;
      this.intervalStart = schedule.intervalStart;
      this.intervalEnd = schedule.intervalEnd;
    }

    public IntervalScheduleBuilder withId(String id) {
      this.id = id;
      return this;
    }

    public IntervalScheduleBuilder withCreationDate(Date creationDate) {
      this.creationDate = creationDate;
      return this;
    }

    public IntervalScheduleBuilder withChangeDate(Date changeDate) {
      this.changeDate = changeDate;
      return this;
    }

    public IntervalScheduleBuilder withValidFrom(Date validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public IntervalScheduleBuilder withValidUntil(Date validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public IntervalScheduleBuilder withSkipIfMissed(boolean skipIfMissed) {
      this.skipIfMissed = skipIfMissed;
      return this;
    }

    public IntervalScheduleBuilder withWeekdays(int weekdays) {
      this.weekdays = weekdays;
      return this;
    }

    public IntervalScheduleBuilder withDayOfMonth(int dayOfMonth) {
      this.dayOfMonth = dayOfMonth;
      return this;
    }

    public IntervalScheduleBuilder withIntervalInSeconds(int intervalInSeconds) {
      this.intervalInSeconds = intervalInSeconds;
      return this;
    }

    public IntervalScheduleBuilder withIntervalStart(Date intervalStart) {
      this.intervalStart = intervalStart;
      return this;
    }

    public IntervalScheduleBuilder withIntervalEnd(Date intervalEnd) {
      this.intervalEnd = intervalEnd;
      return this;
    }

    public IntervalSchedule build() {
      return new IntervalSchedule(id, creationDate, changeDate, validFrom, validUntil, skipIfMissed, weekdays, dayOfMonth,
          intervalInSeconds, intervalStart, intervalEnd);
    }
  }
}
