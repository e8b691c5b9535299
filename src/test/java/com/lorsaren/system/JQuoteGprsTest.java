/*
 * Checks that the host and port typed on the network settings page take effect at once on an
 * existing QuoteManager's auth link. After the static defaults are put back, JQuoteGprs.load must
 * restore the stored address, so a new Subscriber connects there.
 */
package com.lorsaren.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.b.chart.QuoteManager;
import com.b.chart.Subscriber;
import com.common.AppConfig;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-in server edited on the network settings page is the one the next sign-in uses. */
@RunWith(RobolectricTestRunner.class)
public class JQuoteGprsTest {
	/**
	 * The static defaults are captured at construction so tearDown can undo the page's writes.
	 */
	private final String host = AppConfig.authHost;
	private final int port = AppConfig.authPort;

	@After
	public void tearDown() {
		AppConfig.authHost = host;
		AppConfig.authPort = port;
		MessageBox.owner = null;
		QuoteManager.releaseInstance();
	}

	@Test
	public void savedAddressIsUsedByTheSignIn() {
		Application app = RuntimeEnvironment.getApplication();
		JMain.appContext = app;
		// The manager is created before the page saves, which shows that saving updates one that
		// already exists.
		QuoteManager manager = new QuoteManager();
		JQuoteGprs page = Robolectric.buildActivity(JQuoteGprs.class).setup().get();
		((EditText) page.findViewById(R.id.etAuthHost)).setText("10.0.2.2");
		((EditText) page.findViewById(R.id.etAuthPort)).setText("19001");
		page.findViewById(R.id.btnPageSave).performClick();
		assertTrue(page.isFinishing());
		assertEquals("10.0.2.2", manager.authLink.host);
		assertEquals(19001, manager.authLink.port);

		// A new start: the defaults again, then the stored address.
		AppConfig.authHost = host;
		AppConfig.authPort = port;
		JQuoteGprs.load(app);
		Subscriber next = new Subscriber(manager);
		assertEquals("10.0.2.2", next.host);
		assertEquals(19001, next.port);
	}
}
