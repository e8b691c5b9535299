package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.common.AppConfig;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.Header;
import com.garsanex.model.PacketBuilder;
import com.lorsaren.JMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push on the quote link (600): shown once, and kept by PushStore while nobody is logged in. */
@RunWith(RobolectricTestRunner.class)
public class PushQuoteLinkTest {

	private Application app;
	private QuoteManager quote;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppConfig.setConnected(false);
		quote = new QuoteManager();
		quote.setContext(app);
		quote.userInfo = new AuthInfo();
	}

	@After
	public void tearDown() {
		JMain.loggedIn = false;
	}

	@Test
	public void newsPushIsTakenOnce() {
		JMain.loggedIn = true;
		assertTrue(deliver(501, "2", "库存周报"));
		assertFalse(deliver(501, "2", "库存周报"));
		assertEquals(1, quote.getReHistoryData().size());
		List<Intent> sent = newMessages();
		assertEquals(1, sent.size());
		assertEquals("501", sent.get(0).getStringExtra("iInfoPushID"));
		assertEquals(424, sent.get(0).getIntExtra("iType", 0));
		assertEquals(1, AppConfig.getInstance().pushFlags.newsUnread);
	}

	@Test
	public void systemPushWhileLoggedOutIsStored() {
		assertTrue(deliver(502, "1", "系统维护通知"));
		assertTrue(quote.getReCancelledOrderData().isEmpty());
		Intent sent = newMessages().get(0);
		assertFalse(sent.getBooleanExtra("showAppName", true));
		assertEquals(1, AppConfig.getInstance().pushFlags.systemUnread);
		String stored = app.getSharedPreferences("push_store", 0).getString("messages", "");
		assertTrue(stored, stored.contains("系统维护通知"));
	}

	private boolean deliver(int id, String infoType, String title) {
		PacketBuilder body = new PacketBuilder(1);
		body.put("Title", title);
		body.put("Content", "详见公告");
		body.put("Time", "2024-05-06 15:10");
		body.put("InfoType", infoType);
		body.put("InfoID", String.valueOf(id));
		byte[] bytes = body.toBytes();
		Header header = new Header();
		header.command.type = 600;
		header.setLength(bytes.length + Header.SIZE);
		return quote.dispatchPacket(bytes, header);
	}

	private List<Intent> newMessages() {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((app.getPackageName() + ".action.NEWMESSAGE").equals(i.getAction())) {
				out.add(i);
			}
		}
		return out;
	}
}
