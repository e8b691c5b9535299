/*
 * Follows orders from the quote screen to the trade server that setUp starts on a free port. It
 * covers quick buy with its checks, the condition-order gate on function flags, quick buy and sell
 * of the product on screen, and the trade page. setUp builds a JMarketView with copper as the
 * trade product and no trade server, so each test sets the server and token state it needs. The
 * helpers open the activity the market started, check toasts, and open a board from menu 499,
 * waiting until its first row has the expected code.
 */
package com.lorsaren.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.garsanex.entity.QuoteInfo;
import com.garsanex.model.QuoteRecord;
import com.lorsaren.ActivityInterface;
import com.lorsaren.JMain;
import com.lorsaren.fasttrade.ConditionDeal;
import com.lorsaren.fasttrade.FastTrade;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

import com.lorsaren.Signed;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TradeServer;

/** Quick buy and the trade page, from the quote screen through the trade stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TradeFlowTest {

	private JMarketView main;
	private TradeServer server;

	/**
	 * Prices are text: bid 78350 and ask 78360 around a last price of 78355; the quick buy below
	 * is placed at the ask.
	 */
	static QuoteInfo copper() {
		QuoteInfo q = new QuoteInfo();
		q.name = "沪铜2505";
		q.code = "cu2505";
		q.productId = "3000";
		q.lastPrice = "78355";
		q.bidPrice = "78350";
		q.askPrice = "78360";
		return q;
	}

	/**
	 * Builds a record of kind JY that points at the local trade server; the port is kept as text.
	 */
	static QuoteRecord tradeRecord(int port) {
		QuoteRecord r = new QuoteRecord();
		r.kind = "JY";
		r.host = "127.0.0.1";
		r.port = String.valueOf(port);
		return r;
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through server.port().
		server = TradeServer.start(0);
		AppConfig.setContext(RuntimeEnvironment.getApplication());
		JMain.appContext = RuntimeEnvironment.getApplication();
		AppConfig.riskState = 0;
		AppConfig.riskConfirmed = false;
		AppConfig.tradeToken = "";
		// Leaves any earlier sign-in and clears the QuoteManager singleton, so the activity builds
		// a fresh session.
		Signed.leave();
		QuoteManager.instance = null;
		main = Robolectric.buildActivity(JMarketView.class).setup().get();
		main.tradeSession.setProduct(copper());
		// With no trade server, the first quick buy is refused.
		main.session.tradeServer = null;
	}

	@After
	public void tearDown() {
		main.finish();
	}


	private static <T extends Activity> T next(Class<T> page) {
		shadowOf(Looper.getMainLooper()).idle();
		// Reads from JMarketView.instance, the market activity that started the page.
		Intent intent = shadowOf(JMarketView.instance).getNextStartedActivity();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	private static void toast(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quickBuyChecksLoginOrderAndCancel() throws Exception {
		main.quoteView.openTradeAction("fastBuy");
		// Without a server the action stops at a toast, before any page opens.
		toast("未配置交易服务器！");

		main.session.tradeServer = tradeRecord(server.port());
		AppConfig.tradeToken = "T-8001";
		// The static token and the stored token differ, which is refused; after this they are made
		// equal.
		AppConfig.get().tokenConfig.token = "T-other";
		main.quoteView.openTradeAction("fastBuy");
		toast("交易令牌不一致,请设置交易令牌！");
		AppConfig.get().tokenConfig.token = "T-8001";

		main.quoteView.openTradeAction("fastBuy");
		JDialog risk = next(JDialog.class);
		// The risk page learns which action led to it from the code extra.
		assertEquals(JDialog.CODE_FAST_BUY, risk.getIntent().getIntExtra(ActivityInterface.EXTRA_CODE, 0));
		risk.agreeButton.performClick();
		assertTrue(AppConfig.riskConfirmed);

		JTradeLogin login = next(JTradeLogin.class);
		login.accountEdit.setText("100001");
		// A wrong password gives a toast and leaves the session logged out.
		login.passwordEdit.setText("wrong");
		login.loginButton.performClick();
		assertTrue(Signed.await(() -> "资金账号或交易密码错误！".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(main.tradeSession.loggedIn);
		login.passwordEdit.setText("111111");
		login.loginButton.performClick();
		assertTrue(Signed.await(() -> main.tradeSession.loggedIn));
		// Account 100001 reports function flags 701, which condition orders need.
		assertEquals("701", main.tradeSession.functionFlags);

		FastTrade fast = next(FastTrade.class);
		assertEquals("fastBuy", fast.getIntent().getStringExtra(ActivityInterface.EXTRA_TEXT));
		ListView orders = (ListView) fast.findViewById(R.id.lvQuickTradeOrders);
		assertTrue(Signed.await(() -> fast.findViewById(R.id.layoutQuickTradeLoading).getVisibility() == View.GONE));
		// The count is taken after loading ends, so the new order makes it exactly one more.
		int before = orders.getAdapter().getCount();

		// One press raises the amount from its starting 1 to the 2 checked below.
		fast.findViewById(R.id.btnQAmountInc).performClick();
		fast.findViewById(R.id.btnQOrder).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Signed.await(() -> orders.getAdapter().getCount() == before + 1));
		// The newest order is listed at index 0.
		TradeOrder placed = (TradeOrder) orders.getAdapter().getItem(0);
		assertEquals("cu2505", placed.code);
		assertEquals("78360", placed.price);
		assertEquals(2, placed.amount);
		assertEquals(TradeOrder.BUY, placed.direction);
		toast("委托成功，委托号 " + placed.id);

		// Tapping an order row asks whether to cancel it.
		shadowOf(orders).performItemClick(0);
		AlertDialog cancel = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Signed.await(() -> ((TradeOrder) orders.getAdapter().getItem(0)).status == TradeOrder.CANCELLED));
		toast("撤单成功，委托号 " + placed.id);

		fast.findViewById(R.id.btnTradeCancel).performClick();
		assertTrue(fast.isFinishing());
	}

	@Test
	public void conditionOrdersNeedFunction701OfTheTradeAccount() throws Exception {
		main.session.tradeServer = tradeRecord(server.port());
		AppConfig.riskConfirmed = true;
		main.tradeSession.setServer(main.session.tradeServer);
		// Account 100002 lacks 701, so opening condition orders only toasts the disabled hint.
		main.tradeSession.login("100002", "222222", null);
		assertTrue(Signed.await(() -> main.tradeSession.loggedIn));
		main.quoteView.openConditionDeal(false);
		toast(main.getString(R.string.condDisableHint));

		// Logs in again as 100001 on the same session. The wait is on the flags, because loggedIn
		// is already true.
		main.tradeSession.login("100001", "111111", null);
		assertTrue(Signed.await(() -> "701".equals(main.tradeSession.functionFlags)));
		main.quoteView.openConditionDeal(false);
		ConditionDeal deal = next(ConditionDeal.class);
		assertTrue(AppConfig.conditionOrderOpen);
		deal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(deal.isFinishing());
	}

	/** Opens the n-th entry of the block menu (499; 期货期权 comes first) and waits for its first row, code. */
	private static void board(JMarketView market, int index, String code) throws Exception {
		// Menu 499 opens a list dialog of blocks, and the item is picked by its index.
		market.quoteView.onMenuItemSelected(market, 499);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// The state's high byte 0x8800 marks the list. A heartbeat must have arrived and the
		// current record must be the expected code, which rules out a half-loaded board.
		assertTrue(Signed.await(() -> (market.session.state & 0xFF00) == 0x8800
				&& market.session.heartbeatHandler.getCount() > 0 && code.equals(market.session.getCurrentRecord().info.code.codeText().trim())));
	}

	@Test
	public void quickBuyAndSellTradeTheProductSelectedOnScreen() throws Exception {
		JMarketView market = Signed.start();
		AppConfig.riskConfirmed = true;
		market.tradeSession.setServer(market.session.tradeServer);
		market.tradeSession.login("100001", "111111", null);
		assertTrue(Signed.await(() -> market.tradeSession.loggedIn));
		board(market, 1, "cu2505");
		WarningTest.floatButton(market, R.id.fBtnQuickBuy).performClick();
		FastTrade buy = next(FastTrade.class);
		// The title is the product name followed by the direction.
		assertEquals("沪铜2505 买入", ((TextView) buy.findViewById(R.id.tvTradeProduct)).getText().toString());
		buy.findViewById(R.id.btnTradeCancel).performClick();

		// m2505 on the 大连期货 board: its title, its tick (1) and its order
		board(market, 2, "m2505");
		WarningTest.floatButton(market, R.id.fBtnQuickSell).performClick();
		FastTrade sell = next(FastTrade.class);
		assertEquals("豆粕2505 卖出", ((TextView) sell.findViewById(R.id.tvTradeProduct)).getText().toString());
		EditText price = (EditText) sell.findViewById(R.id.etQPrice);
		// Whatever the default-price button fills in, one increment adds 1, the tick of m2505.
		sell.findViewById(R.id.btnQDefaultPrice).performClick();
		int bid = Integer.parseInt(price.getText().toString());
		sell.findViewById(R.id.btnQPriceInc).performClick();
		assertEquals(String.valueOf(bid + 1), price.getText().toString());
		sell.findViewById(R.id.btnQOrder).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		ListView orders = (ListView) sell.findViewById(R.id.lvQuickTradeOrders);
		// The sell must appear in the list for m2505, not for the copper traded before.
		assertTrue(Signed.await(() -> orders.getAdapter().getCount() > 0
				&& "m2505".equals(((TradeOrder) orders.getAdapter().getItem(0)).code)));
	}

	@Test
	public void tradePageListsAndPlacesOrdersOnEitherSide() throws Exception {
		JMarketView market = Signed.start();
		AppConfig.riskConfirmed = true;
		// menu 400 of the time-share and of the K-line
		board(market, 1, "cu2505");
		// The centre key on the list opens the time-share, whose state high byte is 0x8400.
		market.quoteView.dispatchKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(Signed.await(() -> (market.session.state & 0xFF00) == 0x8400));
		RoboMenu menu = new RoboMenu(market);
		// Item 400 must read the same in the time-share and again after menu 35072 switches to the
		// K-line.
		market.onPrepareOptionsMenu(menu);
		assertEquals("快速交易", menu.findItem(400).getTitle().toString());
		shadowOf(market).clickMenuItem(35072);
		market.onPrepareOptionsMenu(menu);
		assertEquals("快速交易", menu.findItem(400).getTitle().toString());
		// This test has not logged in to trade, so item 400 leads to the trade login first.
		shadowOf(market).clickMenuItem(400);
		JTradeLogin login = next(JTradeLogin.class);
		login.accountEdit.setText("100002");
		login.passwordEdit.setText("222222");
		login.loginButton.performClick();
		assertTrue(Signed.await(() -> market.tradeSession.loggedIn));

		JTradeOrder page = next(JTradeOrder.class);
		ListView orders = (ListView) page.findViewById(R.id.lvQuickTradeOrders);
		assertTrue(Signed.await(() -> page.findViewById(R.id.layoutQuickTradeLoading).getVisibility() == View.GONE));
		int before = orders.getAdapter().getCount();
		// The sell side is chosen before the price is typed.
		page.sellButton.performClick();
		EditText price = (EditText) page.findViewById(R.id.etQPrice);
		price.setText("78340");
		page.findViewById(R.id.btnQOrder).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		assertTrue(Signed.await(() -> orders.getAdapter().getCount() == before + 1));
		TradeOrder placed = (TradeOrder) orders.getAdapter().getItem(0);
		assertEquals(TradeOrder.SELL, placed.direction);
		assertEquals("78340", placed.price);
		// No increment was pressed, so the amount stays at its starting 1.
		assertEquals(1, placed.amount);

		page.findViewById(R.id.btnQuickTradeRefresh).performClick();
		assertTrue(Signed.await(() -> page.findViewById(R.id.layoutQuickTradeLoading).getVisibility() == View.GONE));
		// After a refresh the list still holds the placed order.
		assertEquals(before + 1, orders.getAdapter().getCount());
	}
}
