package com.garsanex.cache;

import com.garsanex.chart.model.TrendData;
import com.garsanex.model.Callback;
import com.garsanex.model.DataSet;

/**
 * A cached chart or page: a K-line series with its window (fill), a time-share series with its
 * count and last minute (set), or a list page's codes (setPage). time is when it was stored
 * (System.currentTimeMillis()).
 */
public class CacheEntry {
	private DataSet dataSet;
	private int barCount;
	private int startIndex;
	private int endIndex;
	private double top;
	private double bottom;

	private TrendData trend;
	private int count;
	private int minute;
	private int date;

	private Callback[] codes;
	private int[] info;

	private long time;

	/** Stores a K-line series and its visible window and value range. */
	public void fill(DataSet dataSet, int barCount, int startIndex, int endIndex, double top, double bottom) {
		this.dataSet = dataSet;
		this.barCount = barCount;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.top = top;
		this.bottom = bottom;
		time = System.currentTimeMillis();
	}

	/** Stores a time-share series: its points, count, last minute and date. */
	public void set(TrendData trend, int count, int minute, int date) {
		this.trend = trend;
		this.count = count;
		this.minute = minute;
		this.date = date;
		time = System.currentTimeMillis();
	}

	/**
	 * Stores a list page: its products' codes and the page layout {pageIndex, pageSize,
	 * startRow, endRow}.
	 */
	public void setPage(Callback[] codes, int pageIndex, int pageSize, int startRow, int endRow) {
		this.codes = codes;
		this.info = new int[] { pageIndex, pageSize, startRow, endRow };
		time = System.currentTimeMillis();
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * The held series' bar count: the entry keeps the chart's DataSet itself, to which live quotes
	 * may add bars after the save, so the merge of the next append starts after the last of them.
	 */
	public int getBarCount() {
		return dataSet != null ? dataSet.size : barCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public double getTop() {
		return top;
	}

	public double getBottom() {
		return bottom;
	}

	public TrendData getTrend() {
		return trend;
	}

	public int getCount() {
		return count;
	}

	public int getMinute() {
		return minute;
	}

	public int getDate() {
		return date;
	}

	public Callback[] getCodes() {
		return codes;
	}

	/** The page layout {pageIndex, pageSize, startRow, endRow}, or null for a chart entry. */
	public int[] getInfo() {
		return info;
	}

	public long getTime() {
		return time;
	}

	/** Sets the store time, e.g. when an entry is loaded back from storage. */
	public void setTime(long time) {
		this.time = time;
	}
}
