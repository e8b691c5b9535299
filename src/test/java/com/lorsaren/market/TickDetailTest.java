/*
 * Opens the tick detail through menu 36608 and checks the rows the chart data loader puts in its
 * grid, its paging by the arrow keys, and which screen back returns to. setUp signs in through
 * TimeShareTest, sets ChartArea.pushMillis and AppConfig.tradePort to 0, and pins the app clock to
 * 10:00 of market 3000's trading day. tearDown sets pushMillis back to 1000. A current product
 * with no quote is answered by a toast and no state change.
 */
package com.lorsaren.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.b.chart.ChartDataLoader;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.garsanex.CellGrid;
import com.garsanex.model.Settings;
import com.lorsaren.AppLayout;
import com.lorsaren.Signed;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ChartArea;
import stubs.MarketData;
import stubs.Stubs;

/** The tick detail (成交明细) of cu2505 opened from the menu against the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TickDetailTest {
	private JMarketView market;
	private QuoteManager session;

	@Before
	public void setUp() throws Exception {
		ChartArea.pushMillis = 0;
		AppConfig.tradePort = 0;
		market = TimeShareTest.signIn();
		session = market.session;
		MarketData.Market m = Stubs.data().markets.get((short) 3000);
		LocalDate day = MarketData.tradingDay(MarketData.now(), m);
		// The trading day's 10:00 wall time is turned into epoch seconds as if it were UTC. That
		// places the clock after the four ticks, from 09:00 to 09:03.
		Settings.setNow((int) day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC));
	}

	@After
	public void tearDown() {
		ChartArea.pushMillis = 1000;
	}

	/**
	 * Joins the row's trimmed label texts with |, the form the assertions compare.
	 */
	private static String row(CellGrid grid, int row) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.cells[row].length; i++) {
			s.append(i == 0 ? "" : "|").append(grid.cells[row][i].label.getText().trim());
		}
		return s.toString();
	}

	@Test
	public void opensTheSessionsTicksNewestFirstUnderTheTitle() throws Exception {
		TimeShareTest.choose(session, "cu2505", "沪铜2505");
		market.quoteView.onMenuItemSelected(market, 36608);
		assertTrue("no tick reply", Signed.await(() -> session.tickLoader != null && session.tickLoader.loaded));
		ChartDataLoader loader = session.tickLoader;
		synchronized (loader) {
			assertEquals(36608, session.state);
			assertEquals(4, loader.getRecords().length);
			// futures of market type 1 take the 3-column form; times are China wall time
			CellGrid grid = loader.getGrid();
			assertEquals("时间|价格|现手", row(grid, 0));
			assertEquals("09:03|78460|+4", row(grid, 1));
			assertEquals("09:01|78450|+9", row(grid, 2));
			assertEquals("09:00|78400|+6", row(grid, 3));
			assertEquals("09:00|78390|+12", row(grid, 4));
		}
		JMarketView.viewMode = 2; // the quote screens, as after a list row's choice
		Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		market.quoteView.draw(new Canvas(bitmap));
		// The title is read only after one draw. It starts with the product name, two spaces, then
		// the trading day MarketData gives for market 3000.
		String title = market.quoteView.detailView.title.toString();
		assertTrue(title, title.startsWith("沪铜2505  " + MarketData.tradingDay(MarketData.now(),
				Stubs.data().markets.get((short) 3000))));
	}

	@Test
	public void pagesToOlderTicksAndBackReturnsToWhereItWasOpened() throws Exception {
		// Saves the three layout values, so finally restores them even when an assertion fails.
		// Setting all three to 3 makes four ticks span more than one page.
		int[] layout = { AppLayout.pageSize, AppLayout.visibleRows, AppLayout.maxTicks };
		AppLayout.pageSize = AppLayout.visibleRows = AppLayout.maxTicks = 3;
		try {
			TimeShareTest.choose(session, "cu2505", "沪铜2505");
			market.quoteView.onMenuItemSelected(market, 36608);
			JMarketView.viewMode = 2;
			ChartDataLoader loader = session.tickLoader;
			// a page of 3 rows asks for 4 ticks, the session's all; the down key asks for a page more and shows the oldest
			assertTrue(Signed.await(() -> loader.loaded && loader.getRecords().length == 4));
			assertEquals("09:03|78460|+4", row(loader.getGrid(), 1));
			assertEquals("09:00|78400|+6", row(loader.getGrid(), 3));
			// The down key shifts the window one tick older: rows 1 to 3 then run from 09:01 down
			// to the 09:00 tick at 78390.
			market.quoteView.dispatchKey(KeyEvent.KEYCODE_DPAD_DOWN);
			assertTrue(Signed.await(() -> loader.loaded));
			assertEquals("09:01|78450|+9", row(loader.getGrid(), 1));
			assertEquals("09:00|78390|+12", row(loader.getGrid(), 3));
			// no older tick: the key asks nothing; the up key brings the newest page back
			market.quoteView.dispatchKey(KeyEvent.KEYCODE_DPAD_DOWN);
			assertEquals(2, loader.pages);
			market.quoteView.dispatchKey(KeyEvent.KEYCODE_DPAD_UP);
			assertTrue(Signed.await(() -> loader.loaded));
			assertEquals("09:03|78460|+4", row(loader.getGrid(), 1));
			// back: the time-share it was opened from
			market.quoteView.dispatchKey(KeyEvent.KEYCODE_BACK);
			assertTrue(Signed.await(() -> session.state == 33792 && session.trendManager.loaded));
		} finally {
			AppLayout.pageSize = layout[0];
			AppLayout.visibleRows = layout[1];
			AppLayout.maxTicks = layout[2];
		}
		// opened from a board's list, back shows the board again
		market.quoteView.selectPage(1);
		assertTrue(Signed.await(() -> (session.state & 0xFF00) == 34816 && session.heartbeatHandler.getCount() > 0));
		market.quoteView.onMenuItemSelected(market, 36608);
		assertTrue(Signed.await(() -> session.state == 36608 && session.tickLoader.loaded));
		session.heartbeatHandler.clear(true);
		market.quoteView.dispatchKey(KeyEvent.KEYCODE_BACK);
		assertTrue(Signed.await(() -> (session.state & 0xFF00) == 34816 && session.heartbeatHandler.getCount() > 0));
	}

	@Test
	public void withNoProductSaysSo() throws Exception {
		// With no current quote, menu 36608 only shows the toast, and the state stays 33792.
		session.currentQuote = null;
		session.state = 33792;
		market.quoteView.onMenuItemSelected(market, 36608);
		assertTrue(Signed.await(() -> "当前没有商品！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(33792, session.state);
	}
}
