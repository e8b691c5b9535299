/*
 * Tests the fast order form against a local trade server that setUp starts on a free port, without
 * the quote sign-in. setUp builds a main screen, gives its trade session a cu2505 product with bid
 * 78350 and ask 78360, points it at the server and waits for the trade login. Each test then opens
 * FastTrade on the buy or sell side through open, which waits for the loading layout to go. The
 * form's price and amount fields and its order list are kept in fields so the click, button and
 * toast helpers can drive it. Only the first test builds its own QuoteManager, which tearDown then
 * disconnects and releases.
 */
package com.lorsaren.fasttrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.garsanex.entity.QuoteInfo;
import com.garsanex.model.Protocol;
import com.garsanex.model.QuoteRecord;
import com.lorsaren.ActivityInterface;
import com.lorsaren.Signed;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.trade.TradeOrder;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TradeServer;

/** The fast trade form: price steps, amounts, and the order confirm and cancel paths. */
@RunWith(RobolectricTestRunner.class)
public class FastTradeTest {

	private JMarketView main;
	private QuoteManager quote;
	private FastTrade fast;
	private EditText price;
	private EditText amount;
	private ListView orders;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port; the port it got, from port(), goes into the
		// server record below.
		TradeServer server = TradeServer.start(0);
		AppConfig.setContext(RuntimeEnvironment.getApplication());
		JMain.appContext = RuntimeEnvironment.getApplication();
		// Earlier sign-ins are closed and the static QuoteManager cleared, as Signed.start does,
		// so no other test's session is left in place when the screen is built.
		Signed.leave();
		QuoteManager.instance = null;
		// The screen is built without the sign-in's intent, since these tests use only its
		// tradeSession.
		main = Robolectric.buildActivity(JMarketView.class).setup().get();
		QuoteInfo q = new QuoteInfo();
		q.name = "沪铜2505";
		q.code = "cu2505";
		q.productId = "3000";
		q.lastPrice = "78355";
		q.bidPrice = "78350";
		q.askPrice = "78360";
		main.tradeSession.setProduct(q);
		QuoteRecord record = new QuoteRecord();
		record.host = "127.0.0.1";
		record.port = String.valueOf(server.port());
		main.tradeSession.setServer(record);
		main.tradeSession.login("100001", "111111", null);
		// The trade login must be finished before any form opens, because open waits only for the
		// form's own loading.
		assertTrue(Signed.await(() -> main.tradeSession.loggedIn));
	}

	@After
	public void tearDown() {
		// quote is set only by the test that builds its own QuoteManager; its link and polling are
		// stopped and the static instance released.
		if (quote != null) {
			quote.quoteLink.disconnect();
			quote.cancelPolling();
			QuoteManager.releaseInstance();
		}
		main.finish();
	}


	private void open(String side) throws InterruptedException {
		// The side travels as EXTRA_TEXT and picks the buy or sell form; loaded fails the test if
		// loading has not ended within Signed.await's 10 s.
		Intent intent = new Intent(main, FastTrade.class).putExtra(ActivityInterface.EXTRA_TEXT, side);
		fast = Robolectric.buildActivity(FastTrade.class, intent).setup().get();
		price = (EditText) fast.findViewById(R.id.etQPrice);
		amount = (EditText) fast.findViewById(R.id.etQAmount);
		orders = (ListView) fast.findViewById(R.id.lvQuickTradeOrders);
		assertTrue(loaded());
	}

	private boolean loaded() throws InterruptedException {
		return Signed.await(() -> fast.loadingLayout.getVisibility() == View.GONE);
	}

	private void click(int id) {
		fast.findViewById(id).performClick();
	}

	/**
	 * Clicks a button of the newest alert, then runs the main looper so work posted by the click
	 * is done before the next assertion.
	 */
	private static void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		// Idling first lets a toast posted to the main looper be shown before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void priceStepsByTheProductTickFromTheQuoteServer() throws Exception {
		Signed.stubs();
		// AppConfig.loggedIn is cleared so the wait below passes only after this session's own
		// login.
		AppConfig.loggedIn = false;
		Protocol.setVersion(1);
		quote = new QuoteManager();
		quote.setContext(RuntimeEnvironment.getApplication());
		quote.initModules();
		quote.authLink.login("8001", "123456");
		assertTrue(Signed.await(() -> AppConfig.loggedIn));
		// the price levels (57) of the quote session give each product class its tick
		quote.requestAccountInfo();
		assertTrue(Signed.await(() -> quote.findPriceStep("沪铜2505", 3000) > 0));
		// The form takes its price step from main.session, so the session holding the price levels
		// must be set before open; the sell test without it gets a step of 1.
		main.session = quote;
		open("fastBuy");

		// With the levels loaded the step is 10; the field starts at the hint, the first step up
		// replaces it with the ask 78360, the next gives 78360 + 10 = 78370, and two steps down
		// give 78350.
		assertEquals(10, fast.priceStep);
		assertEquals(FastTrade.priceHint, price.getText().toString());
		click(R.id.btnQPriceInc);
		assertEquals("78360", price.getText().toString());
		click(R.id.btnQPriceInc);
		assertEquals("78370", price.getText().toString());
		click(R.id.btnQPriceDec);
		click(R.id.btnQPriceDec);
		assertEquals("78350", price.getText().toString());
		// An empty field restarts from the ask even on a step down, giving 78360 rather than
		// 78350; text that fails to parse stays as typed.
		price.setText("");
		click(R.id.btnQPriceDec);
		assertEquals("78360", price.getText().toString());
		price.setText("78a");
		click(R.id.btnQPriceInc);
		assertEquals("78a", price.getText().toString());
		click(R.id.btnQDefaultPrice);
		assertEquals("78360", price.getText().toString());
	}

	@Test
	public void sellSideStartsFromTheBidAndOneUnitWithoutPriceLevels() throws Exception {
		open("fastSell");
		// Without price levels the step is 1; tapping the price field fills the bid, 78350, and
		// one step down gives 78350 - 1 = 78349.
		assertEquals(1, fast.priceStep);
		click(R.id.etQPrice);
		assertEquals("78350", price.getText().toString());
		click(R.id.btnQPriceDec);
		assertEquals("78349", price.getText().toString());
	}

	@Test
	public void amountStepsByOneAndNeverBelowZero() throws Exception {
		open("fastBuy");
		// The amount starts at 1 and stops at 0 after two steps down; an order of 0 is refused by
		// toast, and an empty field steps up to 1.
		assertEquals("1", amount.getText().toString());
		click(R.id.btnQAmountDec);
		click(R.id.btnQAmountDec);
		assertEquals("0", amount.getText().toString());
		click(R.id.btnQOrder);
		assertEquals("请输入正确的数量！", toast());
		amount.setText("");
		click(R.id.btnQAmountInc);
		assertEquals("1", amount.getText().toString());
		click(R.id.btnQAmountInc);
		assertEquals("2", amount.getText().toString());
	}

	@Test
	public void orderIsSentOnlyAfterConfirmation() throws Exception {
		open("fastBuy");
		// before is the list size ahead of this test's orders; a refusal by the negative button
		// must leave it unchanged after a refresh, while the positive one adds one order, newest
		// at index 0.
		int before = orders.getAdapter().getCount();
		price.setText("7836x");
		click(R.id.btnQOrder);
		assertEquals("请输入正确的价格！", toast());

		price.setText("78300");
		click(R.id.btnQOrder);
		button(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.btnQuickTradeRefresh);
		assertTrue(loaded());
		assertEquals(before, orders.getAdapter().getCount());

		price.setText("78300");
		click(R.id.btnQOrder);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Signed.await(() -> orders.getAdapter().getCount() == before + 1));
		TradeOrder placed = (TradeOrder) orders.getAdapter().getItem(0);
		assertEquals("78300", placed.price);
		assertEquals("委托成功，委托号 " + placed.id, toast());
	}

	@Test
	public void cancelAsksFirstAndACancelledOrderStaysCancelled() throws Exception {
		open("fastSell");
		click(R.id.btnQDefaultPrice);
		click(R.id.btnQOrder);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Signed.await(() -> orders.getAdapter().getCount() > 0
				&& ((TradeOrder) orders.getAdapter().getItem(0)).direction == TradeOrder.SELL));
		// The id is kept to show that the cancel below changes this order's status in place rather
		// than adding another row.
		int id = ((TradeOrder) orders.getAdapter().getItem(0)).id;

		// Tapping a row selects it and asks to cancel; refusing clears the selection to -1, and a
		// refresh shows the order still OPEN.
		shadowOf(orders).performItemClick(0);
		assertEquals(0, fast.adapter.selected);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-1, fast.adapter.selected);
		click(R.id.btnQuickTradeRefresh);
		assertTrue(loaded());
		assertEquals(TradeOrder.OPEN, ((TradeOrder) orders.getAdapter().getItem(0)).status);

		shadowOf(orders).performItemClick(0);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Signed.await(() -> ((TradeOrder) orders.getAdapter().getItem(0)).status == TradeOrder.CANCELLED));
		assertEquals(id, ((TradeOrder) orders.getAdapter().getItem(0)).id);
		// Tapping a cancelled order shows a toast rather than another cancel.
		shadowOf(orders).performItemClick(0);
		assertEquals("该委托已撤销！", toast());

		// A confirmed long press empties the shown list only: shouldClear stays false, and a
		// refresh loads the server's orders back.
		orders.getOnItemLongClickListener().onItemLongClick(orders, null, 0, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, orders.getAdapter().getCount());
		assertFalse(fast.shouldClear);
		click(R.id.btnQuickTradeRefresh);
		assertTrue(loaded());
		assertTrue(orders.getAdapter().getCount() > 0);
	}

	@Test
	public void anAmountTooLargeForAnIntStepsFromZero() throws Exception {
		open("fastBuy");
		// 99999999999 is past Integer.MAX_VALUE (2147483647), so the amount counts as 0: a step up
		// gives 1 and a step down stays at 0.
		amount.setText("99999999999");
		click(R.id.btnQAmountInc);
		assertEquals("1", amount.getText().toString());
		amount.setText("99999999999");
		click(R.id.btnQAmountDec);
		assertEquals("0", amount.getText().toString());
	}
}
