/*
 * Checks, on a started main screen, that asking for a message's detail opens a dialog titled with
 * that message, and that menu entry 421 shows a notice toast while the session has no announcement
 * but a dialog titled 产品通告 once one is set.
 */
package com.lorsaren.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.b.chart.QuoteManager;
import com.garsanex.model.AlertEntry;
import com.garsanex.model.MessageItem;
import com.lorsaren.Signed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A message's detail (602) and the product notice (menu 421) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsInfoTest {

	@Test
	public void messageDetailShowsAsADialog() throws Exception {
		JMarketView main = Signed.start();
		QuoteManager session = main.session;
		assertTrue(Signed.await(() -> session.alertList.size() > 0));
		// a message of the system category, as a message list (601) brings it
		AlertEntry system = (AlertEntry) session.alertList.get(3);
		MessageItem item = new MessageItem();
		item.id = "1";
		item.title = "系统维护通知";
		system.messages.addFirst(item);
		// Pointing the session's message queue at the system category's list lets index 0 below
		// reach the item added at its front.
		session.messageQueue = system.messages;

		assertTrue(session.requestInfo(0));
		// The wait checks the title as well, so an earlier dialog cannot satisfy it.
		assertTrue(Signed.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "系统维护通知".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected dialog text is a time line and then the message body.
		assertEquals("2025-03-02 08:00:00\n系统将于本周六进行例行维护，维护期间暂停行情服务。",
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void productNoticeOrItsAbsence() throws Exception {
		JMarketView main = Signed.start();
		main.quoteView.onMenuItemSelected(main, 421);
		assertTrue(Signed.await(() -> "暂时没有产品通告！".equals(ShadowToast.getTextOfLatestToast())));

		// With an announcement set, the same entry shows the dialog rather than the toast.
		main.session.announcement = "本周六例行维护";
		main.quoteView.onMenuItemSelected(main, 421);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("产品通告", shadowOf(dialog).getTitle().toString());
		assertEquals("本周六例行维护", shadowOf(dialog).getMessage().toString());
	}
}
