/*
 * Tests how ScheduleCalculator turns time and interval schedules into concrete fire times: weekday
 * masks, day-of-month rules, a daily window, validity bounds and the reporting of missed fire
 * times. Most tests follow a new schedule through two calls, as the helper below does. The second
 * call gets metadata holding the first result and a "now" one minute after it. All dates are built
 * in the default time zone, so the expected values hold wherever the tests run.
 */
package test.de.welribex.ttd.scheduler.calculator;

import de.welribex.ttd.scheduler.calculator.ScheduleCalculator;
import de.welribex.ttd.scheduler.task.schedule.AbstractPredictableSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import org.junit.Test;

public class ScheduleCalculatorTest {
	/**
	 * Weekday masks set one bit per day, Monday at bit 0, so MONDAY | WEDNESDAY is 1 | 4 = 5, 31
	 * covers bits 0 to 4 (Monday to Friday) and 127 all seven days; the day-of-month test below
	 * shows 32 fires on the last day of each month.
	 */
	private static final int MONDAY = 1, WEDNESDAY = 4, MONDAY_TO_FRIDAY = 31, EVERY_DAY = 127, LAST_DAY_OF_MONTH = 32;

	private final ScheduleCalculator calculator = new ScheduleCalculator();

	/**
	 * Calendar months count from 0, hence month - 1; clear() drops the seconds and milliseconds of
	 * the current time, so assertEquals on the built dates compares exactly.
	 */
	private static Date date(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTime();
	}

	/**
	 * The specified time sits on an arbitrary date; the expectations in these tests only ever
	 * match its hour and minute.
	 */
	private static TimeSchedule.TimeScheduleBuilder timeSchedule(Date changed, int hour, int minute) {
		return new TimeSchedule.TimeScheduleBuilder().withId("time").withCreated(changed).withChanged(changed)
				.withSpecifiedTime(date(2000, 1, 1, hour, minute));
	}

	/** The first fire time of a new schedule, then the one after it, as the scheduler asks for them. */
	private List<Date> firstTwoFireTimes(AbstractPredictableSchedule schedule, Date now) throws InterruptedException {
		// Metadata without a next fire time, as for a schedule that has never fired.
		ScheduleMetadata metadata = new ScheduleMetadata.ScheduleMetadataBuilder().withScheduleId(schedule.getId()).build();
		Date first = calculator.calculateNextFireTime(schedule, metadata, now);
		ScheduleMetadata fired = new ScheduleMetadata.ScheduleMetadataBuilder(metadata).withNextFireTime(first).build();
		// One minute after the first fire time, that time lies well past the grace period, so the
		// calculator must move on to the one after it.
		Date second = calculator.calculateNextFireTime(schedule, fired, new Date(first.getTime() + 60000));
		return Arrays.asList(first, second);
	}

	@Test
	public void testTimeScheduleFiresAtItsTimeOnTheAllowedWeekdays() throws InterruptedException {
		// 1 March 2024 is a Friday
		Date friday = date(2024, 3, 1, 12, 0);
		// Friday 1 March 12:00 allows neither Friday nor the weekend, so the first fire time is
		// Monday 4 March 10:30 and the next one Wednesday 6 March 10:30.
		TimeSchedule schedule = timeSchedule(friday, 10, 30).withWeekdays(MONDAY | WEDNESDAY).build();

		assertEquals(Arrays.asList(date(2024, 3, 4, 10, 30), date(2024, 3, 6, 10, 30)), firstTwoFireTimes(schedule, friday));
	}

	@Test
	public void testTimeScheduleOnADayOfTheMonthSkipsMonthsWithoutIt() throws InterruptedException {
		Date february = date(2024, 2, 10, 9, 0);
		// 2024 is a leap year, so the last day of February is the 29th, followed by 31 March.
		TimeSchedule lastDay = timeSchedule(february, 8, 0).withDayOfMonth(LAST_DAY_OF_MONTH).build();
		assertEquals(Arrays.asList(date(2024, 2, 29, 8, 0), date(2024, 3, 31, 8, 0)), firstTwoFireTimes(lastDay, february));

		Date april = date(2024, 4, 1, 9, 0);
		// April has only 30 days and June also has 30, so day 31 after 1 April fires on 31 May and
		// then skips to 31 July.
		TimeSchedule thirtyFirst = timeSchedule(april, 8, 0).withDayOfMonth(31).build();
		assertEquals(Arrays.asList(date(2024, 5, 31, 8, 0), date(2024, 7, 31, 8, 0)), firstTwoFireTimes(thirtyFirst, april));
	}

	@Test
	public void testIntervalScheduleFiresWithinItsDailyWindowOnAllowedDays() throws InterruptedException {
		Date fridayAfternoon = date(2024, 3, 1, 16, 30);
		// Hourly between 09:00 and 17:00 on Monday to Friday; only the time of day of the window
		// bounds is used.
		IntervalSchedule schedule = new IntervalSchedule.IntervalScheduleBuilder().withId("interval")
				.withCreationDate(fridayAfternoon).withChangeDate(fridayAfternoon).withIntervalInSeconds(3600)
				.withIntervalStart(date(2000, 1, 1, 9, 0)).withIntervalEnd(date(2000, 1, 1, 17, 0))
				.withWeekdays(MONDAY_TO_FRIDAY).build();

		// 17:30 is outside the window and the weekend is not allowed: the next window starts on Monday
		assertEquals(Arrays.asList(date(2024, 3, 4, 9, 0), date(2024, 3, 4, 10, 0)), firstTwoFireTimes(schedule, fridayAfternoon));
		// the end of the window is its last fire time
		assertEquals(date(2024, 3, 4, 17, 0), schedule.getFireTimeFor(date(2024, 3, 4, 16, 0)));
		// From the window's end at 17:00 the next fire time is the start of the next allowed day's
		// window, Tuesday 09:00.
		assertEquals(date(2024, 3, 5, 9, 0), schedule.getFireTimeFor(date(2024, 3, 4, 17, 0)));
	}

	@Test
	public void testIntervalScheduleWithoutWindowFiresEveryInterval() throws InterruptedException {
		Date now = date(2024, 3, 1, 23, 50);
		IntervalSchedule schedule = new IntervalSchedule.IntervalScheduleBuilder().withId("interval")
				.withCreationDate(now).withChangeDate(now).withIntervalInSeconds(15 * 60).withWeekdays(EVERY_DAY).build();

		// With no window, the 15 minutes count from 23:50, which is both the creation time and
		// now, giving 00:05 and 00:20 on the following day.
		assertEquals(Arrays.asList(date(2024, 3, 2, 0, 5), date(2024, 3, 2, 0, 20)), firstTwoFireTimes(schedule, now));
	}

	@Test
	public void testNothingFiresBeforeValidFromOrAfterValidUntil() throws InterruptedException {
		Date now = date(2024, 3, 1, 12, 0);
		TimeSchedule schedule = timeSchedule(now, 10, 0).withValidFrom(date(2024, 3, 5, 0, 0))
				.withValidUntil(date(2024, 3, 6, 9, 0)).build();
		ScheduleMetadata metadata = new ScheduleMetadata.ScheduleMetadataBuilder().withScheduleId("time").build();

		// Valid from 5 March 00:00 moves the first fire time from the days before it to 5 March
		// 10:00.
		Date first = calculator.calculateNextFireTime(schedule, metadata, now);
		assertEquals(date(2024, 3, 5, 10, 0), first);
		ScheduleMetadata fired = new ScheduleMetadata.ScheduleMetadataBuilder(metadata).withNextFireTime(first).build();
		// The following fire time, 6 March 10:00, falls after validUntil at 09:00 on that day, so
		// no fire time is left and null comes back.
		assertNull(calculator.calculateNextFireTime(schedule, fired, date(2024, 3, 5, 10, 1)));
	}

	@Test
	public void testMissedFireTimesAreReportedAndTheNextFutureOneIsReturned() throws InterruptedException {
		TimeSchedule schedule = timeSchedule(date(2024, 2, 1, 0, 0), 10, 0).build();
		ScheduleMetadata metadata = new ScheduleMetadata.ScheduleMetadataBuilder().withScheduleId("time")
				.withNextFireTime(date(2024, 3, 1, 10, 0)).build();
		List<Date> missed = new ArrayList<>();

		// The stored next fire time, 1 March 10:00, is already past at 3 March 12:00; each daily
		// fire time up to now goes to the consumer in order (1, 2 and 3 March), and the first
		// future one, 4 March 10:00, is returned.
		Date next = calculator.calculateNextFireTime(schedule, metadata, date(2024, 3, 3, 12, 0), missed::add);

		assertEquals(Arrays.asList(date(2024, 3, 1, 10, 0), date(2024, 3, 2, 10, 0), date(2024, 3, 3, 10, 0)), missed);
		assertEquals(date(2024, 3, 4, 10, 0), next);
		// within the grace period a fire time is not past yet
		assertEquals(false, calculator.isPastDate(date(2024, 3, 4, 10, 0), new Date(date(2024, 3, 4, 10, 0).getTime() + 999)));
	}
}
