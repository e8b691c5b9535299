/*
 * Calendar and session arithmetic for bar timing. toEpochSeconds turns dates into seconds since
 * 1970 with no time zone, and fromEpochSeconds turns them back. buildDaySchedule and findSchedule
 * turn trade dates and a KeyRecord's minute offsets into absolute day schedules. computeWindow
 * finds the bar that holds a time. checkSchedule and checkWindow compare a start time with the bar
 * or period that holds an end time and return 0, 1 or 2; on 1 they also leave the new bar's start
 * in the shared static resultTime.
 */
package com.garsanex.indicator;

import com.common.DateTimeValue;
import com.garsanex.model.CalcResult;
import com.garsanex.model.DataSet;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.Settings;
import com.garsanex.model.TimeSpan;

import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

public final class TimeRules {
	// Row 0: common year, row 1: leap year; column 0 holds the days of the year, columns 1-12 the days of each month
	public static final int[][] monthDays = { { 365, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
			{ 366, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } };

	/**
	 * Written only alongside a result of 1 and never cleared here, so after a result of 0 or 2 it
	 * still holds an earlier value.
	 */
	public static long resultTime = 0L;

	/**
	 * Called before a time-share reply is read, with the product's exchange. The rules keep no
	 * state per exchange (every schedule is worked out from the KeyRecord passed in), so there is
	 * nothing to set up.
	 */
	public static void prepare(byte[] exchange) {
	}

	/**
	 * Returns ten to the exponent by repeated multiplication, so 3 gives 1000; an exponent of zero
	 * or less gives 1.
	 */
	public static int pow10(int exponent) {
		int result = 1;
		int count = 0;
		while (true) {
			if (count < exponent)
				result *= 10;
			else
				return result > 0 ? result : 1;

			count++;
		}
	}

	/**
	 * Returns 2 when the end date is before the start or both fall in the same bar or period, 1
	 * when the start lies in an earlier one (with resultTime set), and 0 otherwise. The nine codes
	 * in the switch give bar lengths in minutes; other codes go to the calendar comparisons below,
	 * and codes matched by neither return 0.
	 */
	public static int checkSchedule(int startDate, int endDate, DataSet dataSet, int periodCount,
			CalcResult tradingDay) {
		CalcResult day = new CalcResult();
		day.copyFrom(tradingDay);

		int period = dataSet.period;
		int result = 0;

		DateTimeValue startValue = new DateTimeValue();
		startValue.set(startDate);
		long startTime = toEpochSeconds(startValue);

		DateTimeValue endValue = new DateTimeValue();
		endValue.set(endDate);
		long endTime = toEpochSeconds(endValue);

		if (endTime - startTime < 0L)
			return 2;

		// An empty session array throws here, because sessions[0] is read.
		int sessionCount = day.sessions.length;
		long firstOpen = day.sessions[0].start;
		long lastClose = day.sessions[sessionCount - 1].end;

		int minutes = 0;
		switch (period) {
		case 35073:
			minutes = 1;
			break;
		case 35074:
			minutes = 5;
			break;
		case 35075:
			minutes = 60;
			break;
		case 35076:
			minutes = 3;
			break;
		case 35077:
			minutes = 15;
			break;
		case 35078:
			minutes = 30;
			break;
		case 35079:
			minutes = 120;
			break;
		case 35080:
			minutes = 240;
			break;
		case 35081:
			// The bar length comes straight from periodCount, so 7 gives 7-minute bars.
			minutes = periodCount;
			break;
		}

		if (minutes > 0) {
			CalcResult window = computeWindow(day, minutes, endTime);
			// A start past the end's window, or an end that no bar holds (barStart 0), gives 0; a
			// start inside the window is the same bar, 2; an earlier start opens a new bar that
			// begins at barStart.
			if ((startTime > window.windowEnd) || (window.barStart == 0L))
				result = 0;
			else if ((startTime >= window.windowStart) && (startTime <= window.windowEnd))
				result = 2;
			else {
				result = 1;
				resultTime = window.barStart;
			}
		} else {
			DateTimeValue closeValue = new DateTimeValue();
			closeValue.set(lastClose);
			// fromEpochSeconds fills the year through second fields from the last session's close;
			// closeValue's year and month also feed the 35092 check below.
			fromEpochSeconds(lastClose, closeValue);
			closeValue.normalize();
			System.out.println(closeValue.format());
			long closeTime = toEpochSeconds(closeValue);
			if (period == 35084) {
				// Counts the days after the start that are neither Saturday nor Sunday, and only
				// when more than one whole day is left. Three days from a Friday count Monday
				// only.
				long days = (day.closeTime - startTime) / 86400L;
				int workdays = 0;
				DateTimeValue dayValue = new DateTimeValue();
				if (days > 1L)
					for (int i = 1; i <= days; i++) {
						fromEpochSeconds(i * 86400L + startTime, dayValue);

						int weekday = dayOfWeek(dayValue);
						if ((weekday == 0) || (weekday == 6))
							continue;
						workdays++;
					}

				// At least periodCount weekdays since the start opens a new period at the close;
				// fewer weekdays keeps the same one (2).
				if (workdays >= periodCount) {
					result = 1;
					resultTime = closeTime;
				} else {
					result = 2;
				}
			} else if (period == 35082) {
				// A start after the close leaves the result at 0.
				if (startTime < closeTime) {
					result = 1;
					resultTime = closeTime;
				} else if (startTime == closeTime) {
					result = 2;
				}
			} else if (period == 35083) {
				long lastTime = day.closeTime;
				// The seconds carry no zone (see toEpochSeconds), so they are read as UTC.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.setTime(new Date(startTime * 1000L));
				// Fields 1, 2 and 3 are Calendar.YEAR, MONTH (zero-based, hence the +1) and
				// WEEK_OF_YEAR; the end side uses the day's closeTime, not the end date.
				int startYear = calendar.get(1);
				int startMonth = calendar.get(2) + 1;
				int startWeek = calendar.get(3);
				calendar.setTime(new Date(lastTime * 1000L));
				int endYear = calendar.get(1);
				int endMonth = calendar.get(2) + 1;
				int endWeek = calendar.get(3);

				System.out.println("year(" + startYear + ") week(" + startWeek + ")--" + "year(" + endYear + ") week(" + endWeek + ")");

				System.out.println("month(" + startMonth + ") month(" + endMonth + ")");
				int compare = 0;
				// Within one year the week numbers decide. Across a December-January boundary an
				// equal week number counts as the same week; otherwise the earlier year opens a
				// new period, and compare 2 leaves the result at 0.
				if (startYear == endYear)
					if (startWeek == endWeek)
						compare = 0;
					else if (startWeek < endWeek)
						compare = 1;
					else
						compare = 2;
				else if ((((startMonth == 12) && (endMonth == 1)) || ((startMonth == 1) && (endMonth == 12)))
						&& (startWeek == endWeek))
					compare = 0;
				else if (startYear < endYear)
					compare = 1;
				else {
					compare = 2;
				}
				if (compare == 0) {
					result = 2;
				} else if (compare == 1) {
					resultTime = closeTime;
					result = 1;
				}
			} else if (dataSet.period == 35092) {
				// A start in the same calendar year and month as the last session's close keeps
				// the period (2); any other start opens one at the close.
				if ((startValue.year == closeValue.year)
						&& (startValue.month == closeValue.month)) {
					result = 2;
				} else {
					resultTime = closeTime;
					result = 1;
				}
			}
		}

		return result;
	}

	/**
	 * Both times are floored to whole minutes and checked against one-minute bars. An end before
	 * the start gives 2. A start past the end's window, or an end in no bar, gives 0. A start
	 * before the window gives 1, with resultTime at the bar's start. A start inside the window
	 * gives 2.
	 */
	public static int checkWindow(long startTime, long endTime, CalcResult tradingDay) {
		CalcResult day = new CalcResult();
		day.copyFrom(tradingDay);
		int result = 2;

		startTime -= startTime % 60L;
		endTime -= endTime % 60L;

		if (endTime - startTime >= 0L) {
			result = 1;
			CalcResult window = computeWindow(day, 1, endTime);
			if ((startTime > window.windowEnd) || (window.barStart == 0L)) {
				result = 0;
			} else if ((startTime < window.windowStart) || (startTime > window.windowEnd)) {
				result = 1;
				resultTime = window.barStart;
			} else {
				result = 2;
			}
		}

		return result;
	}

	/**
	 * Walks minutes back from the last session's end to the first session's start. It counts those
	 * no later than fromMinute and no earlier than lowerBound, and returns the one where the tally
	 * reaches count. With session 540-545, fromMinute 543 and count 2, it returns 542; if fewer
	 * minutes qualify, it returns lowerBound.
	 */
	public static int findEnabledMinuteDesc(KeyRecord record, int fromMinute, int count, int lowerBound) {
		int found = 0;
		for (int i = record.sessionCount - 1; i >= 0; i--) {
			int start = record.sessions[i].start;
			for (int minute = record.sessions[i].end - 1; minute >= start; minute--) {
				if ((minute > fromMinute) || (minute < lowerBound))
					continue;
				if ((minute <= fromMinute) && (minute >= start)) {
					found++;
				}
				if (found == count)
					return minute;
			}
		}
		return found >= count ? 0 : lowerBound;
	}

	private static long hmsToSeconds(int hours, int minutes, int seconds) {
		// Adding 0L first makes the sum long; 23:59:59 gives 86399.
		return seconds + (minutes + (hours + 0L) * 60L) * 60L;
	}

	/**
	 * A live quote's time, the hhmmss of its last trade, as seconds since 1970 on the day of
	 * Settings.currentDate; any other value is already such a time.
	 */
	public static int asSeconds(int date) {
		if (date < 0 || date >= 240000) {
			return date;
		}
		// currentDate is floored to its midnight; 93015 then adds 9*3600+30*60+15 = 34215 seconds.
		int day = Settings.currentDate - Math.floorMod(Settings.currentDate, 86400);
		return day + date / 10000 * 3600 + date / 100 % 100 * 60 + date % 100;
	}

	/**
	 * Adds whole years from 1970, then the months of the value's year, then days, hours, minutes
	 * and seconds. 1970-02-02 00:00:00 gives (31+1)*86400 = 2764800. A year before 1970 adds no
	 * years.
	 */
	public static long toEpochSeconds(DateTimeValue value) {
		long seconds = 0L;
		int year = 1970;

		while (year < value.year) {
			int leap = isLeapYear(year++);
			seconds += monthDays[leap][0] * 86400L;
		}

		int leap = isLeapYear(year);
		for (int month = 1; month < value.month; month++) {
			seconds += monthDays[leap][month] * 86400L;
		}

		seconds += (value.day - 1) * 86400L;
		seconds += value.hour * 3600L;
		seconds += value.minute * 60L;
		seconds += value.second;
		return seconds;
	}

	// Finds the bar of the given length (in minutes) that contains the time, walking the day's sessions;
	// a bar may carry over from one session into the next.
	private static CalcResult computeWindow(CalcResult day, int barMinutes, long time) {
		CalcResult result = new CalcResult();
		int sessionCount = day.sessions.length;

		long target = time - time % 60L;

		long dayStart = day.dayStart;
		long dayEnd = day.dayEnd;

		long barStart = 0L;
		long windowStart = 0L;
		long windowEnd = 0L;
		boolean found = false;
		long remaining = barMinutes;

		for (int i = 0; (i < sessionCount) && !found; i++) {
			long sessionStart = day.sessions[i].start;
			long sessionLast = day.sessions[i].end - 60L;
			long rangeStart;
			if (i == 0)
				rangeStart = dayStart;
			else {
				// The range reaches halfway into the gap before the session. With the previous
				// last minute at 11:29 and this start at 13:00, it begins at 12:14:29.
				rangeStart = sessionStart - (sessionStart - (day.sessions[(i - 1)].end - 60L)) / 2L - 1L;
			}
			long rangeEnd;
			if (i == sessionCount - 1)
				rangeEnd = dayEnd;
			else {
				// The range also reaches halfway into the gap after the session, so 11:29 and a
				// next start of 13:00 give 12:14:30; the first and last ranges run to dayStart and
				// dayEnd.
				rangeEnd = (day.sessions[(i + 1)].start - sessionLast) / 2L + sessionLast;
			}
			// A full remaining count means a fresh bar starts with this session; otherwise a bar
			// carried over from the previous session keeps its window start.
			if (remaining == barMinutes) {
				windowEnd = rangeEnd;
				barStart = sessionStart;
			} else {
				rangeStart = windowStart;
			}
			while (true) {
				// The session's minute count, including both its first and last minute.
				long sessionMinutes = (sessionLast - sessionStart) / 60L + 1L;
				// The session is shorter than what is left of the bar. For bars of five minutes or
				// less, a target at or before windowEnd is found here; longer bars carry the
				// remaining minutes into the next session.
				if (sessionMinutes < remaining) {
					if (barMinutes <= 5) {
						if (target <= windowEnd) {
							if (i < sessionCount - 1) {
								long nextStart = day.sessions[(i + 1)].start;
							} else {
								rangeEnd = dayEnd;
							}
							found = true;
							windowEnd = rangeEnd;
						}
					} else {
						remaining -= sessionMinutes;
					}
					break;
				}
				long barEnd;
				if (sessionMinutes > remaining) {
					if (remaining == barMinutes) {
						long clamped;
						if (target <= sessionLast)
							clamped = target;
						else
							clamped = sessionLast;
						if (clamped < barStart)
							clamped = barStart;
						// Jumps to the bar holding the target. With 5-minute bars from 09:00 and a
						// target of 09:17, 3 bars are skipped, so the bar starts at 09:15 and the
						// loop runs again from there.
						long skipped = (clamped - barStart) / 60L / barMinutes;
						if (skipped > 0L) {
							sessionStart += barMinutes * skipped * 60L;
							barStart = rangeStart = skipped * barMinutes * 60L + barStart;
							windowEnd = rangeEnd;
							continue;
						}
					}
					// The bar ends inside this session, remaining-1 minutes after sessionStart.
					windowEnd = (remaining - 1L) * 60L + sessionStart;
					barEnd = windowEnd;
				} else if (i < sessionCount - 1) {
					barEnd = day.sessions[(i + 1)].start - 1L;
					windowEnd = rangeEnd;
				} else {
					windowEnd = dayEnd;
					barEnd = dayEnd;
				}

				if ((target >= rangeStart) && (target <= windowEnd)) {
					found = true;
					break;
				}
				// The target is not in this bar, so the next bar starts one minute after this
				// bar's end with a full count.
				rangeStart = 60L + barEnd;
				sessionStart += remaining * 60L;
				remaining = barMinutes;
				barStart = rangeStart;
			}
			windowStart = rangeStart;
		}

		if (found)
			dayEnd = windowEnd;

		// A target outside the final window gives barStart 0, which callers read as no bar. The
		// reported windowEnd is dayEnd, narrowed to the found bar's window end.
		long bar = ((target < windowStart) || (target > dayEnd)) ? 0L : barStart;

		result.windowStart = windowStart;
		result.windowEnd = dayEnd;
		result.barStart = bar;
		return result;
	}

	/**
	 * Builds a schedule for each trade date and picks the latest, by array order, whose dayStart
	 * is before the time. The scan stops once some day has started before the time and some day
	 * ends after it. Any exception is printed and gives null.
	 */
	public static CalcResult findSchedule(int date, KeyRecord record, int crossDayMode) {
		CalcResult result = null;
		try {
			// With no trade dates the result is null. When no day starts before the time, it is an
			// empty CalcResult.
			if (record.tradeDates.length > 0) {
				DateTimeValue dateValue = new DateTimeValue();
				dateValue.set(date);
				long time = toEpochSeconds(dateValue);

				int count = record.tradeDates.length;
				CalcResult[] days = new CalcResult[count];
				DateTimeValue dayValue = new DateTimeValue();
				for (int j = 0; j < count; j++) {
					days[j] = new CalcResult();
					dayValue.set(record.tradeDates[j]);
					long dayTime = toEpochSeconds(dayValue);
					int weekday = dayOfWeek(dayValue);
					days[j].weekday = weekday;
					days[j] = buildDaySchedule(dayTime, record, crossDayMode, weekday);
				}

				result = new CalcResult();

				int total = days.length;

				int selected = -1;
				boolean afterStart = false;
				boolean beforeEnd = false;
				for (int n = 0; n <= total - 1; n++) {
					if (time > days[n].dayStart) {
						selected = n;
						afterStart = true;
					}
					if (time < days[n].dayEnd)
						beforeEnd = true;
					if ((beforeEnd) && (afterStart))
						break;
				}
				if (selected >= 0)
					result = days[selected];
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Record offsets are minutes from dayTime and may be negative to reach the evening before;
	 * -180 puts dayStart at 21:00 the day before. dayEnd is set 86399 seconds after the unshifted
	 * dayStart. With crossDayMode 1 and weekday 1, Monday under dayOfWeek, negative times land on
	 * Friday evening.
	 */
	public static CalcResult buildDaySchedule(long dayTime, KeyRecord record, int crossDayMode, int weekday) {
		CalcResult result = new CalcResult();

		int count = record.sessions.length;

		int dayStartOffset = record.dayStartOffset;
		int openOffset = record.sessions[0].start;
		int closeOffset = record.sessions[(count - 1)].end;

		result.dayStart = dayTime;
		result.dayStart += dayStartOffset * 60;
		result.openTime = dayTime;
		result.openTime += openOffset * 60;
		result.closeTime = dayTime;
		result.closeTime += closeOffset * 60;

		result.dayEnd = (result.dayStart + hmsToSeconds(23, 59, 59));

		// On weekday 1, negative offsets are moved back two more days
		if (crossDayMode == 1) {
			if ((dayStartOffset < 0) && (weekday == 1)) {
				result.dayStart -= 2L * hmsToSeconds(24, 0, 0);
			}
			if ((openOffset < 0) && (weekday == 1)) {
				result.openTime -= 2L * hmsToSeconds(24, 0, 0);
			}
			if ((closeOffset < 0) && (weekday == 1)) {
				result.closeTime -= 2L * hmsToSeconds(24, 0, 0);
			}
		}
		result.sessions = new TimeSpan[count];

		for (int n = 0; n < count; n++) {
			result.sessions[n] = new TimeSpan();
			int start = record.sessions[n].start;
			result.sessions[n].start = (start * 60 + dayTime);
			int end = record.sessions[n].end;
			result.sessions[n].end = (end * 60 + dayTime);
			if (crossDayMode == 1) {
				if ((start < 0) && (weekday == 1)) {
					result.sessions[n].start -= 2L * hmsToSeconds(24, 0, 0);
				}
				if ((end < 0) && (weekday == 1)) {
					result.sessions[n].end -= 2L * hmsToSeconds(24, 0, 0);
				}
			}
			result.weekday = weekday;
		}
		return result;
	}

	public static void fromEpochSeconds(long time, DateTimeValue value) {
		int years = 0;
		long rest = time;
		while (true) {
			// Subtracts whole years from 1970 until the rest goes negative, then restores that
			// year and does the same with months. 2764800 gives 1970-02-02 00:00:00.
			int leap = isLeapYear(1970 + years);
			rest -= monthDays[leap][0] * 86400L;
			if (rest < 0L) {
				// years counts from 1970, so adding 70 and then 1900 gives the calendar year;
				// month stays zero-based until the +1 below.
				years += 70;
				value.year = years;
				rest += monthDays[leap][0] * 86400L;
				for (int month = 1; month <= 12; month++) {
					rest -= monthDays[leap][month] * 86400L;
					if (rest < 0L) {
						value.month = (month - 1);
						rest += monthDays[leap][month] * 86400L;
						break;
					}
				}
				value.year += 1900;
				value.month += 1;
				value.day = (int) (rest / 86400L + 1L);

				long daySeconds = rest % 86400L;
				value.hour = (int) (daySeconds / 3600L);
				daySeconds = (int) (daySeconds % 3600L);
				value.minute = (int) (daySeconds / 60L);
				value.second = ((int) (daySeconds % 60L));
				break;
			}

			years++;
		}
	}

	/**
	 * Gregorian rule, returned as 1 or 0 so it can index a monthDays row.
	 */
	private static int isLeapYear(int year) {
		return ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0))) ? 1 : 0;
	}

	/**
	 * Counts like findEnabledMinuteDesc, but forward from the first session, taking minutes at or
	 * after both fromMinute and lowerBound. Session 540-545 with fromMinute 541 and count 2
	 * returns 542; fewer qualifying minutes return lowerBound.
	 */
	public static int findEnabledMinuteAsc(KeyRecord record, int fromMinute, int count, int lowerBound) {
		int found = 0;
		byte sessionCount = record.sessionCount;
		for (int i = 0; i < sessionCount; i++) {
			int start = record.sessions[i].start;
			int end = record.sessions[i].end;
			for (int minute = start; minute < end; minute++) {
				if ((minute < fromMinute) || (minute < lowerBound))
					continue;
				if ((minute < end) && (minute >= start)) {
					found++;
				}
				if (found == count)
					return minute;
			}
		}
		return found >= count ? 0 : lowerBound;
	}

	/**
	 * Returns 1 for Monday through 6 for Saturday, and 0 for Sunday. For 1970-01-01, January
	 * becomes month 13 of 1969 and the sum is 1+26+8+1969+492-19+4 = 2481. That is 3 mod 7, so the
	 * result is 4, a Thursday.
	 */
	public static int dayOfWeek(DateTimeValue value) {
		int year = value.year;
		int month = value.month;
		int day = value.day;

		if (month == 1) {
			month = 13;
			year--;
		}
		if (month == 2) {
			month = 14;
			year--;
		}
		// Months 13 and 14 count in the year before; the sum mod 7 counts from 0 for Monday.
		int sum = day + 2 * month + 3 * (month + 1) / 5 + year + year / 4 - year / 100 + year / 400;
		int weekday = sum % 7;
		weekday++;
		if (weekday == 7) {
			weekday = 0;
		}
		return weekday;
	}
}
