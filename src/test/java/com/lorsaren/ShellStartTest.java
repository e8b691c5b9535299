package com.lorsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: the sign-in page, the login against the stand-ins and the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

	@After
	public void tearDown() {
		if (JMarketView.instance != null) {
			JMarketView.instance.finish();
		}
		MessageBox.owner = null;
	}

	@Test
	public void signInOpensTheHomePage() throws Exception {
		JMarketView market = Signed.start();

		assertTrue(JMain.loggedIn);
		assertSame(market, JMarketView.instance);
		assertSame(market, MessageBox.owner);
		assertSame(QuoteManager.instance, market.session);
		assertSame(market.session, market.quoteView.session);
		assertSame(market.findViewById(R.id.quoteContainer), market.quoteView.getParent());
		// the home page: viewMode 1, its list on screen, the quote view hidden
		assertEquals(1, JMarketView.viewMode);
		ListView home = (ListView) market.findViewById(R.id.homeList);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(View.GONE, market.findViewById(R.id.quoteContainer).getVisibility());
		assertEquals("自选行情", home.getAdapter().getItem(0));
		assertEquals("主力行情", home.getAdapter().getItem(1));
		assertEquals(market.getString(R.string.app_name),
				((TextView) market.findViewById(R.id.tvMarketTitle)).getText().toString());

		// a home entry opens its quote page, drawn by the quote view (viewMode 2)
		home.performItemClick(null, 0, 0);
		assertEquals(2, JMarketView.viewMode);
		assertEquals(28672, market.session.state & 0xFF00);
		assertEquals(View.VISIBLE, market.findViewById(R.id.quoteContainer).getVisibility());
		assertEquals(View.GONE, home.getVisibility());
		assertEquals("自选行情", ((TextView) market.findViewById(R.id.tvMarketTitle)).getText().toString());
		assertTrue(market.findViewById(R.id.quotebutton1).isSelected());
	}

	@Test
	public void anEmptyAccountIsRefused() throws Exception {
		JMain main = Robolectric.buildActivity(JMain.class).setup().get();
		((EditText) main.findViewById(R.id.etAccount)).setText("  ");
		((EditText) main.findViewById(R.id.etPassword)).setText("123456");
		main.findViewById(R.id.btnLogin).performClick();

		assertTrue(Signed.await(() -> "请输入账号！".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(main).getNextStartedActivity());
		main.finish();
	}
}
