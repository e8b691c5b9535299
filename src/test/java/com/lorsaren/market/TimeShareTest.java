package com.lorsaren.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.b.chart.QuoteManager;
import com.b.chart.TrendManager;
import com.garsanex.indicator.TimeMath;
import com.garsanex.model.KLineData;
import com.garsanex.model.Settings;
import com.lorsaren.Signed;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;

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
		market = Signed.start();
		session = market.session;
		// 10:00 China time on the stand-in's trading day: the evening session and an hour of the day are past.
		MarketData.Market m = Stubs.data().markets.get((short) 3000);
		LocalDate day = MarketData.tradingDay(MarketData.now(), m);
		Settings.setNow((int) day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC));
		choose(session, "cu2505", "沪铜2505");
	}

	@After
	public void tearDown() {
		ChartArea.pushMillis = 1000;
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
		assertTrue("no time-share reply", Signed.await(() -> session.cache2 != null && session.cache2.loaded));
		return session.cache2;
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

		Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		market.quoteView.timeShareView.draw(new Canvas(bitmap), new Paint());
	}
}
