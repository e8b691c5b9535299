package com.lorsaren.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.ColumnDefs;
import com.lorsaren.market.update.TaxisTableActivity;
import com.lorsaren.trade.JDialog;
import com.lorsaren.trade.JTradeLogin;
import java.lang.reflect.Field;
import java.util.Vector;
import org.robolectric.Robolectric;

import com.b.chart.PagingState;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.model.KLineData;
import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		AppConfig.getInstance().listColumns.types = null;
		AppConfig.getInstance().listColumns.save();
		AppConfig.get().startupConfig.accessLevel = 1;
		AppConfig.get().startupConfig.startType = 0;
		AppConfig.get().startupConfig.save();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the list's header over the n-th column shown. */
	private static void tapHeader(JViewQuote view, int column) throws Exception {
		float x = ((Integer) field(view.listView, "columnWidth")) * (column + 0.5F);
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, 2F, 0));
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, 2F, 0));
	}

	/** Long-presses the list's n-th row. */
	private static void longPress(JViewQuote view, int row) throws Exception {
		float y = ((Integer) field(view.listView, "rowHeight")) * (row + 0.5F);
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10F, y, 0));
		assertTrue(view.handleLongPress());
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 10F, y, 0));
	}

	private static Intent started(JMarketView market) {
		return shadowOf(market).getNextStartedActivity();
	}

	/** Waits for the latest notice to start so. */
	private static boolean toast(String start) throws InterruptedException {
		return Signed.await(() -> {
			String text = ShadowToast.getTextOfLatestToast();
			return text != null && text.startsWith(start);
		});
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

	/** Draws the view; returns the texts drawn. */
	private static List<String> draw(JViewQuote view) {
		List<String> texts = new ArrayList<String>();
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	private static String title(JMarketView market) {
		return ((TextView) market.findViewById(R.id.tvMarketTitle)).getText().toString();
	}

	/** Signs in afresh and waits for the list pager. */
	private static JMarketView start() throws Exception {
		JMarketView market = Signed.start();
		assertTrue(Signed.await(() -> market.session != null && market.session.heartbeatHandler != null));
		return market;
	}

	/** Opens the n-th login board (block menu entry after 期货期权) and waits for its rows. */
	private static QuoteManager openBoard(JMarketView market, int index) throws Exception {
		QuoteManager s = market.session;
		market.quoteView.onMenuItemSelected(market, 499);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		shadowOf(menu).clickOnItem(index + 1);
		// the board's own rows (one market), not the list shown before it
		assertTrue(Signed.await(() -> s.heartbeatHandler.getCount() > 0 && (s.state & 0xFF00) == 0x8800
				&& oneMarket(s.heartbeatHandler.quotes)));
		return s;
	}

	private static boolean oneMarket(KLineData[] rows) {
		for (KLineData row : rows) {
			if (row != null && row.info.key.market != rows[0].info.key.market) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void boardListFromTheBlockMenuPagesSelectsAndUpdatesLive() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		assertArrayEquals(new String[] { "cu2505", "al2505", "au2506", "rb2505" }, codes(s.heartbeatHandler.quotes));
		// cu2505 at a price of its minute bars (the stand-in's pushes may have begun)
		float first = s.heartbeatHandler.quotes[0].lastPrice;
		assertTrue(first >= 78350F && first <= 78500F);
		draw(view);
		// keys move the selection; the selected row stands for the current product
		view.dispatchKey(20);
		assertEquals(2, s.heartbeatHandler.selectedRow);
		assertEquals("al2505", s.getCurrentRecord().info.code.codeText().trim());
		view.dispatchKey(19);
		assertEquals(1, s.heartbeatHandler.selectedRow);
		// the stand-in walks cu2505's minute bars: the next push moves its price
		assertTrue(Signed.await(() -> s.heartbeatHandler.quotes[0].lastPrice != first));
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
		// IF2503 at 3911.4 against 昨结 3912.4 falls: 涨跌 and 涨幅 (one column right) show the sign
		draw(view);
		view.dispatchKey(22);
		assertTrue(Signed.await(() -> draw(view).containsAll(Arrays.asList("-1.0", "-0.03%"))));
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
		// the moved row stays selected, so down (411) moves it back
		assertEquals(4, s.heartbeatHandler.selectedRow);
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

	@Test
	public void theSortScreenSortsABoardDescendingAndAscending() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		// the sort screen: "昨收" (format 21) largest first, and it closes; again smallest first
		String[][] orders = { { "cu2505", "al2505", "rb2505", "au2506" }, { "au2506", "rb2505", "al2505", "cu2505" } };
		for (int order = 0; order < 2; order++) {
			TaxisTableActivity sort = Robolectric.buildActivity(TaxisTableActivity.class).setup().get();
			ListView list = (ListView) ((ViewGroup) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0))
					.getChildAt(1);
			int item = 0;
			while (!ColumnDefs.titles[13].equals(list.getAdapter().getItem(item))) {
				item++;
			}
			list.performItemClick(null, item, 0L);
			assertTrue(sort.isFinishing());
			assertEquals(21, s.heartbeatHandler.sortField);
			assertEquals(order, s.heartbeatHandler.sortOrder);
			String[] expected = orders[order];
			Signed.await(() -> Arrays.equals(expected, codes(s.heartbeatHandler.quotes)));
			assertArrayEquals(expected, codes(s.heartbeatHandler.quotes));
		}
		// "关闭" leaves the sort as it is
		TaxisTableActivity sort = Robolectric.buildActivity(TaxisTableActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		assertTrue(sort.isFinishing());
		assertEquals(1, s.heartbeatHandler.sortOrder);
		draw(view);
	}

	@Test
	public void theCodeSearchTypesOnItsKeypadLooksUpAndOpensTheChosenProduct() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		view.onMenuItemSelected(market, 500);
		AlertDialog dialog = (AlertDialog) view.codeDialog;
		assertTrue(dialog.isShowing());
		// nothing typed, too long a code, a shortcut (61) to a board the server lacks: the notices
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toast("请输入商品代码！"));
		view.codeInput.setText("CU2505C78000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toast("您输入的代码长度过短！"));
		view.onMenuItemSelected(market, 500);
		view.codeInput.setText("61");
		((AlertDialog) view.codeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toast("输入的代码不存在"));
		// letters on the keypad, a delete, and the look-up (54) offers every code starting so
		view.onMenuItemSelected(market, 500);
		AlertDialog search = (AlertDialog) view.codeDialog;
		search.findViewById(R.id.Btnzimu).performClick();
		search.findViewById(R.id.CBtn).performClick();
		search.findViewById(R.id.CBtn).performClick();
		search.findViewById(R.id.Btndel).performClick();
		search.findViewById(R.id.UBtn).performClick();
		assertEquals("CU", view.codeInput.getText().toString());
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the results list, not the waiting indicator the search asked for
		assertTrue(Signed.await(() -> ShadowAlertDialog.getLatestAlertDialog() != search
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, results.getListView().getCount());
		// choosing cu2505 opens it
		shadowOf(results).clickOnItem(0);
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 0x8400));
		assertEquals("cu2505", s.currentQuote.info.code.codeText().trim());
		assertEquals("沪铜2505 分时", title(market));
	}

	@Test
	public void theDemoCodeSearchHasEachExchangesProductButtonsAndOneMatchOpensAtOnce() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		AppConfig.get().startupConfig.accessLevel = 0;
		view.onMenuItemSelected(market, 500);
		AlertDialog search = (AlertDialog) view.codeDialog;
		ViewGroup row = (ViewGroup) search.findViewById(R.id.innerlayout);
		assertEquals("铜", ((Button) row.getChildAt(0)).getText().toString());
		search.findViewById(R.id.Btnzj).performClick();
		assertEquals("沪深300", ((Button) row.getChildAt(0)).getText().toString());
		row.getChildAt(0).performClick();
		assertEquals("IF", view.codeInput.getText().toString());
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 0x8400));
		assertEquals("IF2503", s.currentQuote.info.code.codeText().trim());
	}

	@Test
	public void theColumnAndFavouritesSetupsChangeWhatTheListsShow() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		// column titles (412): ticked as the list shows them (开盘, no 行权价); drop "涨跌" and save
		view.onMenuItemSelected(market, 412);
		JQuoteTaxisTitleSetUp titles = Robolectric.buildActivity(JQuoteTaxisTitleSetUp.class, started(market)).setup()
				.get();
		ListView columns = (ListView) field(titles, "list");
		assertTrue(columns.isItemChecked(10 - 1));
		assertFalse(columns.isItemChecked(32 - 1));
		columns.setItemChecked(1, false);
		ViewGroup root = (ViewGroup) ((ViewGroup) titles.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(2)).getChildAt(0).performClick();
		assertTrue(titles.isFinishing());
		byte[] saved = { 0, 1, 15, 3, 4, 14, 8, 20, 10, 11, 12, 31 };
		assertArrayEquals(saved, StockListView.columnTypes());
		draw(view);
		// favourites setup (402): tick the first, delete; uploaded and shown
		view.selectPage(0);
		assertTrue(Signed.await(() -> s.heartbeatHandler.loaded && s.heartbeatHandler.getCount() == 4));
		view.onMenuItemSelected(market, 402);
		JQuoteSelTaxiSetup favourites = Robolectric.buildActivity(JQuoteSelTaxiSetup.class, started(market)).setup()
				.get();
		((ListView) field(favourites, "list")).setItemChecked(0, true);
		ViewGroup page = (ViewGroup) ((ViewGroup) favourites.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) page.getChildAt(2)).getChildAt(0).performClick();
		MarketData.User user = Stubs.data().users.get("8001");
		assertTrue(Signed.await(() -> user.favourites.length == 3 && s.heartbeatHandler.getCount() == 3));
		assertArrayEquals(new String[] { "m2505", "IF2503", "SR505" }, codes(s.heartbeatHandler.quotes));
		// all that are left: the notice and the home page, not an empty list
		view.onMenuItemSelected(market, 402);
		favourites = Robolectric.buildActivity(JQuoteSelTaxiSetup.class, started(market)).setup().get();
		for (int i = 0; i < 3; i++) {
			((ListView) field(favourites, "list")).setItemChecked(i, true);
		}
		page = (ViewGroup) ((ViewGroup) favourites.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) page.getChildAt(2)).getChildAt(0).performClick();
		assertTrue(toast("您当前自选为空，返回主界面！"));
		assertEquals(36864, s.state);
		assertTrue(Signed.await(() -> user.favourites.length == 0));
		// the setting stays after a restart (nothing held in memory); "默认" gives the list's default
		AppConfig.getInstance().listColumns.types = null;
		JMarketView again = start();
		assertArrayEquals(saved, StockListView.columnTypes());
		again.quoteView.onMenuItemSelected(again, 412);
		titles = Robolectric.buildActivity(JQuoteTaxisTitleSetUp.class, started(again)).setup().get();
		root = (ViewGroup) ((ViewGroup) titles.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
		assertArrayEquals(StockListView.LIST_TYPES, StockListView.columnTypes());
	}

	@Test
	public void aStartPageSetOnABoardOpensAtTheNextStartUntilCancelled() throws Exception {
		JMarketView market = start();
		openBoard(market, 0);
		market.quoteView.onMenuItemSelected(market, 4120);
		assertEquals(1, AppConfig.get().startupConfig.startType);
		assertTrue(toast("已设置"));
		JMarketView again = start();
		assertTrue(Signed.await(() -> again.session.heartbeatHandler.getCount() > 0
				&& (again.session.state & 0xFF00) == 0x8800));
		assertEquals("cu2505", codes(again.session.heartbeatHandler.quotes)[0]);
		// set again on the same page: cancelled; the favourites (4121) instead
		again.quoteView.onMenuItemSelected(again, 4120);
		assertEquals(0, AppConfig.get().startupConfig.startType);
		assertTrue(toast("已取消"));
		again.quoteView.onMenuItemSelected(again, 4121);
		assertTrue(toast("已设置自选为启动页！"));
		JMarketView third = start();
		assertTrue(Signed.await(() -> third.session.heartbeatHandler.loaded && (third.session.state & 0xFF00) == 0x7000));
	}

	@Test
	public void theFloatBarAddsAFavouriteAndOpensTheTradePagesTheCentreKeyTheTimeShare() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		draw(view);
		// a long press on the selected row (al2505 after a key down) shows the bar
		view.dispatchKey(20);
		longPress(view, 2);
		assertTrue(view.floatBar.isShowing());
		Button add = (Button) view.floatBar.getContentView().findViewById(R.id.fBtnAddDelSel);
		assertEquals("加自选", add.getText().toString());
		add.performClick();
		assertTrue(Signed.await(() -> Stubs.data().users.get("8001").favourites.length == 5));
		assertTrue(toast("成功添加该品种到自选中！"));
		int[] buttons = { R.id.fBtnQuickBuy, R.id.fBtnQuickSell, R.id.fBtnConditionOrder };
		for (int id : buttons) {
			longPress(view, 2);
			view.floatBar.getContentView().findViewById(id).performClick();
			assertFalse(view.floatBar.isShowing());
			Intent page = started(market);
			assertNotNull(page);
			// the risk notice, or the trade sign-in once it was confirmed
			String name = page.getComponent().getClassName();
			assertTrue(name, name.equals(JDialog.class.getName()) || name.equals(JTradeLogin.class.getName()));
		}
		// the warning button opens the warning setup
		longPress(view, 2);
		view.floatBar.getContentView().findViewById(R.id.fBtnWarning).performClick();
		Intent warning = started(market);
		assertEquals(JQuoteEWS.class.getName(), warning.getComponent().getClassName());
		// the centre key: al2505's time-share
		view.dispatchKey(23);
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 0x8400));
		assertEquals("al2505", s.currentQuote.info.code.codeText().trim());
		// the title names the product and screen, again after the centre key opens the K-line
		assertEquals("沪铝2505 分时", title(market));
		view.dispatchKey(23);
		assertEquals("沪铝2505 K线", title(market));
	}

	@Test
	public void favouritesStopAtFiftyPagesGoBackToTheFirstAndSortsTurnRoundOnTheSameColumn() throws Exception {
		JMarketView market = start();
		JViewQuote view = market.quoteView;
		QuoteManager s = openBoard(market, 0);
		// 49 favourites take one more (al2505), 50 none
		view.dispatchKey(20);
		Vector queue = s.pendingQueue;
		while (queue.size() < 49) {
			KLineData item = new KLineData();
			item.info.code.setCodeText("x" + queue.size());
			queue.addElement(item);
		}
		s.addItem();
		assertEquals(50, queue.size());
		view.dispatchKey(20);
		s.addItem();
		assertEquals(50, queue.size());
		assertTrue(toast("已超过最大自选数"));
		// sorting: the name column sorts nothing; another column starts largest first
		draw(view);
		tapHeader(view, 0);
		assertEquals(0, s.heartbeatHandler.sortField);
		// 最新 smallest first, on the live prices served once every row has been pushed
		assertTrue(Signed.await(() -> Arrays.stream(s.heartbeatHandler.quotes).allMatch(q -> q.lastPrice != 0F)));
		tapHeader(view, 1);
		tapHeader(view, 1);
		assertEquals(1, s.heartbeatHandler.sortOrder);
		String[] rising = { "au2506", "rb2505", "al2505", "cu2505" };
		assertTrue(Signed.await(() -> Arrays.equals(rising, codes(s.heartbeatHandler.quotes))));
		tapHeader(view, 2);
		assertEquals(ColumnDefs.sortFormatOf(2), s.heartbeatHandler.sortField);
		assertEquals(0, s.heartbeatHandler.sortOrder);
		// paging: no page before the first; back from the second to the first
		assertFalse(s.loadPreviousPage());
		view.selectPage(1);
		int size = s.heartbeatHandler.pageSize;
		assertTrue(Signed.await(() -> s.heartbeatHandler.total == 13 && s.heartbeatHandler.getCount() == Math.min(size, 13)));
		for (int i = 0; i < size; i++) {
			view.dispatchKey(20);
		}
		assertTrue(Signed.await(() -> s.heartbeatHandler.pageIndex == 1 && s.heartbeatHandler.getCount() == 13 - size));
		assertTrue(s.loadPreviousPage());
		assertTrue(Signed.await(() -> s.heartbeatHandler.pageIndex == 0 && s.heartbeatHandler.getCount() == size));
	}

	@Test
	public void aFirstStartWithNoStoredBoardsTakesTheDefaultOnes() throws Exception {
		AppConfig.get().blockConfig.names = null;
		AppConfig.get().blockConfig.save();
		JMarketView market = start();
		assertEquals(market.session.blocks.length, AppConfig.get().blockConfig.names.length);
		assertEquals("期货期权", AppConfig.get().blockConfig.selectedNames[0]);
	}
}
