package com.lorsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteF10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MessageBox: codes and texts from any thread reach the page on screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellMessageTest {

	@After
	public void tearDown() {
		if (JMarketView.instance != null) {
			JMarketView.instance.finish();
		}
		MessageBox.owner = null;
	}

	private static boolean waiting() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	private static boolean alert(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& title.equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	@Test
	public void messagesReachThePageOnScreen() throws Exception {
		JMarketView market = Signed.start();

		// from another thread: 86 shows the waiting indicator, 87 takes it down
		Thread sender = new Thread(() -> MessageBox.send(86));
		sender.start();
		sender.join();
		assertTrue(Signed.await(ShellMessageTest::waiting));
		MessageBox.send(87);
		assertTrue(Signed.await(() -> !waiting()));

		// a page on top takes the messages: F10 gets its text (897) and passes 81 to the main screen
		ActivityController<JQuoteF10> f10 = Robolectric.buildActivity(JQuoteF10.class).setup();
		assertSame(f10.get(), MessageBox.owner);
		MessageBox.show("F10 正文", 897);
		assertTrue(Signed.await(() -> f10.get().findViewById(R.id.sviewf10).getVisibility() == View.VISIBLE));
		assertNotEquals("F10 正文", ShadowToast.getTextOfLatestToast());
		MessageBox.send(86);
		assertTrue(Signed.await(ShellMessageTest::waiting));
		MessageBox.send(81);
		assertTrue(Signed.await(() -> !waiting()));

		// back on the main screen: texts show as the code's texts, the notice (873) as a dialog
		f10.pause().stop().destroy();
		((ActivityInterface) market).onResume();
		assertSame(market, MessageBox.owner);
		MessageBox.show("删除自选成功", 868);
		assertTrue(Signed.await(() -> "删除自选成功".equals(ShadowToast.getTextOfLatestToast())));
		MessageBox.show("用户名或密码错误！", 37);
		assertTrue(Signed.await(() -> alert("提示")));
		market.session.footerText = "系统公告";
		MessageBox.show(873);
		assertTrue(Signed.await(() -> alert("系统公告")));
	}

	@Test
	public void pageMessagesSwitchTheMainScreen() throws Exception {
		JMarketView market = Signed.start();

		// 1122: the options table (期货期权) in the quote view
		MessageBox.send(1122);
		assertTrue(Signed.await(() -> (market.session.state & 0xFF00) == 29184));
		assertEquals(2, JMarketView.viewMode);
		assertEquals(View.VISIBLE, market.findViewById(R.id.quoteContainer).getVisibility());
		assertEquals("期货期权", market.getGroupTitle());

		// navigator.backToMain: the home page again
		market.navigator.backToMain();
		assertTrue(Signed.await(() -> JMarketView.viewMode == 1));
		assertEquals(View.VISIBLE, market.findViewById(R.id.homeList).getVisibility());

		// 80 (the quote link is closed): back to the sign-in page
		MessageBox.show(80);
		assertTrue(Signed.await(() -> market.isFinishing()));
		assertEquals(JMain.class.getName(),
				shadowOf(market).getNextStartedActivity().getComponent().getClassName());
	}
}
