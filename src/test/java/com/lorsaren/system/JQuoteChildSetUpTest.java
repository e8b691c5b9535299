/*
 * Drives the personal settings page under Robolectric and checks what its choices change. Each
 * test builds the page, clicks a font radio button and a start-page radio button, then clicks
 * Save. It then checks either the startup config read back from storage or the text size of the
 * quote view. The page writes shared static state, so the fields snapshot it and tearDown puts it
 * back, re-saves the default choices and releases the QuoteManager singleton.
 */
package com.lorsaren.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.AppLayout;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The personal settings page: the choices are stored, and the font size reaches the quote view. */
@RunWith(RobolectricTestRunner.class)
public class JQuoteChildSetUpTest {
	private AppConfig.StartupConfig config;
	private ActivityController<JMarketView> market;
	/**
	 * These three values are captured when JUnit builds the test instance, before the test body
	 * can change them, so tearDown can restore them.
	 */
	private final int fontWidth = AppLayout.fontWidth;
	private final int fontHeight = AppLayout.fontHeight;
	private final int viewMode = JMarketView.viewMode;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		JMain.appContext = app;
		AppConfig.setContext(app);
		config = AppConfig.get().startupConfig;
	}

	@After
	public void tearDown() {
		// The default choices are zeroed and saved, so a later test's load() cannot read this
		// test's stored values.
		config.fontSize = 0;
		config.startType = 0;
		config.startName = "默认";
		config.save();
		if (market != null) {
			market.pause().stop().destroy();
		}
		JMarketView.viewMode = viewMode;
		AppLayout.fontWidth = fontWidth;
		AppLayout.fontHeight = fontHeight;
		// This runs after the font metrics are restored, so whatever computePages derives from the
		// layout values is rebuilt from the restored ones.
		AppLayout.computePages();
		MessageBox.owner = null;
		QuoteManager.releaseInstance();
	}

	/**
	 * Builds the page, from the given intent or from none, and clicks the two radio buttons and
	 * Save; saving must finish the page.
	 */
	private void save(Intent intent, int fontButton, int startButton) {
		JQuoteChildSetUp page = Robolectric.buildActivity(JQuoteChildSetUp.class, intent).setup().get();
		page.findViewById(fontButton).performClick();
		page.findViewById(startButton).performClick();
		page.findViewById(R.id.btnPageSave).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void choicesAreStored() {
		save(null, R.id.rbFont1, R.id.rbStartFavourites);
		// A new start reads the store again (JMarketView.openStartPage, JViewQuote.initView).
		config.fontSize = 0;
		config.startType = 0;
		// Both fields were zeroed just above, so the values asserted below can only have come from
		// load().
		config.load();
		assertEquals(1, config.fontSize);
		assertEquals(2, config.startType);
		assertEquals("自选", config.startName);
	}

	@Test
	public void fontSizeChangesWhatTheQuoteViewDraws() {
		market = Robolectric.buildActivity(JMarketView.class).setup();
		JMarketView main = market.get();
		int[] buttons = { R.id.rbFont0, R.id.rbFont1, R.id.rbFont2, R.id.rbFont3 };
		// Expected text size in dp by button index: level 0 is 16, level 1 is 12, level 2 is 14
		// and level 3 is 20.
		int[] dp = { 16, 12, 14, 20 };
		for (int level = 0; level < 4; level++) {
			// Menu item 424 must start the settings page. Its started intent is then passed to
			// save, so the page opens as the menu would open it.
			main.quoteView.onMenuItemSelected(main, 424);
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(JQuoteChildSetUp.class.getName(), opened.getComponent().getClassName());
			save(opened, buttons[level], R.id.rbStartHome);
			// Converts dp to px through the screen density; at density 1.5, for example, level 3
			// expects (int)(1.5 * 20) = 30.
			int px = (int) (AppLayout.density * dp[level]);
			assertEquals(px, (int) main.quoteView.paint.getTextSize());
			// A freshly built JViewQuote must show the same size, so the choice is read at
			// construction and does not only reach the existing view.
			assertEquals(px, (int) new JViewQuote(main).paint.getTextSize());
		}
	}
}
