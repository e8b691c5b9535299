package com.garsanex.chart;

/**
 * Chart choices kept across screens: the K-line period index last asked for and the indicator
 * shown under the K-line chart.
 */
public final class ChartDefaults {
	/** Period index (1..12, 20) of the K-line screen. */
	public static int type = 10;
	/** Sub-chart indicator id (440..460). */
	public static int currentIndicator = 440;
}
