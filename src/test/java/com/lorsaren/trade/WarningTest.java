/*
 * Robolectric tests of the price warning flow. Each test starts a signed-in market view, then
 * either opens the first board, clicks the float bar's warning button and drives the JQuoteEWS
 * page that click starts, or checks the refusals for an option and for an empty view. Helpers find
 * views by hint or button text and read table rows without failing on short tables. The after hook
 * restores the shared watch interval and finishes any opened page.
 */
package com.lorsaren.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.MessageBox;
import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteEWS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ConditionArea;

/** Price warnings (481, float bar) from the start, through JQuoteEWS and the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WarningTest {

	private JQuoteEWS page;

	@After
	public void tearDown() {
		// The first test shortens this static interval, so it must be put back or the change would
		// carry into later tests.
		ConditionArea.watchMillis = 1000L;
		if (page != null) {
			page.finish();
			// Idling the main looper runs the callbacks that finishing the activity queued, so
			// none spill into the next test.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the first exchange board from the block menu (499), after 期货期权: cu2505 is the selected row. */
	static QuoteManager firstBoard(JMarketView market) throws Exception {
		QuoteManager s = market.session;
		// The menu item is only selected once the session has a heartbeat handler, meaning it is
		// connected.
		assertTrue(Signed.await(() -> s.heartbeatHandler != null));
		market.quoteView.onMenuItemSelected(market, 499);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the block menu dialog is the first exchange board.
		shadowOf(menu).clickOnItem(1);
		// Waits for rows to arrive and for the state's high byte, masked with 0xFF00, to read
		// 0x8800.
		assertTrue(Signed.await(() -> s.heartbeatHandler.getCount() > 0 && (s.state & 0xFF00) == 0x8800));
		assertEquals("cu2505", s.getCurrentRecord().info.code.codeText().trim());
		return s;
	}

	/** The float bar over the selected row, as a long press shows it. */
	static View floatButton(JMarketView market, int id) {
		market.quoteView.showFloatWindow();
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		return bar.getContentView().findViewById(id);
	}

	/**
	 * Depth-first, parent before children, returning the first view of kind whose EditText hint or
	 * Button text equals text. A null text matches the first view of kind, and other view kinds
	 * never match a non-null text.
	 */
	static <T extends View> T find(View root, Class<T> kind, String text) {
		if (kind.isInstance(root)) {
			CharSequence shown = root instanceof EditText ? ((EditText) root).getHint()
					: root instanceof Button ? ((Button) root).getText() : null;
			if (text == null || (shown != null && text.contentEquals(shown))) {
				return kind.cast(root);
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), kind, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String line(ListView table, int i) {
		// Returns an empty string while row i does not exist yet, so polling lambdas never index
		// past the adapter.
		return table.getAdapter().getCount() > i ? table.getAdapter().getItem(i).toString() : "";
	}

	@Test
	public void aWarningSetFromTheFloatBarFiresWhenThePriceWalkCrossesIt() throws Exception {
		// A short watch interval lets the trigger arrive within the wait; tearDown restores it.
		ConditionArea.watchMillis = 100L;
		JMarketView market = Signed.start();
		firstBoard(market);
		AppConfig.get().startupConfig.accessLevel = 1;
		floatButton(market, R.id.fBtnWarning).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(market).getNextStartedActivity();
		assertEquals(JQuoteEWS.class.getName(), intent.getComponent().getClassName());
		page = Robolectric.buildActivity(JQuoteEWS.class, intent).setup().get();
		View root = page.getWindow().getDecorView();
		ListView table = page.table;
		// the alarms of cu2505 the stand-in keeps: none yet
		assertTrue(Signed.await(() -> "没有预警".equals(line(table, 0))));

		EditText upper = find(root, EditText.class, "上限价");
		EditText lower = find(root, EditText.class, "下限价");
		Button set = find(root, Button.class, "设置");
		upper.setText("78300");
		// A lower limit of 78400 above an upper of 78300 must be refused before anything is sent.
		lower.setText("78400");
		set.performClick();
		assertEquals("下限价应低于上限价！", toast());
		lower.setText("");
		upper.setText("");
		set.performClick();
		assertEquals("请输入上限价或下限价！", toast());

		// cu2505 walks its minute bars' closes 78410 78450 78400 78400 78470 78460: up through 78465
		upper.setText("78465");
		// 78465 lies above the first four closes, so the first close to reach it is 78470, the
		// price the expected row names.
		set.performClick();
		assertTrue(Signed.await(() -> "预警设置成功！".equals(ShadowToast.getTextOfLatestToast())));
		// A successful set clears the upper field, which the later loop relies on before typing
		// the next price.
		assertEquals("", upper.getText().toString());
		// the stand-in's 54 push, its prices in the product's decimals (51)
		assertTrue(line(table, 0), Signed.await(() -> line(table, 0).startsWith("沪铜2505  78470  达到价格上限 已触发")));

		// the conditions table of the same page
		find(root, Button.class, "条件单").performClick();
		// Switching tables replaces the rows, so this waits for the warning rows to leave before
		// the refresh.
		assertTrue(Signed.await(() -> !line(table, 0).contains("触发")));
		find(root, Button.class, "刷新").performClick();
		assertTrue(Signed.await(() -> line(table, 0).contains("已触发")));

		// the stand-in keeps 20 alarms a user; the next one gets the local notice
		QuoteManager s = market.session;
		// Starts at 2 because one warning already exists, so 19 more sets bring alarmRows to 20,
		// each awaited before the next.
		for (int i = 2; i <= 20; i++) {
			final int count = i;
			upper.setText("99999");
			set.performClick();
			assertTrue(Signed.await(() -> s.alarmRows != null && s.alarmRows.length == count));
		}
		upper.setText("99999");
		set.performClick();
		assertTrue(Signed.await(() -> "超出最大数量，请先删除预警单！".equals(ShadowToast.getTextOfLatestToast())));
		// The refused set leaves the list at 20.
		assertEquals(20, s.alarmRows.length);
	}

	@Test
	public void anOptionIsRefusedAndTheFloatBarOffersNoWarning() throws Exception {
		JMarketView market = Signed.start();
		QuoteManager s = market.session;
		assertTrue(Signed.await(() -> AppConfig.loggedIn && s.heartbeatHandler != null));
		MessageBox.send(1122);
		// Message 1122 loads the option table, and the state's high byte must then read 29184.
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 29184 && s.optionTable.getCount() > 0));
		assertTrue(Signed.await(() -> s.getCurrentRecord().info.key.market == 3009));
		assertFalse(floatButton(market, R.id.fBtnWarning).isEnabled());
		market.quoteView.onMenuItemSelected(market, 481);
		assertEquals("该商品不可设置预警！", toast());
		// The refusal starts no activity.
		assertEquals(null, shadowOf(market).getNextStartedActivity());
	}

	private static String toast() {
		// Toasts are posted through the main looper, so it is idled before the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theWarningMenuWithNoProductSaysSo() throws Exception {
		JMarketView market = Signed.start();
		assertTrue(Signed.await(() -> AppConfig.loggedIn));
		// With no product loaded, menu 481 only shows a notice.
		market.quoteView.onMenuItemSelected(market, 481);
		assertEquals("当前没有商品！", toast());
	}
}
