package com.garsanex.model;

/**
 * One K-line bar. time is in the epoch-seconds form DateTimeValue.setTime takes; lastPrice is the
 * latest price merged into the bar.
 */
public class Bar {
	public int time;
	public double open;
	public double high;
	public double low;
	public double close;
	public double lastPrice;
	public double volume;
	public double position;

	public void copyFrom(Bar other) {
		time = other.time;
		open = other.open;
		high = other.high;
		low = other.low;
		close = other.close;
		lastPrice = other.lastPrice;
		volume = other.volume;
		position = other.position;
	}
}
