package de.welribex.ttd.scheduler.task.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * A predictable schedule that fires only on some days: on the weekdays of its mask (Monday = 1,
 * Tuesday = 2, … Sunday = 64; 127 is every day) or, if a day of the month is set (1 to 31, or 32 for
 * the last day of the month; 0 is none), only on that day of the month.
 */
public abstract class AbstractRestrictedTimeSchedule extends AbstractPredictableSchedule {

  private static final int LAST_DAY_OF_MONTH = 32;

  /**
   * How many days ahead a fire time is searched for; covers a 29th of February.
   */
  protected static final int MAXIMUM_SEARCHED_DAYS = 366 * 8;

  private int weekdays;
  private int dayOfMonth;

  protected AbstractRestrictedTimeSchedule(String id, Date created, Date changed, Date validFrom, Date validUntil,
      boolean skipIfMissed, int weekdays, int dayOfMonth) {
    super(id, created, changed, validFrom, validUntil, skipIfMissed);
    this.weekdays = weekdays;
    this.dayOfMonth = dayOfMonth;
  }

  public int getWeekdays() {
    return weekdays;
  }

  public int getDayOfMonth() {
    return dayOfMonth;
  }

  /**
   * Returns whether the schedule may fire on the day of the given calendar.
   */
  protected boolean isAllowedDay(Calendar day) {
    if (dayOfMonth == LAST_DAY_OF_MONTH) {
      return day.get(Calendar.DAY_OF_MONTH) == day.getActualMaximum(Calendar.DAY_OF_MONTH);
    } else if (dayOfMonth != 0) {
      return day.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
    }
    // Calendar counts from Sunday = 1, the mask from Monday = bit 0
    int weekdayBit = 1 << ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    return (weekdays & weekdayBit) != 0;
  }

  /**
   * Returns the given time of day of the given calendar's day, in milliseconds since midnight.
   */
  protected static long getTimeOfDay(Calendar calendar) {
    return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60L
        + calendar.get(Calendar.SECOND)) * 1000L + calendar.get(Calendar.MILLISECOND);
  }

  /**
   * Sets the calendar to the given time of day (in milliseconds since midnight) of its day.
   */
  protected static void setTimeOfDay(Calendar calendar, long timeOfDay) {
    calendar.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay / 3600000L));
    calendar.set(Calendar.MINUTE, (int) (timeOfDay / 60000L % 60));
    calendar.set(Calendar.SECOND, (int) (timeOfDay / 1000L % 60));
    calendar.set(Calendar.MILLISECOND, (int) (timeOfDay % 1000L));
  }

  protected static Calendar calendarOf(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }
}
