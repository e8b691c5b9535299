package com.lorsaren.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.b.chart.ColumnDefs;
import com.b.chart.KLineController;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.DateTimeValue;
import com.garsanex.cache.CacheManager;
import com.garsanex.chart.ChartDefaults;
import com.garsanex.indicator.IndicatorCalc;
import com.garsanex.model.Bar;
import com.garsanex.model.DataSet;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.Settings;
import com.lorsaren.Signed;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ChartArea;
import stubs.MarketData;
import stubs.Stubs;

/** The K-line of cu2505 opened from the start against the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KLineTest {
	private JMarketView market;
	private QuoteManager session;
	private final int[] savedMa = AppConfig.maPeriods;

	@Before
	public void setUp() throws Exception {
		ChartArea.pushMillis = 0;
		AppConfig.tradePort = 0;
		// the chart choices of a fresh start (static, so other tests of the run may have moved them)
		ChartDefaults.type = 10;
		ChartDefaults.currentIndicator = 440;
		ColumnDefs.currentType = 440;
		CacheManager.instance.clear(); // a fresh start holds no series
		market = TimeShareTest.signIn();
		session = market.session;
		MarketData.Market m = Stubs.data().markets.get((short) 3000);
		LocalDate day = MarketData.tradingDay(MarketData.now(), m);
		Settings.setNow((int) day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC));
		TimeShareTest.choose(session, "cu2505", "沪铜2505");
	}

	@After
	public void tearDown() {
		ChartArea.pushMillis = 1000;
		AppConfig.maPeriods = savedMa;
		AppConfig.get().indicatorConfig.save();
	}

	/** Waits for the reply of the given K-line type (after a cache hit, the append's) and for its merge to end. */
	private KLineController await(int type) throws InterruptedException {
		assertTrue("no K-line reply for " + type, Signed.await(() -> session.kLineController != null
				&& session.kLineController.getDataSet().period == type && session.kLineController.barCount > 0
				&& session.kLineController.dataReady));
		KLineController k = session.kLineController;
		synchronized (k) {
			return k;
		}
	}

	private KLineController open(int period) throws InterruptedException {
		market.quoteView.openKLineView(period);
		return await(period == 20 ? 35092 : 35072 + period);
	}

	private static String times(KLineController k) {
		DataSet ds = k.getDataSet();
		StringBuilder s = new StringBuilder();
		DateTimeValue t = new DateTimeValue();
		for (int i = 0; i < k.barCount; i++) {
			t.set(ds.bars[i].time);
			s.append(String.format(Locale.US, "%s%02d:%02d", i == 0 ? "" : " ", t.hour, t.minute));
		}
		return s.toString();
	}

	private List<String> draw() {
		List<String> texts = new ArrayList<String>();
		market.quoteView.chartView.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		}, new Paint());
		return texts;
	}

	@Test
	public void opensTheDayBarFromTheMenuAndDrawsIt() throws Exception {
		market.quoteView.onMenuItemSelected(market, 35072);
		KLineController k = await(35082);
		assertEquals(35082, session.state);
		// the day's six minute bars in one bar at the trading day's close
		assertEquals(1, k.barCount);
		Bar b = k.getDataSet().bars[0];
		assertEquals("15:00", times(k));
		assertEquals(78400, b.open, 0);
		assertEquals(78500, b.high, 0);
		assertEquals(78350, b.low, 0);
		assertEquals(78460, b.close, 0);
		assertEquals(126 + 98 + 143 + 210 + 188 + 167, b.volume, 0);
		assertEquals(Integer.MAX_VALUE, k.getDataSet().priceLines[0][0], 0);
		assertNotNull(k.getDataSet().volumeLines[0]);
		draw();
		// the menu's K线周期 lists the periods by name; 5分钟 and 周线 open bars of their own length
		String[][] picks = { { "5分钟", "35074", "21:05 09:05" }, { "周线", "35083", "15:00" } };
		for (String[] pick : picks) {
			int entry = Arrays.asList(market.quoteView.getMenuLabels()).indexOf("K线周期");
			market.quoteView.onMenuItemSelected(market, market.quoteView.getMenuIds()[entry]);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(pick[0]));
			assertEquals(pick[2], times(await(Integer.parseInt(pick[1]))));
		}
	}

	@Test
	public void eachPeriodGivesBarsOfItsLength() throws Exception {
		String[][] expected = {
				{ "1", "21:01 21:02 21:03 09:01 09:02 09:03" },
				{ "2", "21:05 09:05" },
				{ "3", "22:00 10:00" },
				{ "4", "21:03 09:03" },
				{ "5", "21:15 09:15" },
				{ "6", "21:30 09:30" },
				{ "7", "23:00 10:15" },
				{ "8", "01:00 10:15" },
				{ "9", "21:01 21:02 21:03 09:01 09:02 09:03" },
				{ "10", "15:00" },
				{ "11", "15:00" },
				{ "20", "15:00" } };
		for (String[] e : expected) {
			int period = Integer.parseInt(e[0]);
			KLineController k = open(period);
			assertEquals("period " + period, e[1], times(k));
			draw();
		}
		// 5-minute bars: the evening's three minutes in the first
		KLineController k = open(2);
		Bar b = k.getDataSet().bars[0];
		assertEquals(78400, b.open, 0);
		assertEquals(78460, b.high, 0);
		assertEquals(78380, b.low, 0);
		assertEquals(78400, b.close, 0);
		assertEquals(126 + 98 + 143, b.volume, 0);
	}

	private static List<View> all(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private static void click(android.app.Activity page, String text) {
		for (View v : all(page.getWindow().getDecorView(), new ArrayList<View>())) {
			if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof CheckBox)
					&& text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	@Test
	public void indicatorMenuSwitchesAndSettingsHoldAtTheNextOpen() throws Exception {
		open(1);
		// 404: the list of all indicators; MACD picked
		market.quoteView.onMenuItemSelected(market, 404);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		assertEquals(441, ColumnDefs.currentType);
		assertEquals(3, session.kLineController.getDataSet().type441Lines.length);
		draw();

		// 403: only VOL and KDJ offered, kept in the preferences
		market.quoteView.onMenuItemSelected(market, 403);
		Intent intent = shadowOf(market).getNextStartedActivity();
		JQuoteKlineNorm norm = Robolectric.buildActivity(JQuoteKlineNorm.class, intent).setup().get();
		for (View v : all(norm.getWindow().getDecorView(), new ArrayList<View>())) {
			if (v instanceof CheckBox) {
				String name = ((CheckBox) v).getText().toString();
				((CheckBox) v).setChecked(name.equals("VOL") || name.equals("KDJ"));
			}
		}
		click(norm, "确定");
		assertArrayEquals(new int[] { 440, 442 }, IndicatorChartView.selectedIndicators);
		AppConfig.get().indicatorConfig.selectedIds = null;
		AppConfig.get().indicatorConfig.load();
		assertArrayEquals(new int[] { 440, 442 }, AppConfig.get().indicatorConfig.selectedIds);

		// 405: averages of 2 and 4 bars, used by the next open
		market.quoteView.onMenuItemSelected(market, 405);
		intent = shadowOf(market).getNextStartedActivity();
		JQuoteKLineAverage average = Robolectric.buildActivity(JQuoteKLineAverage.class, intent).setup().get();
		List<EditText> fields = new ArrayList<EditText>();
		for (View v : all(average.getWindow().getDecorView(), new ArrayList<View>())) {
			if (v instanceof EditText) {
				fields.add((EditText) v);
			}
		}
		for (int i = 0; i < fields.size(); i++) {
			fields.get(i).setText(i == 0 ? "2" : i == 1 ? "4" : "");
		}
		click(average, "确定");
		// the next start reads them from the preferences and holds no cached series
		AppConfig.maPeriods = savedMa;
		AppConfig.get().indicatorConfig.load();
		assertArrayEquals(new int[] { 2, 4 }, AppConfig.maPeriods);
		CacheManager.instance.clear();
		KLineController k = open(1);
		double[] ma2 = k.getDataSet().priceLines[0];
		assertEquals(Integer.MAX_VALUE, ma2[0], 0);
		assertEquals((78410 + 78450) / 2.0, ma2[1], 1e-6);
		assertEquals((78410 + 78450 + 78400 + 78400) / 4.0, k.getDataSet().priceLines[1][3], 1e-6);
		draw();
	}

	@Test
	public void aSecondOpenAppendsOnlyTheBarsAfterTheCachedOnes() throws Exception {
		KLineController k = open(1);
		assertEquals(6, CacheManager.loadEntry(k.cacheData.info.key, 35073).getBarCount()); // kept after the reply
		// the cache as an earlier open left it: the bars up to 09:01, the first one marked
		synchronized (k) {
			DataSet ds = k.getDataSet();
			ds.bars = Arrays.copyOf(ds.bars, 4);
			ds.size = k.barCount = 4;
			ds.bars[0].close = 1;
			k.saveToCache();
		}
		market.quoteView.openKLineView(1);
		await(35073);
		// the append from 09:01 on brought 09:02 and 09:03; a full reply would drop the mark
		assertEquals("21:01 21:02 21:03 09:01 09:02 09:03", times(k));
		assertEquals(1, k.getDataSet().bars[0].close, 0);
		assertEquals(78460, k.getDataSet().bars[5].close, 0);
		draw();
	}

	private void touch(int action, float x) {
		market.quoteView.onTouchEvent(MotionEvent.obtain(0L, 0L, action, x, 100F, 0));
	}

	@Test
	public void keysAndTouchZoomScrollAndShowTheBarAndBackLeaves() throws Exception {
		KLineController k = open(1);
		synchronized (k) { // held: 56 older bars, 21:01..09:01, the window at the end
			Bar[] bars = new Bar[60];
			for (int i = 0; i < 60; i++) {
				bars[i] = new Bar();
				bars[i].copyFrom(k.getDataSet().bars[Math.max(0, i - 56)]);
				bars[i].time -= Math.max(0, 56 - i) * 60;
			}
			k.getDataSet().bars = bars;
			k.getDataSet().size = k.barCount = 60;
			k.startIndex = 50;
			k.endIndex = 59;
			IndicatorCalc calc = new IndicatorCalc(k.getDataSet());
			calc.calcPriceAverages(AppConfig.maPeriods);
			calc.calcVolumeAverages(AppConfig.maPeriods);
			k.saveToCache();
		}
		market.quoteView.openKLineView(1);
		assertTrue(Signed.await(() -> k.barCount == 62 && k.dataReady));
		JViewQuote view = market.quoteView;
		JMarketView.viewMode = 2;
		draw();
		// up zooms in (fewer bars, the same last one), down out
		int count = k.visibleCount;
		int end = k.endIndex;
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(k.visibleCount < count);
		assertEquals(end, k.endIndex);
		assertEquals(end - k.visibleCount + 1, k.startIndex);
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(count, k.visibleCount);
		// a drag to the right shows older bars
		touch(MotionEvent.ACTION_DOWN, 100F);
		touch(MotionEvent.ACTION_MOVE, 300F);
		touch(MotionEvent.ACTION_UP, 300F);
		assertTrue(k.endIndex < end);
		// a tap shows the crosshair on the window's first bar; right steps on, scrolling to 09:03
		touch(MotionEvent.ACTION_DOWN, 0F);
		touch(MotionEvent.ACTION_UP, 0F);
		assertTrue(view.chartView.isCrossVisible());
		for (int i = 0; i < 62; i++) {
			view.dispatchKey(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		assertEquals(61, k.endIndex);
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_LEFT); // 09:02's date and values
		List<String> texts = draw();
		assertTrue(texts.toString(), texts.contains("开78400 高78480 低78400 收78470 量188"));
		assertTrue(texts.stream().anyMatch(s -> s.matches("\\d\\d-\\d\\d 09:02")));
		// the centre key hides the crosshair, then leaves the chart for the list
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(view.chartView.isCrossVisible());
		assertEquals(35072, session.state & 0xFF00);
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_CENTER);
		int list = session.state & 0xFF00;
		assertTrue("state " + session.state, list == 28672 || list == 34816);
	}

	/** A 250 quote of the chart's product at 10:00:20, as the stand-in builds it. */
	private void push(KLineController k, float price, int volume) throws Exception {
		DeltaPacket d = new DeltaPacket();
		d.info.key.copyFrom(k.cacheData.info.key);
		d.time = 100020;
		d.lastPrice = price;
		d.volume = volume;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		d.writeTo(new DataOutputStream(bytes));
		Header frame = new Header();
		frame.command.set(250, 0, 0);
		frame.setLength(Header.SIZE + bytes.size());
		k.onPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), frame);
	}

	@Test
	public void liveQuotesChangeTheDaysBarAndOpenTheNextMinutesBar() throws Exception {
		KLineController k = open(10);
		// the 153 subscription sent after the reply brings the product's quote
		assertTrue("no 153 reply", Signed.await(() -> session.currentQuote.lastPrice > 0));
		Bar b = k.getDataSet().bars[0];
		push(k, 78520f, 2000);
		push(k, 78300f, 2010);
		// the day's bar takes the last price into its range and the day's volume
		assertEquals(1, k.barCount);
		assertArrayEquals(new double[] { 78400, 78520, 78300, 78300, 2010 },
				new double[] { b.open, b.high, b.low, b.close, b.volume }, 0);
		// at 10:00:20 a one-minute chart ending at 09:03 gets a bar of its own
		KLineController m = open(1);
		int bars = m.barCount;
		push(m, 78520f, 2000);
		assertEquals(bars + 1, m.barCount);
		assertEquals(78520, m.getDataSet().bars[bars].close, 0);
		// 5分钟, then 1分钟 again: the cached series comes back with its live bar, the append merged onto it
		open(2);
		m = open(1);
		DataSet ds = m.getDataSet();
		assertEquals(bars + 1, m.barCount);
		assertEquals(78520, ds.bars[bars].close, 0);
		double ma5 = 0;
		for (int i = bars - 4; i <= bars; i++) {
			ma5 += ds.bars[i].close / 5;
		}
		assertEquals(bars + 1, ds.priceLines[0].length);
		assertEquals(ma5, ds.priceLines[0][bars], 0.001);
	}
}
