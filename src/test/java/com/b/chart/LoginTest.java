package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.common.AppConfig;
import com.common.Compressor;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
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
	private static int authPort;
	private static int quotePort;
	private Context app;
	private QuoteManager manager;

	/** Waits up to 10 s for the condition, running the main looper meanwhile. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000L;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** The stand-ins on free ports, so the test runs beside anything on the default ones. */
	@BeforeClass
	public static void startStubs() throws Exception {
		if (Stubs.quote() == null) {
			authPort = AppConfig.authPort;
			quotePort = AppConfig.quotePort;
			AppConfig.authPort = AppConfig.authBackupPort = AppConfig.quotePort = 0;
		}
		Stubs.start();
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
		Stubs.quote().version = QuoteServer.VERSION;
		manager.chartModule.disconnect();
		manager.cancelPolling();
		QuoteManager.releaseInstance();
	}

	@AfterClass
	public static void stopStubs() {
		Stubs.stop();
		if (quotePort != 0) {
			AppConfig.authPort = AppConfig.authBackupPort = authPort;
			AppConfig.quotePort = quotePort;
		}
	}

	@Test
	public void signInLogsInToTheQuoteServer() throws Exception {
		assertTrue(manager.alertHandler2.login("8001", "123456"));

		assertTrue(await(() -> AppConfig.loggedIn));
		assertEquals(QuoteServer.VERSION, Protocol.version);
		assertTrue(manager.sessionId != 0);
		assertEquals("王明", manager.userInfo.description);
		assertEquals(String.valueOf(AppConfig.quotePort), AppConfig.currentPort);
		assertEquals(1, ProductRegistry.getInstance().find(3003).decimals);
		assertEquals(4, manager.pendingQueue.size());
		// the sign-in reply is kept and reads back
		AuthStore store = new AuthStore(new ContextHelper(app));
		store.load();
		PacketBuilder kept = new PacketBuilder(1);
		kept.parse(Compressor.decompress(store.authData, store.orgLen));
		assertEquals("8001", kept.get("ID"));

		// keep-alive: the poll and its reply, then the periodic refresh
		new RefreshTask(manager).run();
		assertTrue(await(() -> manager.heartbeatValue != 0));
		new RepaintTask(manager).run();
	}

	@Test
	public void oldServerRejectingTheHandshakeStillLogsInAtVersion1() throws Exception {
		Stubs.quote().version = 0;

		manager.alertHandler2.login("8001", "123456");

		assertTrue(await(() -> AppConfig.loggedIn));
		assertEquals(1, Protocol.version);
		assertNotNull(ProductRegistry.getInstance().find(3000));
	}
}
