package com.garsanex.model;

import java.util.TimeZone;

/**
 * The current time as the program sees it, in epoch seconds with no time zone (see
 * DateTimeValue.set). Callers read the one value under several names; setNow writes all of them.
 */
public final class Settings {
	public static int currentDate;
	public static int current;
	public static int currentTime;
	public static int schedules;
	public static int startYear;

	/** Sets the current time, under every name above. */
	public static void setNow(int seconds) {
		currentDate = seconds;
		current = seconds;
		currentTime = seconds;
		schedules = seconds;
		startYear = seconds;
	}

	/**
	 * Sets the current time from the device clock: the local date and time counted as
	 * DateTimeValue.setNow followed by TimeRules.toEpochSeconds counts them.
	 */
	public static void update() {
		long millis = System.currentTimeMillis();
		setNow((int) ((millis + TimeZone.getDefault().getOffset(millis)) / 1000L));
	}
}
