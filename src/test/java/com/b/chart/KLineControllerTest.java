/*
 * Drives KLineController directly with hand-built day-bar replies and checks the merged series,
 * its gap filling, the first moving-average line, the sub-pane range picked by type, and two
 * ChartDrawer routines counted through a Canvas that only tallies drawLine calls. setUp builds a
 * fresh controller around a QuoteManager that has a QuoteSession option table, with a new
 * JMarketView in the static instance. tearDown clears that instance and resets
 * ColumnDefs.currentType so no test sees another's static state. Each reply is framed with a
 * Header whose length is Header.SIZE plus the body, so onPacket gets exactly the bytes written.
 */
package com.b.chart;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.garsanex.model.Bar;
import com.garsanex.model.ChartConfig;
import com.garsanex.model.DataSet;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KLineHeader;
import com.garsanex.model.RawBar;
import com.lorsaren.market.JMarketView;
import com.util.HitRect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bar replies (150) merged into the held series: first load, append from the last bar, prepend; the panes' ranges and lines. */
@RunWith(RobolectricTestRunner.class)
public class KLineControllerTest {
	/**
	 * Seconds in a day; bar times are day numbers times DAY, so day 10 is 864000.
	 */
	private static final int DAY = 86400;

	private KLineController kc;

	@Before
	public void setUp() {
		QuoteManager host = new QuoteManager();
		host.optionTable = new QuoteSession(host);
		JMarketView.instance = new JMarketView();
		kc = new KLineController(host);
		// cacheData holds the market and code that reply copies into each KLineHeader, so every
		// reply matches the held series.
		kc.cacheData = new KLineData();
		kc.cacheData.info.key.market = 1;
		kc.cacheData.info.key.setCodeText("cu2405");
	}

	@After
	public void tearDown() {
		JMarketView.instance = null;
		// currentType is static; putting 440 back keeps a value set during one test from leaking
		// into the next.
		ColumnDefs.currentType = 440;
	}

	/**
	 * Builds a flat bar whose open, high, low and close all equal close; a close of 0 with volume
	 * 0 gives the priceless bar the first test uses.
	 */
	private static RawBar raw(int day, float close, long volume) {
		RawBar b = new RawBar();
		b.time = day * DAY;
		b.open = close;
		b.high = close;
		b.low = close;
		b.close = close;
		b.volume = volume;
		return b;
	}

	/** Feeds a day-bar reply; flag 1 asks for an append, anything else for a prepend. */
	private void reply(int flag, RawBar... bars) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		KLineHeader head = new KLineHeader();
		head.code.copyFrom(kc.cacheData.info.key);
		head.period = 10;
		head.writeTo(out);
		for (RawBar b : bars) {
			b.writeTo(out);
		}
		Header frame = new Header();
		// The second command field carries the flag, 1 for an append and anything else for a
		// prepend.
		frame.command.set(150, flag, 0);
		frame.setLength(Header.SIZE + bytes.size());
		kc.onPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), frame);
	}

	/**
	 * Checks that barCount and the DataSet size both equal the expected count, then each bar's
	 * time and close in order.
	 */
	private void assertSeries(int[] days, double[] closes) {
		DataSet ds = kc.getDataSet();
		assertEquals(days.length, kc.barCount);
		assertEquals(days.length, ds.size);
		for (int i = 0; i < days.length; i++) {
			Bar b = ds.bars[i];
			assertEquals("time of bar " + i, days[i] * DAY, b.time);
			assertEquals("close of bar " + i, closes[i], b.close, 1e-6);
		}
	}

	@Test
	public void firstLoadFillsGapsInTheStoredBars() throws IOException {
		// The middle bar comes with no prices; it takes the previous close.
		reply(0, raw(10, 100, 5), raw(11, 0, 0), raw(12, 104, 7));

		assertSeries(new int[] { 10, 11, 12 }, new double[] { 100, 100, 104 });
		DataSet ds = kc.getDataSet();
		// The filled bar takes the previous close for open and low as well, not only for close.
		assertEquals(100, ds.bars[1].open, 1e-6);
		assertEquals(100, ds.bars[1].low, 1e-6);
		assertEquals(35082, ds.period);
	}

	@Test
	public void appendReplacesTheLastBarAndPrependEndsAtTheFirst() throws IOException {
		reply(0, raw(10, 100, 5), raw(11, 102, 6), raw(12, 104, 7));

		// An append starts with the held last bar, now closed at 105.
		reply(1, raw(12, 105, 9), raw(13, 103, 4));
		// Held days are 10 to 12; the append starts at day 12, so day 12 is replaced (close 105,
		// volume 9) and only day 13 is added, giving 4 bars rather than 5.
		assertSeries(new int[] { 10, 11, 12, 13 }, new double[] { 100, 102, 105, 103 });
		assertEquals(9, kc.getDataSet().bars[2].volume, 1e-6);

		// A prepend ends with the held first bar.
		reply(0, raw(8, 98, 3), raw(9, 99, 3), raw(10, 100, 5));
		// The prepend ends at day 10, which is already held, so days 8 and 9 go in front and day
		// 10 appears once: 6 bars.
		assertSeries(new int[] { 8, 9, 10, 11, 12, 13 }, new double[] { 98, 99, 100, 102, 105, 103 });

		// The first MA (5 bars) is index-aligned with the merged bars.
		double[] ma5 = kc.getDataSet().priceLines[0];
		// Index 3 has only four bars behind it, so it holds the Integer.MAX_VALUE no-value marker;
		// index 4 is the first full window, (98+99+100+102+105)/5 = 100.8, and index 5 gives
		// 101.8.
		assertEquals(Integer.MAX_VALUE, ma5[3], 0);
		assertEquals((98 + 99 + 100 + 102 + 105) / 5.0, ma5[4], 1e-6);
		assertEquals((99 + 100 + 102 + 105 + 103) / 5.0, ma5[5], 1e-6);
	}

	@Test
	public void bollPaneSpansThePricesWhenPicked() throws IOException {
		RawBar[] bars = new RawBar[20];
		for (int i = 0; i < 20; i++) {
			bars[i] = raw(10 + i, 100, 5);
			bars[i].low = 90;
		}
		reply(0, bars);
		// The visible range is set to all 20 bars before refreshRange, so the pane range covers
		// every low of 90.
		kc.startIndex = 0;
		kc.endIndex = 19;
		kc.refreshRange();
		kc.requestByType(457); // the bands are flat at 100; the pane draws the bars too
		// The flat bands give a max of 100, and the lows of the drawn bars bring the min down to
		// 90.
		assertEquals(100, kc.getDataSet().subMax, 1e-6);
		assertEquals(90, kc.getDataSet().subMin, 1e-6);
	}

	@Test
	public void histogramAndPointLinesDrawEveryValue() {
		int[] lines = { 0 };
		Canvas canvas = new Canvas() {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				lines[0]++;
			}
		};
		ChartConfig config = new ChartConfig();
		config.chartRect = new HitRect(0, 0, 100, 100);
		config.xPositions = new float[] { 10, 20, 30, 40 };
		ChartDrawer.drawLineSegments(canvas, new Paint(), config, 0, new double[] { 1, Integer.MAX_VALUE, -1, 2 }, 2, -1, 0, 4);
		assertEquals(3, lines[0]);
		// The counter is cumulative: 5 after the bars means the histogram call added two drawLine
		// calls to the three from drawLineSegments.
		ChartDrawer.drawVerticalBars(canvas, new Paint(), config, new double[] { 1, 2, 3 }, 3, 1, 3);
		assertEquals(5, lines[0]);
	}
}
