package com.garsanex.model;

/**
 * A session of a trading day, in epoch seconds with no time zone; end is exclusive.
 */
public class TimeSpan {
	public long start;
	public long end;
}
