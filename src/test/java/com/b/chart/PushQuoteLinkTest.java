/*
 * Checks pushes that reach the app over the quote connection. One test sends a push from the quote
 * server after a full sign-in; the other feeds type-600 frames straight into a standalone
 * QuoteManager's dispatchPacket. A receiver registered in setUp gathers the new-message broadcasts
 * into sent. The first test follows a push from broadcast and ack through to the refreshed
 * category list. The second checks that a repeated id is taken once, and that a push while logged
 * out is broadcast without the app name and written to the push_store preferences. tearDown clears
 * JMain.loggedIn, which the second test sets.
 */
package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.common.AppConfig;
import com.garsanex.model.AlertEntry;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.MessageItem;
import com.garsanex.model.Header;
import com.garsanex.model.PacketBuilder;
import com.lorsaren.JMain;
import com.lorsaren.Signed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Stubs;

/** Pushes on the quote link (600): broadcast, acked, the held list refreshed (601); shown once; stored while logged out. */
@RunWith(RobolectricTestRunner.class)
public class PushQuoteLinkTest {

	/**
	 * Copy-on-write so the receiver's adds and the test's reads of sent need no extra locking.
	 */
	private final List<Intent> sent = new CopyOnWriteArrayList<Intent>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + ".action.NEWMESSAGE"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		JMain.loggedIn = false;
	}

	@Test
	public void pushFromTheQuoteServerIsBroadcastAckedAndListed() throws Exception {
		// The four alert categories must be loaded before a push can be matched to category 60.
		QuoteManager session = Signed.start().session;
		assertTrue(Signed.await(() -> session.alertList.size() == 4));
		AlertEntry news = (AlertEntry) session.alertList.get(0);
		// The server reports one push sent; the await needs both the server's record of the ack
		// and the broadcast.
		assertEquals(1, Stubs.quote().push("8001", 6002));
		assertTrue(Signed.await(() -> Stubs.quote().acked("8001", 6002) && sent.size() == 1));
		assertEquals("6002", sent.get(0).getStringExtra("iInfoPushID"));
		assertEquals("60", sent.get(0).getStringExtra("infoType"));
		assertEquals(424, sent.get(0).getIntExtra("iType", 0));
		// The news unread counter counts this single push.
		assertEquals(1, AppConfig.getInstance().pushFlags.newsUnread);
		// with the category's list held, the next push asks for what is newer (601) and puts it in front
		session.sendUserInfoRequest("60", "0", "1", "20");
		assertTrue(Signed.await(() -> news.messages.size() == 1));
		Stubs.quote().push("8001", 6001);
		assertTrue(Signed.await(() -> Stubs.quote().acked("8001", 6001) && news.messages.size() == 2));
		// The newer push 6001 is now first, and the count goes from 1 to 2.
		assertEquals("6001", ((MessageItem) news.messages.getFirst()).id);
		assertEquals(2, news.count);
		assertEquals("财经要闻第45期：宏观数据与市场综述", ((String[]) session.getReHistoryData().get(1))[0]);
	}

	@Test
	public void pushIsTakenOnceAndStoredWhileLoggedOut() throws Exception {
		// A disconnected manager without initModules lets dispatchPacket be tested with no link;
		// deliver returns its result.
		AppConfig.setConnected(false);
		QuoteManager quote = new QuoteManager();
		quote.setContext(app);
		quote.userInfo = new AuthInfo();
		JMain.loggedIn = true;
		assertTrue(deliver(quote, 501, "2", "库存周报"));
		// The same id 501 again returns false, and the history keeps one entry.
		assertFalse(deliver(quote, 501, "2", "库存周报"));
		assertEquals(1, quote.getReHistoryData().size());
		JMain.loggedIn = false;
		// While logged out, a type "1" push is still taken; the cancelled-order data stays empty,
		// the broadcast sets showAppName false, and the message is stored.
		assertTrue(deliver(quote, 502, "1", "系统维护通知"));
		assertTrue(quote.getReCancelledOrderData().isEmpty());
		assertTrue(Signed.await(() -> sent.size() == 2));
		assertFalse(sent.get(1).getBooleanExtra("showAppName", true));
		assertEquals(1, AppConfig.getInstance().pushFlags.systemUnread);
		String stored = app.getSharedPreferences("push_store", 0).getString("messages", "");
		assertTrue(stored, stored.contains("系统维护通知"));
	}

	/**
	 * Builds a push body with title, time, type and id, and frames it as type 600 with length
	 * Header.SIZE plus the body.
	 */
	private static boolean deliver(QuoteManager quote, int id, String infoType, String title) {
		PacketBuilder body = new PacketBuilder(1);
		body.put("Title", title);
		body.put("Time", "2024-05-06 15:10");
		body.put("InfoType", infoType);
		body.put("InfoID", String.valueOf(id));
		byte[] bytes = body.toBytes();
		Header header = new Header();
		header.command.type = 600;
		header.setLength(bytes.length + Header.SIZE);
		return quote.dispatchPacket(bytes, header);
	}
}
