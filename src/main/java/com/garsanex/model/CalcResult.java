package com.garsanex.model;

/**
 * One trading day's schedule, or the bar window found in it. All times are epoch seconds with no
 * time zone.
 */
public class CalcResult {
	public long dayStart;
	public long dayEnd;
	public long openTime;
	public long closeTime;
	public TimeSpan[] sessions;
	/** 0..6 with 0 for Sunday; also the key under which ColumnSet gives the day's trading-time rule. */
	public int weekday;

	// Set by TimeRules' bar-window search only; a day schedule leaves them 0.
	public long windowStart;
	public long windowEnd;
	/** 0 when the time lies outside every window. */
	public long barStart;

	/**
	 * Copies every field; the sessions are copied too, so the two values share nothing.
	 */
	public void copyFrom(CalcResult other) {
		dayStart = other.dayStart;
		dayEnd = other.dayEnd;
		openTime = other.openTime;
		closeTime = other.closeTime;
		weekday = other.weekday;
		windowStart = other.windowStart;
		windowEnd = other.windowEnd;
		barStart = other.barStart;
		sessions = null;
		if (other.sessions != null) {
			sessions = new TimeSpan[other.sessions.length];
			for (int i = 0; i < sessions.length; i++) {
				sessions[i] = new TimeSpan();
				sessions[i].start = other.sessions[i].start;
				sessions[i].end = other.sessions[i].end;
			}
		}
	}
}
