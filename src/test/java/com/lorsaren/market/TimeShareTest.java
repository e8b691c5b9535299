package com.lorsaren.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.b.chart.QuoteManager;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.b.chart.TrendManager;
import com.garsanex.cache.CacheManager;
import com.garsanex.indicator.TimeMath;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Settings;
import com.lorsaren.Signed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ChartArea;
import stubs.MarketData;
import stubs.Stubs;

/** The time-share of cu2505 opened from the menu against the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimeShareTest {
	private JMarketView market;
	private QuoteManager session;

	@Before
	public void setUp() throws Exception {
		ChartArea.pushMillis = 0;
		com.common.AppConfig.tradePort = 0;
		market = signIn();
		session = market.session;
		// 10:00 China time on the stand-in's trading day: the evening session and an hour of the day are past.
		MarketData.Market m = Stubs.data().markets.get((short) 3000);
		LocalDate day = MarketData.tradingDay(MarketData.now(), m);
		Settings.setNow((int) day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC));
		choose(session, "cu2505", "沪铜2505");
		CacheManager.instance.remove(session.currentQuote.info.key); // nothing held at the start
	}

	@After
	public void tearDown() {
		ChartArea.pushMillis = 1000;
		session.trendManager.stopRefresh();
	}

	/** Sets the clock to 10:00 of the trading day after the clock's one. */
	private static void nextTradingDay() {
		MarketData.Market m = Stubs.data().markets.get((short) 3000);
		LocalDateTime now = LocalDateTime.ofEpochSecond(Settings.currentDate, 0, ZoneOffset.UTC);
		LocalDate day = MarketData.tradingDay(now.plusDays(1), m);
		Settings.setNow((int) day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC));
	}

	/**
	 * Signs in and waits for the quote login, whose reply sets the program clock from the device
	 * (Settings.update), so a test's own clock set afterwards holds.
	 */
	static JMarketView signIn() throws Exception {
		ProductRegistry.getInstance().setProducts(new KeyRecord[0]);
		ProductRegistry.getInstance().rebuild();
		JMarketView market = Signed.start();
		assertTrue("no quote login", Signed.await(() -> ProductRegistry.getInstance().find(3000) != null));
		return market;
	}

	/** Makes the product the chosen one, as a list row selection does. */
	static void choose(QuoteManager session, String code, String name) {
		MarketData.Product p = Stubs.data().products.get(code);
		KLineData quote = new KLineData();
		quote.info.key.market = p.market;
		quote.info.key.setCodeText(code);
		quote.info.name = name.getBytes(StandardCharsets.UTF_8);
		quote.info.decimals = p.decimals;
		session.currentQuote = quote;
		session.state = 33792;
	}

	private TrendManager open() throws InterruptedException {
		market.quoteView.onMenuItemSelected(market, 33792);
		assertTrue("no time-share reply", Signed.await(() -> session.trendManager != null && session.trendManager.loaded));
		return session.trendManager;
	}

	@Test
	public void opensFromTheMenuWithTheDaysMinutes() throws Exception {
		TrendManager t = open();
		assertEquals(33792, session.state);
		int expected = TimeMath.countMinutes(t.getRoute(), t.getPeriod());
		assertEquals(240 + 61, expected);
		// the minute timer (flushPendingActions) may already have opened the next minute
		assertTrue(t.count == expected || t.count == expected + 1);
		// evening bars 21:00..21:02, a gap repeats the last price with no volume, the day opens at index 240
		assertEquals(78410f, t.history.closes[0], 0f);
		assertEquals(78450f, t.history.closes[1], 0f);
		assertEquals(78400f, t.history.closes[2], 0f);
		assertEquals(78400f, t.history.closes[3], 0f);
		assertEquals(0L, t.history.volumes[3]);
		assertEquals(210L, t.history.volumes[240]);
		assertEquals(78460f, t.history.closes[242], 0f);
		assertEquals(78460f, t.history.closes[expected - 1], 0f);
		// futures are drawn around the previous settlement
		assertEquals(78350f, t.history.open, 0f);
		// the session's start and end under the chart
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.contains("21:00") && texts.contains("15:00"));
	}

	/** A 250 quote of the product at hhmmss of the app's day, as the stand-in pushes it. */
	private void push(TrendManager t, int hhmmss, float price, int volume) throws Exception {
		DeltaPacket d = new DeltaPacket();
		d.info.key.copyFrom(t.kLine.info.key);
		d.time = hhmmss;
		d.lastPrice = price;
		d.high = price;
		d.low = 78350f;
		d.volume = volume;
		d.lastVolume = volume - 5;
		d.openInterest = 152500;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		d.writeTo(new DataOutputStream(bytes));
		Header frame = new Header();
		frame.command.set(250, 0, 0);
		frame.setLength(Header.SIZE + bytes.size());
		t.onPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), frame);
	}

	@Test
	public void liveQuotesMoveTheLastMinuteAndASecondOpenAppends() throws Exception {
		TrendManager t = open();
		Settings.setNow(Settings.currentDate); // the clock stays at 10:00 (no timer minute)
		int count = t.count;
		// a trade inside the last minute changes that minute, one of the next minute adds a minute
		push(t, 100020, 78500f, 2000);
		assertEquals(count, t.count);
		assertEquals(78500f, t.history.closes[count - 1], 0f);
		assertEquals(78500f, t.history.high, 0f);
		push(t, 100110, 78510f, 2005);
		assertEquals(count + 1, t.count);
		assertEquals(78500f, t.history.closes[count - 1], 0f);
		assertEquals(78510f, t.history.closes[count], 0f);

		// the second open restores the held minutes from the cache and asks only for those after
		// the last one: a mark on the first minute survives (a full reply would replace it)
		t.history.closes[0] = 1f;
		int held = t.count;
		t.loaded = false;
		market.quoteView.onMenuItemSelected(market, 33792);
		assertTrue("no append reply", Signed.await(() -> t.loaded));
		Thread.sleep(300);
		Signed.await(() -> true);
		assertTrue(t.count >= held - 1);
		assertEquals(1f, t.history.closes[0], 0f);

		// on the next trading day the held day has expired: the open asks for the whole day
		nextTradingDay();
		t.loaded = false;
		market.quoteView.onMenuItemSelected(market, 33792);
		assertTrue("no reply", Signed.await(() -> t.loaded));
		assertEquals(78410f, t.history.closes[0], 0f);
	}

	@Test
	public void aFullTrendDropsItsFirstMinuteAndKeepsTheNewOnesOpenInterest() throws Exception {
		TrendManager t = open();
		Settings.setNow(Settings.currentDate); // the clock stays at 10:00 (no timer minute)
		t.maxCount = t.count; // full: a new minute drops the first
		float last = t.history.closes[t.count - 1];
		push(t, 100110, 78510f, 2005);
		assertEquals(t.maxCount, t.count);
		assertEquals(last, t.history.closes[t.count - 2], 0f);
		assertEquals(78510f, t.history.closes[t.count - 1], 0f);
		// a future's line is its open interest, as in every other minute
		assertEquals(152500d, t.history.values[t.count - 1], 0d);
	}

	@Test
	public void theMinuteTimerAdvancesTheChartAndANewDayAsksAnew() throws Exception {
		TrendManager t = open();
		Field field = TrendManager.class.getDeclaredField("refreshTask");
		field.setAccessible(true);
		TimerTask task = (TimerTask) field.get(t);
		assertNotNull("no minute timer", task);
		// three minutes pass with no trade: a run of the timer repeats the last price in each
		int minutes = TimeMath.countMinutes(t.getRoute(), t.getPeriod());
		float last = t.history.closes[minutes - 1];
		Settings.setNow(Settings.currentDate + 180);
		task.run();
		assertEquals(minutes + 3, t.count);
		assertEquals(last, t.history.closes[minutes + 2], 0f);

		// a new trading day (the schedule change calls cleanup) drops the held day and asks anew
		t.history.closes[0] = 1f;
		nextTradingDay();
		t.cleanup();
		assertTrue("no new request", Signed.await(() -> t.loaded));
		assertEquals(78410f, t.history.closes[0], 0f);
	}

	/** The texts the time-share draws. */
	private List<String> drawnTexts() {
		List<String> texts = new ArrayList<String>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		market.quoteView.timeShareView.draw(canvas, new Paint());
		return texts;
	}

	@Test
	public void aCrosshairFollowsTouchAndKeysAndTheCentreKeyOpensTheKLine() throws Exception {
		TrendManager t = open();
		JViewQuote view = market.quoteView;
		JMarketView.viewMode = 2;
		drawnTexts(); // lays the chart out
		// a tap on the left edge shows the first minute's time, price and volume; the right key the next
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0F, 100F, 0));
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0F, 100F, 0));
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.startsWith("21:00  价:78410")));
		assertTrue(texts.contains("量:" + t.history.volumes[0]));
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(drawnTexts().stream().anyMatch(s -> s.startsWith("21:01  价:78450")));
		// the centre key hides the crosshair, then opens the K-line; back returns to the list
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(view.timeShareView.isCrossVisible());
		assertEquals(33792, session.state);
		view.dispatchKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(35072, session.state & 0xFF00);
		view.dispatchKey(KeyEvent.KEYCODE_BACK);
		int list = session.state & 0xFF00;
		assertTrue("state " + session.state, list == 28672 || list == 34816);
	}
}
