package com.garsanex.chart.model;

/**
 * Time base of the quote session: when it is still 0 at the first frame, the connection's
 * login time takes this value.
 */
public class ServerClock {
	public static long startTime;
}
