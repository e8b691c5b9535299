/*
 * Feeds a hand-built sign-in reply to QuoteManager.handleAuthResponse and checks which quote
 * servers land in dealRecords, and in what order. setUp points the shared statics at the test
 * application and turns on manual server choice, so the manager only lists the servers and opens
 * no connection. tearDown undoes both, so each test gets its own manager.
 */
package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.AppConfig;
import com.garsanex.model.AuthResult;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.QuoteRecord;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The quote servers of a sign-in reply: full ones dropped, the preferred line first, each line by load. */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {
	private QuoteManager manager;

	@Before
	public void setUp() {
		AppConfig.setContext(RuntimeEnvironment.getApplication());
		JMain.appContext = RuntimeEnvironment.getApplication();
		// Cleared so no message owner from an earlier test is still set.
		MessageBox.owner = null;
		// with several servers to choose from, the user picks: nothing connects here
		AppConfig.manualServerSelect = true;
		manager = new QuoteManager();
		manager.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		AppConfig.manualServerSelect = false;
		QuoteManager.releaseInstance();
	}

	/**
	 * Each server row is {name, line, usage}. Capacity is fixed at 100 for every server, so usage
	 * alone sets the load, and usage 100 or more counts as full.
	 */
	private static byte[] reply(String line, String[][] servers) {
		PacketBuilder b = new PacketBuilder(1);
		b.put("ID", "8001");
		b.put("Sver", "1");
		b.put("CN", line);
		b.put("MinVer", "");
		for (String[] s : servers) {
			PacketBuilder r = new PacketBuilder(0);
			r.put("Kind", "QT");
			r.put("Name", s[0]);
			r.put("Line", s[1]);
			r.put("Usage", s[2]);
			r.put("Capacity", "100");
			r.put("Host", "127.0.0.1");
			r.put("Port", "1");
			b.putGroup(PacketBuilder.SERVER, r);
		}
		return b.toBytes();
	}

	/**
	 * Joins the names in the order of dealRecords, so one string can hold the whole expected
	 * order.
	 */
	private static String names(QuoteRecord[] records) {
		StringBuilder sb = new StringBuilder();
		for (QuoteRecord r : records) {
			sb.append(r.name);
		}
		return sb.toString();
	}

	@Test
	public void preferredLineFirstByLoadThenTheOtherLinesInterleaved() {
		String[][] servers = { { "A", "1", "90" }, { "B", "1", "10" }, { "C", "2", "5" }, { "D", "3", "50" },
				{ "E", "2", "100" }, { "F", "2", "30" } };

		manager.handleAuthResponse(reply("2", servers), new AuthResult());

		assertEquals("CFBDA", names(manager.dealRecords));
	}

	@Test
	public void everyServerFullGivesTheNoServerMessage() {
		String[][] servers = { { "A", "1", "100" }, { "B", "2", "120" } };

		manager.handleAuthResponse(reply("1", servers), new AuthResult());
		// Runs the tasks queued on the main looper so the toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, manager.dealRecords.length);
		assertEquals("当前线上服务器均不能提供您的数据服务，请稍候再试。", ShadowToast.getTextOfLatestToast());
	}
}
