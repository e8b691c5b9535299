/*
 * Starts the signed-in market screen with Signed.start and drives its options menu, BACK key and
 * tabs through Robolectric shadows. menuOf checks that the prepared menu has quoteView's ids and
 * labels in order, each with an icon. confirm waits for the latest alert dialog with a given
 * title. The tests check the class of the activity started next, the high byte of session.state,
 * and whether the activity finishes. tearDown finishes any JMarketView left open and clears
 * MessageBox.owner, so no test inherits them.
 */
package com.lorsaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteNewsTitle;
import com.lorsaren.system.JQuoteGoUp;
import com.lorsaren.system.JQuoteSystemState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu: JViewQuote's items reach the menu, a chosen item reaches its action. */
@RunWith(RobolectricTestRunner.class)
public class ShellMenuTest {

	@After
	public void tearDown() {
		if (JMarketView.instance != null) {
			JMarketView.instance.finish();
		}
		MessageBox.owner = null;
	}

	/**
	 * onPrepareOptionsMenu has to return true and fill the RoboMenu from quoteView. The returned
	 * menu lets callers read titles by position.
	 */
	private static Menu menuOf(JMarketView market) {
		RoboMenu menu = new RoboMenu(market);
		assertTrue(market.onPrepareOptionsMenu(menu));
		int[] ids = new int[menu.size()];
		String[] labels = new String[menu.size()];
		for (int i = 0; i < menu.size(); i++) {
			ids[i] = menu.getItem(i).getItemId();
			labels[i] = menu.getItem(i).getTitle().toString();
			// The label is the failure message, so a missing icon names its item.
			assertNotNull(labels[i], menu.getItem(i).getIcon());
		}
		assertArrayEquals(market.quoteView.getMenuIds(), ids);
		assertArrayEquals(market.quoteView.getMenuLabels(), labels);
		return menu;
	}

	/**
	 * Signed.await polls until a dialog with this exact title is the latest one. If it gives up,
	 * the assertTrue fails.
	 */
	private static AlertDialog confirm(String title) throws InterruptedException {
		assertTrue(Signed.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void menuItemsOpenWhatTheyName() throws Exception {
		JMarketView market = Signed.start();

		Menu home = menuOf(market);
		assertEquals("软件升级", home.getItem(0).getTitle().toString());
		assertEquals("退出登录", home.getItem(home.size() - 1).getTitle().toString());
		// Each click starts one activity, and getNextStartedActivity takes them off in the same
		// order.
		shadowOf(market).clickMenuItem(418);
		assertEquals(JQuoteSystemState.class.getName(),
				shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		shadowOf(market).clickMenuItem(416);
		assertEquals(JQuoteGoUp.class.getName(),
				shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		shadowOf(market).clickMenuItem(426);
		assertEquals(NewGuideActivity.class.getName(),
				shadowOf(market).getNextStartedActivity().getComponent().getClassName());

		// on a quote page the menu is that page's: the favourites' items, and 28928 opens the news
		market.findViewById(R.id.quotebutton1).performClick();
		// & 0xFF00 keeps the high byte of state. 28672 is 0x7000 and 28928 is 0x7100.
		assertEquals(28672, market.session.state & 0xFF00);
		assertEquals("刷新行情", menuOf(market).getItem(0).getTitle().toString());
		shadowOf(market).clickMenuItem(28928);
		assertEquals(28928, market.session.state & 0xFF00);
		assertEquals(android.view.View.VISIBLE, market.findViewById(R.id.newsContainer).getVisibility());
		// Opening the news also marks the fourth tab button as selected.
		assertTrue(market.findViewById(R.id.quotebutton4).isSelected());
	}

	@Test
	public void logoutGoesBackToTheSignIn() throws Exception {
		JMarketView market = Signed.start();

		// Item 407 is the one whose confirm dialog is titled 退出登录.
		shadowOf(market).clickMenuItem(407);
		confirm("退出登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The activity finishes only after the confirm is handled, so the test waits for it.
		assertTrue(Signed.await(() -> market.isFinishing()));

		Intent next = shadowOf(market).getNextStartedActivity();
		assertEquals(JMain.class.getName(), next.getComponent().getClassName());
		assertFalse(JMain.loggedIn);
	}

	@Test
	public void backOnTheHomePageAsksToExit() throws Exception {
		JMarketView market = Signed.start();

		// from a quote page BACK returns to the home page
		market.findViewById(R.id.quotebutton1).performClick();
		market.onBackPressed();
		// viewMode goes back to 1 and the activity stays open.
		assertEquals(1, JMarketView.viewMode);
		assertFalse(market.isFinishing());

		// the news centre (资讯 on the home page), and 返回 from it: the home page's menu again
		market.findViewById(R.id.quotebutton4).performClick();
		// Builds the news activity from the intent that market started. setup takes it through
		// create, start and resume.
		ActivityController<JQuoteNewsTitle> news = Robolectric.buildActivity(JQuoteNewsTitle.class,
				shadowOf(market).getNextStartedActivity()).setup();
		ListView list = (ListView) news.get().findViewById(R.id.lvPage);
		// Waits for the list to fill with three entries.
		assertTrue(Signed.await(() -> list.getAdapter().getCount() == 3));
		news.get().findViewById(R.id.btnPageBack).performClick();
		// The news activity is torn down and market is resumed by hand, so its menu is rebuilt.
		news.pause().stop().destroy();
		((ActivityInterface) market).onResume();
		Menu home = menuOf(market);
		assertEquals("退出登录", home.getItem(home.size() - 1).getTitle().toString());

		// on the home page it sends 12345, which asks before leaving
		market.onBackPressed();
		// On the home page BACK asks first. The positive button confirms leaving, and the activity
		// finishes and signs out.
		confirm("退出").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Signed.await(() -> market.isFinishing()));
		assertFalse(JMain.loggedIn);
	}

	@Test
	public void theFifthTabOnAQuotePageKeepsThePage() throws Exception {
		JMarketView market = Signed.start();
		market.findViewById(R.id.quotebutton1).performClick();
		// Choosing the fifth tab through onTabSelected leaves the state's high byte at 0x7000, the
		// quote page.
		market.quoteView.onTabSelected(market, R.id.quotebutton5);
		assertEquals(28672, market.session.state & 0xFF00);
	}
}
