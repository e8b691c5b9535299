package com.garsanex.model;

public class DataSet {
	/**
	 * K-line period code: 35073..35081 for minute bars, 35082 day, 35083 week, 35084 workdays,
	 * 35092 month.
	 */
	public int period;

	/** The bars, oldest first; the first size slots are in use. */
	public Bar[] bars;
	public int size;
	/** 1 when a live quote added a bar while the window showed the last one. */
	public int windowReset;
	public int cursorIndex;
	public double cursorValue;

	public double maxPrice;
	public double minPrice;
	/** Range of the sub-chart: the volume range for VOL (440), else the indicator's. */
	public double subMax;
	public double subMin;
	public double maxPosition;
	public double minPosition;
	public double lastClose;
	public double lastVolume;
	/** Price change of the last live quote merged in; 0 after a load. */
	public double lastChange;

	/** Five moving averages of the close, one value per bar; Integer.MAX_VALUE means none. */
	public double[][] priceLines = new double[5][];
	/** Two moving averages of the volume. */
	public double[][] volumeLines = new double[2][];

	/** Lines of the sub-chart indicators 441..460, as IndicatorCalc computes them. */
	public double[][] type441Lines;
	public double[][] type442Lines;
	public double[][] type443Lines;
	public double[][] type444Lines;
	public double[][] type445Lines;
	public double[][] type446Lines;
	public double[][] type447Lines;
	public double[][] type448Lines;
	public double[][] type449Lines;
	public double[][] type450Lines;
	public double[][] type451Lines;
	public double[][] type452Lines;
	public double[][] type453Lines;
	public double[][] type454Lines;
	public double[][] type455Lines;
	public double[][] type456Lines;
	public double[][] type457Lines;
	public double[][] type458Lines;
	public double[][] type459Lines;
	public double[][] type460Lines;
}
