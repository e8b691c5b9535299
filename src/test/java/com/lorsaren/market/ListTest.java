package com.lorsaren.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;

import com.b.chart.PagingState;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.model.KLineData;
import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.shadows.ShadowToast;

import stubs.MarketData;
import stubs.Stubs;

/** The quote lists from the start, through JMarketView/JViewQuote and the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
	private static final String[] SAMPLE = { "cu2505", "m2505", "IF2503", "SR505" };

	@After
	public void restore() {
		if (Stubs.data() != null) {
			Stubs.data().users.get("8001").favourites = SAMPLE.clone();
		}
	}

	private static String[] codes(KLineData[] rows) {
		String[] codes = new String[rows == null ? 0 : rows.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = rows[i].info.code.codeText().trim();
		}
		return codes;
	}

	private static String[] queue(QuoteManager s) {
		String[] codes = new String[s.pendingQueue.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ((KLineData) s.pendingQueue.elementAt(i)).info.code.codeText().trim();
		}
		return codes;
	}

	private static void draw(JViewQuote view) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
	}

	/**
	 * Signs in afresh. The screen of an earlier sign-in is logged out first, so the stand-in's
	 * kick of a second login of the user does not reach the new session.
	 */
	private static JMarketView start() throws Exception {
		JMarketView before = JMarketView.instance;
		if (before != null && before.session != null && before.session.chartModule != null) {
			before.session.cancelPolling();
			before.session.chartModule.stopHeartbeat();
			before.session.chartModule.disconnect();
			Signed.await(() -> Stubs.quote().usage() == 0);
		}
		JMarketView market = Signed.start();
		assertTrue(Signed.await(() -> market.session != null && market.session.heartbeatHandler != null));
		return market;
	}

	/** Opens the n-th login board (block menu entry) and waits for its rows. */
	private static QuoteManager openBoard(JMarketView market, int index) throws Exception {
		QuoteManager s = market.session;
		market.quoteView.onMenuItemSelected(market, 499);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		shadowOf(menu).clickOnItem(index);
		assertTrue(Signed.await(() -> s.heartbeatHandler.getCount() > 0 && (s.state & 0xFF00) == 0x8800));
		return s;
	}

	@Test
	public void boardListFromTheBlockMenuPagesSelectsAndUpdatesLive() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		assertArrayEquals(new String[] { "cu2505", "al2505", "au2506", "rb2505" }, codes(s.heartbeatHandler.quotes));
		assertEquals(78460F, s.heartbeatHandler.quotes[0].lastPrice, 0F);
		draw(view);
		// keys move the selection; the selected row stands for the current product
		view.dispatchKey(20);
		assertEquals(2, s.heartbeatHandler.selectedRow);
		assertEquals("al2505", s.getCurrentRecord().info.code.codeText().trim());
		view.dispatchKey(19);
		assertEquals(1, s.heartbeatHandler.selectedRow);
		// the stand-in walks cu2505's minute bars: the next push moves its price
		assertTrue(Signed.await(() -> s.heartbeatHandler.quotes[0].lastPrice != 78460F));
		// the main contracts page (4122 / selectPage(1)): 13 contracts in pages of pageSize
		view.selectPage(1);
		int size = s.heartbeatHandler.pageSize;
		assertTrue(Signed.await(() -> s.heartbeatHandler.total == 13 && s.heartbeatHandler.getCount() == Math.min(size, 13)));
		draw(view);
		// moving down past the last row opens the next page
		for (int i = 0; i < size; i++) {
			view.dispatchKey(20);
		}
		assertTrue(Signed.await(() -> s.heartbeatHandler.startRow == size && s.heartbeatHandler.getCount() == 13 - size));
		assertEquals(1, s.heartbeatHandler.pageIndex);
	}

	@Test
	public void favouritesAddDeleteMoveAreUploadedAndStayAfterANewLogin() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = market.session;
		MarketData.User user = Stubs.data().users.get("8001");
		view.selectPage(0);
		assertTrue(Signed.await(() -> s.heartbeatHandler.loaded && s.heartbeatHandler.getCount() == 4));
		assertEquals(0x7000, s.state & 0xFF00);
		assertArrayEquals(SAMPLE, codes(s.heartbeatHandler.quotes));
		draw(view);
		// add al2505 from its board (401), twice: no duplicate
		openBoard(market, 0);
		view.dispatchKey(20);
		view.onMenuItemSelected(market, 401);
		assertTrue(Signed.await(() -> user.favourites.length == 5));
		view.onMenuItemSelected(market, 401);
		assertEquals(5, s.pendingQueue.size());
		assertEquals("al2505", user.favourites[4]);
		// move it up (410) in the favourites list
		view.selectPage(0);
		assertTrue(Signed.await(() -> s.heartbeatHandler.loaded && s.heartbeatHandler.getCount() == 5));
		s.heartbeatHandler.select(5);
		view.onMenuItemSelected(market, 410);
		assertTrue(Signed.await(() -> "al2505".equals(user.favourites[3])));
		// and down again (411)
		s.heartbeatHandler.select(4);
		view.onMenuItemSelected(market, 411);
		assertTrue(Signed.await(() -> "al2505".equals(user.favourites[4])));
		// delete the first one
		s.heartbeatHandler.select(1);
		s.removeSelfStock(true);
		assertTrue(Signed.await(() -> user.favourites.length == 4));
		String[] kept = { "m2505", "IF2503", "SR505", "al2505" };
		assertArrayEquals(kept, user.favourites);
		// a new login brings the same list
		JMarketView again = start();
		assertArrayEquals(kept, queue(again.session));
	}

	@Test
	public void emptyFavouritesShowTheNotice() throws Exception {
		start();
		Stubs.data().users.get("8001").favourites = new String[0];
		JMarketView market = start();
		market.quoteView.selectPage(0);
		Signed.await(() -> "当前没有自选！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("当前没有自选！", ShadowToast.getTextOfLatestToast());
	}
}
