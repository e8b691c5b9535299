/*
 * Drives the options T table through the app's own touch, menu, home list and message paths, then
 * checks what its cell grid shows by reading the grid's private fields through reflection. Each
 * test signs in and opens the table with open, which sends message 1122 and waits for the table
 * state and four filled rows. The test then taps, drags, pushes packets or changes the column
 * setups. Column types in the shared AppConfig are saved and read back at a new start, so the
 * method run after each test clears both sets and saves them.
 */
package com.lorsaren.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.b.chart.ColumnDefs;
import com.b.chart.QuoteManager;
import com.b.chart.QuoteSession;
import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.CellGrid;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.lorsaren.MessageBox;
import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.update.QuoteTableController;
import com.util.HitRect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The options T table (state 0x7200) from the start, against the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTableTest {
	/**
	 * Cell backgrounds the assertions compare against. Shaded marks an in-the-money row and plain
	 * the others. Selected is the selected row's colour, and it shows instead of the shading (row
	 * 1 below is an in-the-money call yet reads as selected).
	 */
	private static final int SHADED = 0xff280000;
	private static final int PLAIN = 0xff000000;
	private static final int SELECTED = 0xff414141;

	/**
	 * Runs after every test. It nulls and saves both column sets, so columns one test chose are
	 * not what the next test's start reads back.
	 */
	@After
	public void defaultColumns() {
		AppConfig.getInstance().quoteColumns.types = null;
		AppConfig.getInstance().quoteColumns.save();
		AppConfig.getInstance().listColumns.types = null;
		AppConfig.getInstance().listColumns.save();
	}

	/**
	 * Walks from the object's own class up through its superclasses until one of them declares the
	 * name. A name that no class declares fails the test with the name as its message. An access
	 * failure also fails the test instead of returning null.
	 */
	private static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// the superclass then
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Row 0 of this grid holds the column titles, and row r ≥ 1 holds the r-th option shown.
	 */
	private static CellGrid grid(QuoteTableController t) {
		return (CellGrid) field(t, "table");
	}

	/**
	 * A row past the grid reads as an empty string instead of throwing. That is how the folded
	 * table's row 5 is checked as empty.
	 */
	private static String text(QuoteTableController t, int row, int col) {
		CellGrid grid = grid(t);
		return row < grid.cells.length ? (String) field(grid.cells[row][col].label, "text") : "";
	}

	private static int background(QuoteTableController t, int row, int col) {
		return (Integer) field(grid(t).cells[row][col].label, "background");
	}

	/**
	 * Builds an event with zero down and event times and no meta state, and hands it straight to
	 * onTouchEvent.
	 */
	private static void touch(JViewQuote view, int action, float x, float y) {
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0));
	}

	private static void tap(JViewQuote view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Aims at the centre of the header cell's laid-out bounds. The grid must already hold cells,
	 * which open ensures by waiting for filled rows.
	 */
	private static void tapHeader(JViewQuote view, QuoteTableController t, int col) {
		HitRect r = grid(t).cells[0][col].getBounds();
		tap(view, (r.left + r.right) / 2, (r.top + r.bottom) / 2);
	}

	/** A drag by dx while the drag tracker runs; then the snap animation runs out. */
	private static void drag(JViewQuote view, QuoteTableController t, float fromX, float dx, int firstColumn)
			throws Exception {
		// A y of 2.5 row heights lands in the middle of grid row 2, the second option, so the drag
		// starts in the body and not on the header row.
		float y = t.rowHeight * 2.5F;
		touch(view, MotionEvent.ACTION_DOWN, fromX, y);
		touch(view, MotionEvent.ACTION_MOVE, fromX + dx, y);
		// The wait comes before the up event: the move alone has to change the first visible
		// column.
		assertTrue(Signed.await(() -> grid(t).getFirstColumn() == firstColumn));
		touch(view, MotionEvent.ACTION_UP, fromX + dx, y);
		// Waits until the controller takes input again after the snap, so the caller's next touch
		// is not sent while input is off.
		assertTrue(Signed.await(() -> (Boolean) field(t, "inputEnabled")));
	}

	/**
	 * Skips header row 0, so names[i] is grid row i + 1.
	 */
	private static String[] names(QuoteTableController t, int rows) {
		String[] names = new String[rows];
		for (int i = 0; i < rows; i++) {
			names[i] = text(t, i + 1, 0).trim();
		}
		return names;
	}

	/**
	 * Renders the view once into an off-screen 480 x 800 bitmap. The tests do this before they use
	 * cell bounds or column widths.
	 */
	private static void draw(JViewQuote view) {
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	private static QuoteTableController open(JMarketView market) throws Exception {
		QuoteManager s = market.session;
		// Message 1122 is sent only after sign-in and after the heartbeat handler exists.
		assertTrue(Signed.await(() -> AppConfig.loggedIn && s.heartbeatHandler != null));
		MessageBox.send(1122);
		// 29184 is 0x7200, the table state. Requiring text in grid row 4 means all four option
		// rows are filled before callers read them.
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 29184 && s.optionTable.getCount() == 4
				&& market.quoteView.updateView != null && text(market.quoteView.updateView, 4, 0).length() > 0));
		return market.quoteView.updateView;
	}

	@Test
	public void theMenuOpensTheCallsOfAnUnderlyingByStrikeWithTheInTheMoneyRowsShaded() throws Exception {
		JMarketView market = Signed.start();
		QuoteManager s = market.session;
		JViewQuote view = market.quoteView;
		QuoteTableController t = open(market);
		draw(view);
		// the default columns, titled by type; m2505's calls by strike
		byte[] types = ColumnDefs.defaultTypes();
		for (int c = 0; c < types.length; c++) {
			assertEquals(ColumnDefs.titles[types[c]], text(t, 0, c));
		}
		assertArrayEquals(new String[] { "豆粕购2800", "豆粕购2900", "豆粕购3000", "豆粕购3100" }, names(t, 4));
		assertEquals("购", text(t, 1, 2));
		// m2505 trades between 2900 and 3000: the calls at 2800 and 2900 are in the money
		assertEquals(SELECTED, background(t, 1, 3));
		assertEquals(SHADED, background(t, 2, 3));
		assertEquals(PLAIN, background(t, 3, 3));
		assertEquals(PLAIN, background(t, 4, 3));

		// a live push (250) of the 2900 call moves its price, and the price flashes
		KLineData call = s.optionTable.getRecord(1);
		DeltaPacket push = new DeltaPacket();
		push.info.copyFrom(call.info);
		push.lastPrice = call.lastPrice + 10F;
		push.preSettle = call.preSettle;
		push.preClose = call.preSettle;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		push.writeTo(new DataOutputStream(bytes));
		Header live = new Header();
		live.command.type = 250;
		String price = text(t, 2, 3);
		// The packet is serialised and read back through handle, with a header of command type
		// 250, the same as a live reply.
		s.optionTable.handle(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), live);
		// Compares with the price text captured before the push. The flash flag is then read at
		// once.
		assertTrue(Signed.await(() -> !price.equals(text(t, 2, 3))));
		assertTrue((Boolean) field(grid(t).cells[2][3].label, "flash"));

		// a drag to the left shows later columns, one to the right the first ones again
		int w = t.columnWidths[1];
		drag(view, t, w * 2.5F, -w * 1.5F, 1);
		drag(view, t, w * 0.5F, w * 1.5F, 0);

		// [0][0] folds out both sides and back
		tapHeader(view, t, 0);
		assertTrue(Signed.await(() -> s.optionTable.getCount() == 8 && text(t, 8, 0).length() > 0));
		assertTrue(s.optionTable.isExpanded());
		tapHeader(view, t, 0);
		assertTrue(Signed.await(() -> s.optionTable.getCount() == 4 && text(t, 5, 0).isEmpty()));

		// the call/put header asks again and shows the puts, the shading turned round
		tapHeader(view, t, 2);
		// The header state is 1 as soon as the tap returns, but the put rows come later, hence the
		// wait. For puts the shading turns round: the 2900 put is out of the money and the 3000
		// put is in.
		assertEquals(1, s.optionTable.getHeaderState());
		assertTrue(Signed.await(() -> "豆粕沽2800".equals(text(t, 1, 0).trim()) && "沽".equals(text(t, 1, 2))));
		assertEquals(PLAIN, background(t, 2, 3));
		assertEquals(SHADED, background(t, 3, 3));

		// a tap selects a row, a long press on it shows the float bar, a second tap opens its time-share
		tap(view, 10F, t.rowHeight * 3.5F);
		assertEquals(3, t.selectedRow);
		assertEquals(SELECTED, background(t, 3, 3));
		touch(view, MotionEvent.ACTION_DOWN, 10F, t.rowHeight * 3.5F);
		// The long press is fired directly while the finger is down. The bar is dismissed before
		// the next tap, which opens row 3's time-share (state 33792) with m2505-P-3000 as the
		// current quote.
		assertTrue(view.handleLongPress());
		assertTrue(view.floatBar != null && view.floatBar.isShowing());
		touch(view, MotionEvent.ACTION_UP, 10F, t.rowHeight * 3.5F);
		view.floatBar.dismiss();
		tap(view, 10F, t.rowHeight * 3.5F);
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 33792));
		assertEquals("m2505-P-3000", s.currentQuote.info.code.codeText().trim());
	}

	/** The column setup (412) of the screen shown: unticks the types given, then 保存 (0) or 默认 (1). */
	private static void setColumns(JMarketView market, int button, int... untick) {
		// Menu 412 starts the setup activity, which is then built from the started intent. List
		// position is type - 1, so unticking type 1 (最新) clears position 0.
		market.quoteView.onMenuItemSelected(market, 412);
		JQuoteTaxisTitleSetUp page = Robolectric
				.buildActivity(JQuoteTaxisTitleSetUp.class, shadowOf(market).getNextStartedActivity()).setup().get();
		for (int type : untick) {
			((ListView) field(page, "list")).setItemChecked(type - 1, false);
		}
		// The buttons are found by position: the third child of the content root's first view,
		// then the caller's button index.
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(2)).getChildAt(button).performClick();
	}

	@Test
	public void theListsAndTheTableEachSetTheirOwnColumnsKeptAfterANewStart() throws Exception {
		JMarketView market = Signed.start();
		QuoteManager s = market.session;
		// the table's setup starts from its own columns and drops 最新 there only
		QuoteTableController t = open(market);
		assertEquals("最新", text(t, 0, 3));
		setColumns(market, 0, 1);
		assertTrue(Signed.await(() -> "涨跌".equals(text(market.quoteView.updateView, 0, 3))));
		assertArrayEquals(StockListView.LIST_TYPES, StockListView.columnTypes());
		// the lists without 最新 and 涨跌
		market.quoteView.selectPage(0);
		assertTrue(Signed.await(() -> s.heartbeatHandler.loaded && (s.state & 0xFF00) == 0x7000));
		setColumns(market, 0, 1, 2);
		byte[] list = StockListView.columnTypes();
		assertEquals(15, list[1]);
		// both read back at a new start: the table with 行权价 and 类型; 默认 there gives its default
		AppConfig.getInstance().quoteColumns.types = null;
		AppConfig.getInstance().listColumns.types = null;
		JMarketView again = Signed.start();
		assertArrayEquals(list, StockListView.columnTypes());
		QuoteTableController shown = open(again);
		assertEquals("行权价", text(shown, 0, 1));
		assertEquals("类型", text(shown, 0, 2));
		assertEquals("涨跌", text(shown, 0, 3));
		// Button 1 (默认) writes the default types back into quoteColumns.
		setColumns(again, 1);
		assertArrayEquals(ColumnDefs.defaultTypes(), AppConfig.getInstance().quoteColumns.types);
	}

	@Test
	public void aTapOnTheSelectedOptionOpensItsOwnTimeShare() throws Exception {
		JMarketView market = Signed.start();
		QuoteManager s = market.session;
		JViewQuote view = market.quoteView;
		// the first row stands selected: a tap opens its time-share; the second row's takes a tap to select it
		String[] codes = { "m2505-C-2800", "m2505-C-2900" };
		// open is called again each round, and row r gets r taps. Row 1 is already selected, so
		// one tap opens it. Row 2 needs one tap to select it and a second to open it.
		for (int row = 1; row <= 2; row++) {
			QuoteTableController t = open(market);
			for (int i = 0; i < row; i++) {
				tap(view, 10F, t.rowHeight * (row + 0.5F));
			}
			assertTrue(Signed.await(() -> s.state == 33792 && s.trendManager.loaded));
			assertEquals(codes[row - 1], s.trendManager.kLine.info.code.codeText().trim());
		}
	}

	@Test
	public void theOptionsBoardOfTheHomePageOpensTheTableOfTheCallsAndPuts() throws Exception {
		JMarketView market = Signed.start();
		QuoteManager s = market.session;
		// The third home row is the options board. Clicking it opens the table with m2505 as the
		// underlying and its calls first.
		assertTrue(Signed.await(() -> AppConfig.loggedIn && s.heartbeatHandler != null));
		ListView home = (ListView) market.findViewById(R.id.homeList);
		assertEquals("期货期权", home.getAdapter().getItem(2));
		home.performItemClick(null, 2, 0L);
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 29184 && market.quoteView.updateView != null
				&& text(market.quoteView.updateView, 4, 0).length() > 0));
		QuoteTableController t = market.quoteView.updateView;
		assertEquals("m2505", s.optionTable.getCurrent().info.code.codeText().trim());
		assertArrayEquals(new String[] { "豆粕购2800", "豆粕购2900", "豆粕购3000", "豆粕购3100" }, names(t, 4));
		tapHeader(market.quoteView, t, 2);
		assertTrue(Signed.await(() -> "豆粕沽2800".equals(text(t, 1, 0).trim())));
		assertArrayEquals(new String[] { "豆粕沽2800", "豆粕沽2900", "豆粕沽3000", "豆粕沽3100" }, names(t, 4));
	}

	/** A board of one underlying at 2950 and its options, with codes the stand-in does not push. */
	private static byte[] board() throws Exception {
		// The reply starts with three shorts (6, 0, 6), then six records, each a DeltaPacket
		// followed by its OptionTail. The underlying comes first with type 0 and no strike. Four
		// calls (type 2) and one put (type 1) follow. Only the 2800 call has depth: bids of 3 and
		// 2 at 159 and 158 against one ask of 1 at 160.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(6);
		out.writeShort(0);
		out.writeShort(6);
		record(out, "zz2505", "", 0, 0F, 2950F, null, null);
		record(out, "zz2505-C-2800", "zz2505", 2, 2800F, 160F, new int[] { 3, 2 }, new int[] { 1 });
		record(out, "zz2505-C-2900", "zz2505", 2, 2900F, 80F, null, null);
		record(out, "zz2505-C-3000", "zz2505", 2, 3000F, 30F, null, null);
		record(out, "zz2505-C-3100", "zz2505", 2, 3100F, 10F, null, null);
		record(out, "zz2505-P-3000", "zz2505", 1, 3000F, 70F, null, null);
		return bytes.toByteArray();
	}

	private static void record(DataOutputStream out, String code, String underlying, int type, float strike,
			float last, int[] bids, int[] asks) throws Exception {
		DeltaPacket d = new DeltaPacket();
		// The underlying goes under market 3001 and every option under 3009.
		d.info.key.market = (short) (type == 0 ? 3001 : 3009);
		d.info.key.setCodeText(code);
		d.info.name = code.getBytes("UTF-8");
		d.info.decimals = 1;
		d.lastPrice = last;
		d.preClose = last;
		d.preSettle = last;
		if (bids != null) {
			d.bidPrices = new float[] { last - 1, last - 2 };
			d.bidVolumes = bids;
			d.askPrices = new float[] { last };
			d.askVolumes = asks;
		}
		d.writeTo(out);
		QuoteSession.OptionTail tail = new QuoteSession.OptionTail();
		tail.optionType = (byte) type;
		// The test below expects exercise style 2 to show as 欧式期权. The contract unit of 10 enters
		// the leverage and break-even values.
		tail.exerciseStyle = 2;
		tail.strike = strike;
		tail.contractUnit = 10F;
		tail.underlying = underlying;
		tail.writeTo(out);
	}

	@Test
	public void theBoundaryFollowsTheUnderlyingAndTheValueColumnsAreComputedPerOption() throws Exception {
		JMarketView market = Signed.start();
		QuoteManager s = market.session;
		// the order imbalance and difference (29, 30) come before the price (1) here
		AppConfig.getInstance().quoteColumns.types = new byte[] { 0, 29, 30, 1, 34, 35, 36, 37, 41, 43 };
		QuoteTableController t = open(market);
		Header h = new Header();
		h.command.type = 52;
		// Fed directly as a type 52 reply. The table keeps the four calls, so the put is not
		// counted, and zz2505 becomes the current underlying.
		assertTrue(s.optionTable.handle(new DataInputStream(new ByteArrayInputStream(board())), h));
		assertTrue(Signed.await(() -> "zz2505-C-2800".equals(text(t, 1, 0).trim())));
		assertEquals(4, s.optionTable.getCount());
		assertEquals("zz2505", s.optionTable.getCurrent().info.code.codeText().trim());

		// 2800: intrinsic 150, price 160: time value 10, leverage 2950 / 1600, break-even 2816
		assertEquals(Codec.formatNumber(10F, 1), text(t, 1, 4));
		assertEquals(Codec.formatNumber(150F, 1), text(t, 1, 5));
		assertEquals(Codec.formatNumber(2950F / 1600F, 2), text(t, 1, 6));
		assertEquals(Codec.formatNumber(((2800F + 16F) / 2950F - 1F) * 100F, 2), text(t, 1, 7));
		assertEquals(" 欧式期权", text(t, 1, 8));
		// The column shows the first bid volume over the first ask volume, 3 and 1.
		assertEquals("3/1", text(t, 1, 9));
		// bids 3 + 2 against asks 1, over every level (one lot a hand)
		assertEquals("+" + Codec.formatNumber((float) (4.0 / 6.0) * 100F, 2), text(t, 1, 1));
		assertEquals("+4", text(t, 1, 2));
		// 3100 is out of the money: no intrinsic value, all of the price is time value
		assertEquals(" -", text(t, 4, 5));
		assertEquals(Codec.formatNumber(10F, 1), text(t, 4, 4));
		// no depth beside a price: no imbalance
		assertEquals(" 0.00", text(t, 3, 1));
		// rows at or below 2950 in the money, the rest not
		assertEquals(SHADED, background(t, 2, 3));
		assertEquals(PLAIN, background(t, 3, 3));
		assertEquals(PLAIN, background(t, 4, 3));
		assertFalse(s.optionTable.isExpanded());

		// the put at 3000: intrinsic 50, time value 20, break-even 3000 - 7
		s.optionTable.requestRefresh();
		assertTrue(Signed.await(() -> "豆粕沽2800".equals(text(t, 1, 0).trim())));
		assertTrue(s.optionTable.handle(new DataInputStream(new ByteArrayInputStream(board())), h));
		assertTrue(Signed.await(() -> "zz2505-P-3000".equals(text(t, 1, 0).trim())));
		// For the 3000 put, intrinsic is 3000 - 2950 = 50 and time value is 70 - 50 = 20.
		// Break-even is 3000 - 70 / 10 = 2993, shown as its percent below 2950.
		assertEquals(Codec.formatNumber(20F, 1), text(t, 1, 4));
		assertEquals(Codec.formatNumber(50F, 1), text(t, 1, 5));
		assertEquals(Codec.formatNumber((1F - (3000F - 7F) / 2950F) * 100F, 2), text(t, 1, 7));
	}
}
