/*
 * Runs PushManager against a local PushStub whose port is written into AppConfig, and records
 * every show broadcast through a receiver registered in setUp. The first test sends a body that is
 * not JSON, then messages with ids, and checks that each new id is acked with that id in the JSON
 * ack body and shown once, while a repeated id produces neither. The second test redirects to
 * another stub and checks that the manager logs in there, updates AppConfig.serverPort and sends
 * its heartbeat on the new link. setUp waits for registration before any test sends; tearDown
 * stops the heartbeat and closes both stubs.
 */
package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.client.chart.model.PushPacket;
import com.common.AppConfig;
import com.common.Codec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushStub;

/** PushManager on the push stand-in: a message is shown once and acked with its own id; a redirect moves the link and its heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

	/**
	 * A copy-on-write list lets the receiver add intents while the test reads sizes and entries
	 * without extra locking.
	 */
	private final List<Intent> shown = new CopyOnWriteArrayList<Intent>();
	private PushStub stub;
	private PushStub other;
	private PushManager manager;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + ".action.PUSHMESSAGE.SHOW"), Context.RECEIVER_NOT_EXPORTED);
		// The stub is built with port 0, and the port it listens on is read back with port() for
		// AppConfig.
		stub = new PushStub(0);
		AppConfig.serverIp = "127.0.0.1";
		AppConfig.serverPort = String.valueOf(stub.port());
		manager = new PushManager(app);
		// The manager connects in the background; waiting for registered keeps tests from sending
		// before the login is done.
		waitFor(() -> manager.registered);
	}

	@After
	public void tearDown() {
		manager.stopHeartbeat();
		stub.close();
		if (other != null) {
			other.close();
		}
	}

	@Test
	public void messageIsShownOnceAndAckedWithItsId() throws Exception {
		// a body that is not JSON is skipped and the channel stays up
		stub.send(PushStub.MESSAGE, Codec.toBytes("not json"));
		stub.sendMessage(41, "早盘提示", "沪铜高开", "2024-05-06 09:00", "2");
		// Waits up to 5000 ms for an ack; ackId fails the test when none arrived.
		assertEquals("41", ackId(stub.await(PushStub.ACK, 5000)));
		waitFor(() -> shown.size() == 1);
		assertEquals(41, shown.get(0).getIntExtra("id", -1));
		assertEquals("沪铜高开", shown.get(0).getStringExtra("content"));

		// the same id again is neither shown nor acked
		stub.sendMessage(41, "早盘提示", "沪铜高开", "2024-05-06 09:00", "2");
		// The duplicate 41 gets no ack, so the next ack awaited must carry 42.
		stub.sendMessage(42, "午盘提示", "豆粕走弱", "2024-05-06 13:30", "2");
		assertEquals("42", ackId(stub.await(PushStub.ACK, 5000)));
		waitFor(() -> shown.size() == 2);
		// The show intent carries the id twice: as an int under "id" and as a string under
		// "info_id".
		assertEquals("42", shown.get(1).getStringExtra("info_id"));
	}

	@Test
	public void redirectMovesTheLink() throws Exception {
		other = new PushStub(0);
		// The redirect points at the second stub's port; its LOGIN packet shows the manager
		// reconnected there.
		stub.sendRedirect("127.0.0.1", other.port());
		assertNotNull(other.await(PushStub.LOGIN, 5000));
		assertEquals(String.valueOf(other.port()), AppConfig.serverPort);
		waitFor(() -> manager.registered);
		// sendHeartbeat returns true once it is sent, and the heartbeat must then reach the new
		// stub rather than the old one.
		assertTrue(PushManager.sendHeartbeat(manager));
		assertNotNull(other.await(PushStub.HEARTBEAT, 5000));
	}

	private static String ackId(PushPacket ack) throws Exception {
		assertNotNull("no ack", ack);
		return new JSONObject(Codec.toText(ack.body)).getString("id");
	}

	/** Runs the main looper until the condition holds, for at most 5 s. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives the condition a 5000 ms deadline. Each pass idles the main looper so posted
		// broadcasts and callbacks run, then sleeps 10 ms; the final assert fails the test on
		// timeout.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
