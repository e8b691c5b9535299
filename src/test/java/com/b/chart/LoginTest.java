/*
 * Signs in through QuoteManager's auth link against local servers that are started once for the
 * class, then checks what the quote login leaves behind: protocol version, session id, user
 * description, product registry, pending queue and the stored sign-in reply. setUp resets the
 * static AppConfig, JMain and MessageBox fields and sets protocol version 1 before building a
 * fresh manager. tearDown restores the quote server's version, disconnects the quote link, cancels
 * polling and releases the singleton, so each test starts unconnected. The server-list test uses
 * only the manager's fields.
 */
package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.common.AppConfig;
import com.common.Compressor;
import com.common.ServerItem;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.QuoteRecord;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;

import com.lorsaren.Signed;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.QuoteServer;
import stubs.Stubs;

/** The sign-in and the quote login, from QuoteManager through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Context app;
	private QuoteManager manager;

	@BeforeClass
	public static void startStubs() throws Exception {
		// Started once for the whole class; every test connects to these same servers.
		Signed.stubs();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppConfig.setContext(app);
		JMain.appContext = app;
		MessageBox.owner = null;
		AppConfig.loggedIn = false;
		Protocol.setVersion(1);
		manager = new QuoteManager();
		manager.setContext(app);
		manager.initModules();
	}

	@After
	public void tearDown() {
		// One test drops the server's version to 0, so it is restored here before the next test
		// runs.
		Stubs.quote().version = QuoteServer.VERSION;
		manager.quoteLink.disconnect();
		manager.cancelPolling();
		QuoteManager.releaseInstance();
	}


	@Test
	public void signInLogsInToTheQuoteServer() throws Exception {
		assertTrue(manager.authLink.login("8001", "123456"));

		// The quote login completes asynchronously, so Signed.await polls until loggedIn is set.
		assertTrue(Signed.await(() -> AppConfig.loggedIn));
		// After the handshake the client's protocol version equals the server's.
		assertEquals(QuoteServer.VERSION, Protocol.version);
		assertTrue(manager.sessionId != 0);
		assertEquals("王明", manager.userInfo.description);
		assertEquals(String.valueOf(AppConfig.quotePort), AppConfig.currentPort);
		assertEquals(1, ProductRegistry.getInstance().find(3003).decimals);
		assertEquals(4, manager.pendingQueue.size());
		// the sign-in reply is kept and reads back
		AuthStore store = new AuthStore(new ContextHelper(app));
		// A fresh AuthStore reads the stored reply back; authData is compressed, and orgLen gives
		// its original length for decompress before the packet is parsed.
		store.load();
		PacketBuilder kept = new PacketBuilder(1);
		kept.parse(Compressor.decompress(store.authData, store.orgLen));
		assertEquals("8001", kept.get("ID"));

		// keep-alive: the poll and its reply, then the periodic refresh
		new RefreshTask(manager).run();
		assertTrue(Signed.await(() -> manager.heartbeatValue != 0));
		new RepaintTask(manager).run();
	}

	@Test
	public void serverListBuiltAgainKeepsOneMarkedCopyAndTheNewRecords() {
		QuoteRecord a = new QuoteRecord();
		a.name = "上海一";
		a.host = "10.0.0.1";
		QuoteRecord b = new QuoteRecord();
		b.name = "北京一";
		manager.bufferedRecords = new QuoteRecord[] { a, b };
		manager.quoteArray = new ServerItem[2];
		manager.filterText = "上海";
		// The list is built twice, with the marked record's host changed in between. Three items
		// result: one marked copy (name prefixed with "#") and the two records, and the copy shows
		// the new host.
		QuoteManager.refreshServerList(manager);
		a.host = "10.0.0.2";
		QuoteManager.refreshServerList(manager);
		assertEquals(3, manager.items.size());
		assertEquals("#上海一", ((ServerItem) manager.items.get(0)).name);
		assertEquals("10.0.0.2", ((ServerItem) manager.items.get(0)).getHost());
	}

	@Test
	public void oldServerRejectingTheHandshakeStillLogsInAtVersion1() throws Exception {
		// Version 0 makes the handshake fail, yet the login still completes at version 1 and
		// market 3000 is registered.
		Stubs.quote().version = 0;

		manager.authLink.login("8001", "123456");

		assertTrue(Signed.await(() -> AppConfig.loggedIn));
		assertEquals(1, Protocol.version);
		assertNotNull(ProductRegistry.getInstance().find(3000));
	}
}
