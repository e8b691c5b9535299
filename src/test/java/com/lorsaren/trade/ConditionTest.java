/*
 * Runs the condition-order screen from app start. signInThroughTheFloatBar opens a board, presses
 * the float-bar button, accepts the risk notice, logs in to trade and builds the ConditionDeal
 * that was started. The helpers tap table rows at positions worked out from a 36dp row height,
 * fill the new-order dialog and press dialog buttons. Each helper idles the main looper so toasts
 * and dialogs have appeared before they are checked. One test uses the table alone to check drag
 * scrolling.
 */
package com.lorsaren.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.Signed;
import com.lorsaren.fasttrade.ConditionDeal;
import com.lorsaren.fasttrade.ConditionOrderView;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MarketData;

/** Condition orders (float bar → openConditionDeal) from the start, through the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

	private JMarketView market;
	/**
	 * This is set only once the page is built; tearDown finishes it only when present.
	 */
	private ConditionDeal deal;

	@After
	public void tearDown() {
		if (deal != null) {
			deal.finish();
		}
		// Runs the callbacks posted while finishing, so they do not spill into the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so pending activity starts have happened. It fails when nothing, or another
	 * page, was started, and otherwise builds the page from the real intent.
	 */
	private <T extends Activity> T next(Class<T> page) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(market).getNextStartedActivity();
		assertNotNull(page.getSimpleName() + " was not opened", intent);
		assertEquals(page.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	private Button button(String text) {
		return WarningTest.find(deal.getWindow().getDecorView(), Button.class, text);
	}

	/**
	 * Clicks a button of the latest alert dialog, then runs the main-thread work the click queued.
	 */
	private static void answer(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The down time and the event time are both the current uptime; the event is recycled once
	 * dispatched.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the n-th row shown, once the table takes touches again. */
	private static boolean tapRow(ConditionOrderView table, int row) throws InterruptedException {
		// y is (row + 1.5) row heights of 36dp; at density 2, row 0 lands at 2 * 36 * 1.5 = 108px.
		float y = table.getResources().getDisplayMetrics().density * 36 * (row + 1.5F);
		// Down and up are retried until a row is selected, because the table may not take touches
		// yet.
		return Signed.await(() -> {
			touch(table, MotionEvent.ACTION_DOWN, 20, y);
			touch(table, MotionEvent.ACTION_UP, 20, y);
			return table.getSelectedRow() != null;
		});
	}

	/** The new-order form: upper, lower, order price, amount; then the given button. */
	private static void form(String upper, String lower, String price, String amount, int which) {
		// Fields are found by their texts inside the latest dialog, so the form must be the dialog
		// shown last.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		View root = dialog.getWindow().getDecorView();
		WarningTest.find(root, EditText.class, "上限价").setText(upper);
		WarningTest.find(root, EditText.class, "下限价").setText(lower);
		WarningTest.find(root, EditText.class, "委托价").setText(price);
		WarningTest.find(root, EditText.class, "数量").setText(amount);
		answer(which);
	}

	private void signInThroughTheFloatBar() throws Exception {
		market = Signed.start();
		// Clears the risk state, the confirmation and the token, so the float button leads through
		// the risk dialog and the trade login.
		AppConfig.riskState = 0;
		AppConfig.riskConfirmed = false;
		AppConfig.tradeToken = "";
		WarningTest.firstBoard(market);
		assertNotNull(market.session.tradeServer);
		WarningTest.floatButton(market, R.id.fBtnConditionOrder).performClick();
		JDialog risk = next(JDialog.class);
		risk.agreeButton.performClick();
		JTradeLogin login = next(JTradeLogin.class);
		login.accountEdit.setText("100001");
		login.passwordEdit.setText("111111");
		login.loginButton.performClick();
		// Waits for the trade login reply before looking for the condition page it leads to.
		assertTrue(Signed.await(() -> market.tradeSession.loggedIn));
		deal = next(ConditionDeal.class);
	}

	@Test
	public void anOrderIsPlacedListedInTheProductsDecimalsAndCancelledOnlyOnceConfirmed() throws Exception {
		signInThroughTheFloatBar();
		QuoteManager s = market.session;
		ConditionOrderView table = WarningTest.find(deal.getWindow().getDecorView(), ConditionOrderView.class, null);
		// The list starts empty; an empty list shows as null rows.
		assertTrue(Signed.await(() -> s.conditionRows == null));

		// the form's rules: nothing goes out
		button("新建").performClick();
		// Upper below lower is refused with a toast.
		form("78300", "78400", "78500", "1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("下限价应低于上限价！", toast());
		button("新建").performClick();
		// A blank lower price and a blank order price are refused.
		form("78600", "", "", "1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("请输入正确的价格！", toast());
		button("新建").performClick();
		// The neutral button also submits, as the valid sell order below shows; an amount of 0 is
		// refused.
		form("78600", "78300", "78500", "0", DialogInterface.BUTTON_NEUTRAL);
		assertEquals("请输入正确的数量！", toast());
		button("新建").performClick();
		// The negative button dismisses a valid form, so the refresh after it must still find no
		// orders.
		form("78600", "78300", "78500", "2", DialogInterface.BUTTON_NEGATIVE);
		button("刷新").performClick();
		assertTrue(Signed.await(() -> s.conditionRows == null));

		// a sell order: the 553 ack asks for the list, the 51 reply puts the prices in 0 decimals
		button("新建").performClick();
		// The wait keys on column 2 holding the upper price, 78600, written with no decimals.
		form("78600", "78300", "78500", "2", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Signed.await(() -> s.conditionRows != null && "78600".equals(s.conditionRows[0][2])));
		assertEquals(1, s.conditionRows.length);
		String[] row = s.conditionRows[0];
		assertEquals("cu2505", row[0]);
		assertEquals("沪铜2505", row[1]);
		assertEquals("78300", row[3]);
		assertEquals("3", row[4]);
		assertEquals("1", row[5]);
		// The column 6 date must begin 30 days after MarketData.now().
		String until = MarketData.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		assertTrue(row[6], row[6].startsWith(until));
		assertEquals("2", row[7]);
		assertEquals("78500", row[9]);

		// cancel: a row must be chosen, and the cancel asks first
		assertNull(table.getSelectedRow());
		// With no row selected, cancel only toasts.
		button("撤单").performClick();
		assertEquals("请先选择一个条件单！", toast());
		assertTrue(tapRow(table, 0));
		button("撤单").performClick();
		// Declining the confirmation keeps the order; the refresh then still finds a list.
		answer(DialogInterface.BUTTON_NEGATIVE);
		button("刷新").performClick();
		assertTrue(Signed.await(() -> s.conditionRows != null));
		// A row is selected again before the confirmed cancel.
		assertTrue(tapRow(table, 0));
		button("撤单").performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// A confirmed cancel empties the list and also clears the table's selection.
		assertTrue(Signed.await(() -> s.conditionRows == null && table.getSelectedRow() == null));

		// leaving asks; opened from the quote screen it leaves the order state as it is
		deal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Declining the leave prompt keeps the page open.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(deal.isFinishing());
		button("返回").performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(deal.isFinishing());
		// Opened from the quote screen, the page leaves the open flag set after closing; the next
		// test shows the opposite when it is opened from the trade menu.
		assertTrue(AppConfig.conditionOrderOpen);
	}

	@Test
	public void fromTheTradeMenuClosingClearsTheOrderState() throws Exception {
		market = Signed.start();
		// The bTradeMenu extra marks an opening from the trade menu, which sets both the order
		// state and the open flag.
		deal = Robolectric.buildActivity(ConditionDeal.class,
				new Intent(market, ConditionDeal.class).putExtra("bTradeMenu", true)).setup().get();
		assertTrue(market.orderState.active);
		assertTrue(AppConfig.conditionOrderOpen);
		button("返回").performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(deal.isFinishing());
		assertFalse(market.orderState.active);
		assertFalse(AppConfig.conditionOrderOpen);
	}

	@Test
	public void aDragScrollsByWholeRowsAndSnapsBack() throws Exception {
		// The table stands alone with 30 rows; column 0 runs from c0 to c29.
		ConditionOrderView table = new ConditionOrderView(RuntimeEnvironment.getApplication());
		String[][] rows = new String[30][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new String[] { "c" + i, "n" + i, "1", "1", "1", "0", "", "1", String.valueOf(i + 1), "1" };
		}
		table.setRows(rows);
		float h = table.getResources().getDisplayMetrics().density * 36;
		// up by three rows and a bit: row 3 comes to the top, the rest snaps back over five ticks
		touch(table, MotionEvent.ACTION_DOWN, 20, h * 8);
		// The finger starts 8 rows down and ends at 4.8, so the drag covers 3.2 rows in two moves.
		touch(table, MotionEvent.ACTION_MOVE, 20, h * 6);
		// The pause puts time between the two moves.
		Thread.sleep(200);
		touch(table, MotionEvent.ACTION_MOVE, 20, h * 4.8F);
		touch(table, MotionEvent.ACTION_UP, 20, h * 4.8F);
		// tapRow keeps trying until the snap-back is over, so the top row is read only once the
		// table has settled.
		assertTrue(tapRow(table, 0));
		assertEquals("c3", table.getSelectedRow()[0]);
	}
}
