package com.garsanex.chart.model;

/**
 * One trading day's minute series for the time-share chart, one slot per trading minute.
 * closes and highs hold the price and average-price lines, volumes the volume of each minute and
 * values the value line; the scalars hold the extremes and the base price.
 */
public class TrendData {
	public float[] closes;
	public float[] highs;
	public long[] volumes;
	public double[] values;

	/** Latest price. */
	public float last;
	public float low;
	public float high;
	/** Base price the chart is centred on (previous settlement or close). */
	public float open;
	public float first;
	public long lastTick;
	public long maxVol;
	/** Index of the last slot that was updated. */
	public long index;
	public long offset;
	public long start;
	public double minValue;
	public double maxValue;
	/** Screen state the series was loaded for. */
	public int state;

	public TrendData(int capacity) {
		if (capacity < 1) {
			capacity = 1;
		}
		closes = new float[capacity];
		highs = new float[capacity];
		volumes = new long[capacity];
		values = new double[capacity];
		low = 1.0E8F;
		minValue = 1.0E8D;
	}
}
