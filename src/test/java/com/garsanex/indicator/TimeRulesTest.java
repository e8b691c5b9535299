/*
 * Checks TimeRules' calendar arithmetic on epoch seconds read as UTC wall time. It covers
 * trading-day schedules built from a KeyRecord's session minutes, conversion between seconds and
 * DateTimeValue fields, weekday numbers, and the week check for a bar. The helpers build every
 * expected value with ZoneOffset.UTC, so the results do not depend on the machine's zone. The last
 * test sets a foreign default zone and locale to show that TimeRules does not depend on them
 * either.
 */
package com.garsanex.indicator;

import static org.junit.Assert.assertEquals;

import com.common.DateTimeValue;
import com.garsanex.model.CalcResult;
import com.garsanex.model.DataSet;
import com.garsanex.model.KeyRecord;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class TimeRulesTest {
	/**
	 * Reads the wall time as UTC and returns its epoch seconds.
	 */
	private static long seconds(int year, int month, int day, int hour, int minute) {
		return LocalDateTime.of(year, month, day, hour, minute).toEpochSecond(ZoneOffset.UTC);
	}

	private static DateTimeValue date(int year, int month, int day) {
		DateTimeValue value = new DateTimeValue();
		value.year = year;
		value.month = month;
		value.day = day;
		return value;
	}

	/**
	 * Start and end are minutes from the trading date's midnight, stored as shorts. Negative
	 * values fall on the evening before.
	 */
	private static KeyRecord.Session session(int start, int end) {
		KeyRecord.Session session = new KeyRecord.Session();
		session.start = (short) start;
		session.end = (short) end;
		return session;
	}

	@Test
	public void mondayScheduleStartsWithFridayNightSession() {
		// A night session 21:00-23:00 held the evening before, then 09:00-11:30 and 13:30-15:00;
		// the trading day starts at 19:00 the evening before.
		KeyRecord record = new KeyRecord();
		record.sessions = new KeyRecord.Session[] { session(-180, -60), session(540, 690), session(810, 900) };
		record.sessionCount = 3;
		// -300 minutes is five hours before midnight.
		record.dayStartOffset = -300;
		// The trading dates are Friday 29 Dec, Monday 1 Jan and Tuesday 2 Jan, with no weekend.
		// Monday's evening-before sessions therefore land on Friday, the previous trading date.
		record.tradeDates = new int[] { (int) seconds(2023, 12, 29, 0, 0), (int) seconds(2024, 1, 1, 0, 0),
				(int) seconds(2024, 1, 2, 0, 0) };

		CalcResult day = TimeRules.findSchedule((int) seconds(2024, 1, 1, 10, 0), record, 1);

		assertEquals(1, day.weekday);
		assertEquals(seconds(2023, 12, 29, 19, 0), day.dayStart);
		// The end is one second before Monday's 19:00, where the next trading day begins.
		assertEquals(seconds(2024, 1, 1, 18, 59) + 59, day.dayEnd);
		assertEquals(seconds(2023, 12, 29, 21, 0), day.openTime);
		assertEquals(seconds(2024, 1, 1, 15, 0), day.closeTime);
		assertEquals(3, day.sessions.length);
		// The night session ends on Friday evening, not on Sunday.
		assertEquals(seconds(2023, 12, 29, 23, 0), day.sessions[0].end);
		assertEquals(seconds(2024, 1, 1, 9, 0), day.sessions[1].start);
		assertEquals(seconds(2024, 1, 1, 15, 0), day.sessions[2].end);
	}

	@Test
	public void epochSecondsConvertBothWays() {
		// The leap day 29 Feb 2024, plus 30 seconds, so the seconds field is not zero.
		long time = seconds(2024, 2, 29, 13, 45) + 30;
		DateTimeValue value = new DateTimeValue();

		TimeRules.fromEpochSeconds(time, value);

		assertEquals("2024-02-29 13:45:30", value.format());
		assertEquals(time, TimeRules.toEpochSeconds(value));
	}

	@Test
	public void dayOfWeekIsRightInJanuaryAndFebruaryOfLeapYears() {
		// Sunday is 0. 1 Jan 2024 was a Monday, 29 Feb 2024 a Thursday, 1 Mar a Friday, and 1 Jan
		// 2023 a Sunday.
		assertEquals(1, TimeRules.dayOfWeek(date(2024, 1, 1)));
		assertEquals(4, TimeRules.dayOfWeek(date(2024, 2, 29)));
		assertEquals(5, TimeRules.dayOfWeek(date(2024, 3, 1)));
		assertEquals(0, TimeRules.dayOfWeek(date(2023, 1, 1)));
	}

	@Test
	public void weeklyCheckReadsTheSecondsWithoutAZone() {
		// a week bar at Monday 00:00, on a New York machine whose weeks start on Monday
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		// New York is behind UTC, so a zone-based reading would move Monday 00:00 back to Sunday
		// evening. The UK locale starts weeks on Monday.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Locale.setDefault(Locale.UK);
		try {
			KeyRecord record = new KeyRecord();
			record.sessions = new KeyRecord.Session[] { session(540, 900) };
			CalcResult tuesday = TimeRules.buildDaySchedule(seconds(2024, 1, 9, 0, 0), record, 0, 2);
			DataSet week = new DataSet();
			week.period = 35083;
			int tuesday10 = (int) seconds(2024, 1, 9, 10, 0);
			// A bar from Monday 8 Jan shares Tuesday's week and yields 2. A bar from 1 Jan, a week
			// earlier, yields 1.
			assertEquals(2, TimeRules.checkSchedule((int) seconds(2024, 1, 8, 0, 0), tuesday10, week, 1, tuesday));
			assertEquals(1, TimeRules.checkSchedule((int) seconds(2024, 1, 1, 0, 0), tuesday10, week, 1, tuesday));
		} finally {
			// The default zone and locale apply to the whole JVM, so they are restored in finally
			// even when an assertion fails.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}
}
