package com.common;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar value with no time zone: month and day are 1-based, the year is the full year.
 * As an int it is seconds since 1970-01-01 00:00 with no time zone: set takes that count and
 * toPackedInt gives it back.
 */
public class DateTimeValue {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;

	/** The date as "yyyy-MM-dd" text, written by parse. */
	public byte[] date;
	/** The time as "HH:mm:ss" text, written by parse. */
	public byte[] time;

	/**
	 * Sets the value from seconds since 1970-01-01 00:00 with no time zone, as
	 * TimeRules.toEpochSeconds counts them; 86400 gives 1970-01-02 00:00:00.
	 */
	public void set(long seconds) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(seconds * 1000L);
		read(calendar);
	}

	/** Same as set. */
	public void setValue(long seconds) {
		set(seconds);
	}

	/** Same as set. */
	public void setTime(long seconds) {
		set(seconds);
	}

	/** Sets the value to the device's local date and time. */
	public void setNow() {
		read(Calendar.getInstance());
	}

	/** Sets the time of day to 00:00:00. */
	public void clearTime() {
		hour = 0;
		minute = 0;
		second = 0;
	}

	/**
	 * Carries fields that are out of range into the next larger one, e.g. 2024-01-31 24:00:00
	 * becomes 2024-02-01 00:00:00.
	 */
	public void normalize() {
		read(toCalendar(hour, minute, second));
	}

	/**
	 * Gives the value as seconds since 1970 with no time zone, the count set takes: 2024-01-01
	 * 09:30:00 gives 1704101400.
	 */
	public int toPackedInt() {
		return (int) (toCalendar(hour, minute, second).getTimeInMillis() / 1000L);
	}

	/**
	 * Gives the date at 00:00:00 in the same count as toPackedInt: 2024-01-01 09:30:00 gives
	 * 1704067200.
	 */
	public int toDate() {
		return (int) (toCalendar(0, 0, 0).getTimeInMillis() / 1000L);
	}

	/**
	 * Sets the value as set does and writes the date and time texts, e.g. 1704101400 gives
	 * "2024-01-01" and "09:30:00".
	 */
	public void parse(long seconds) {
		set(seconds);
		date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day).getBytes(StandardCharsets.US_ASCII);
		time = formatTime().getBytes(StandardCharsets.US_ASCII);
	}

	/** Gives yyyy-MM-dd HH:mm:ss. */
	public String format() {
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}

	/** Gives HH:mm:ss. */
	public String formatTime() {
		return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
	}

	private Calendar toCalendar(int hours, int minutes, int seconds) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month - 1, day, hours, minutes, seconds);
		return calendar;
	}

	private void read(Calendar calendar) {
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
	}
}
