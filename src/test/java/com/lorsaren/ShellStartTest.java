/*
 * Drives the sign-in page and the main screen under Robolectric. Signed.start signs in as 8001
 * against the local servers it starts and returns the JMarketView that the login opens. One test
 * checks that the screen, its quote view and MessageBox share one session and owner, and that a
 * home entry switches to the quote view. Another renders three later pages and asserts text
 * contrast, and the last checks that a blank account is refused. The helpers chain: behind finds
 * the opaque colour under a view, contrast rates a colour against it, and assertReadable walks a
 * view tree applying both.
 */
package com.lorsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteEWS;
import com.lorsaren.system.JQuoteChildSetUp;
import com.lorsaren.trade.JTradeLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: the sign-in page, the login against the stand-ins and the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

	/**
	 * JMarketView.instance and MessageBox.owner are static, so they outlive each test unless
	 * reset; finishing the screen and clearing the owner keeps one test's screen from being the
	 * owner the next test starts with.
	 */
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
		// The same QuoteManager object must be the static instance, the screen's session and the
		// quote view's session; a second object in any of these places would mean separate
		// sessions.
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
		// The mask keeps bits 8 to 15 of state; 28672 is 0x7000, so the check needs that byte to
		// be 0x70 whatever the low byte holds.
		assertEquals(28672, market.session.state & 0xFF00);
		assertEquals(View.VISIBLE, market.findViewById(R.id.quoteContainer).getVisibility());
		assertEquals(View.GONE, home.getVisibility());
		assertEquals("自选行情", ((TextView) market.findViewById(R.id.tvMarketTitle)).getText().toString());
		assertTrue(market.findViewById(R.id.quotebutton1).isSelected());
	}

	/** The WCAG contrast ratio of color, alpha blended, over the opaque bg. */
	private static double contrast(int color, int bg) {
		// a is the alpha as a fraction, and each channel moves toward bg by 1 - a before the int
		// cast truncates it; alpha 255 leaves the colour as it is, and alpha 0 gives bg itself and
		// so a ratio of 1.
		float a = Color.alpha(color) / 255F;
		double fg = Color.luminance(Color.rgb((int) (Color.red(color) * a + Color.red(bg) * (1 - a)),
				(int) (Color.green(color) * a + Color.green(bg) * (1 - a)),
				(int) (Color.blue(color) * a + Color.blue(bg) * (1 - a))));
		double back = Color.luminance(bg);
		// The lighter luminance always goes on top, so the ratio is at least 1 and argument order
		// does not matter; black on white gives (1 + 0.05) / (0 + 0.05) = 21.
		return (Math.max(fg, back) + 0.05) / (Math.min(fg, back) + 0.05);
	}

	/** The colour painted behind view: its own, else its nearest parent's. */
	private static int behind(View view) {
		// A background counts only as a ColorDrawable with alpha 255, since a partly transparent
		// colour is not what shows; the view or an ancestor must have one, as the climb casts each
		// parent to View.
		while (!(view.getBackground() instanceof ColorDrawable)
				|| Color.alpha(((ColorDrawable) view.getBackground()).getColor()) < 255) {
			view = (View) view.getParent();
		}
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Every text, hint and list row of the page stands out from the colour behind it. */
	private static void assertReadable(View view) {
		// Buttons are TextView subclasses but are left out; every other text view must reach 3:1,
		// and the assertion message is the text that failed.
		if (view instanceof TextView && !(view instanceof Button)) {
			TextView text = (TextView) view;
			assertTrue(text.getText().toString(), contrast(text.getCurrentTextColor(), behind(view)) >= 3);
			// A missing hint passes, and appending an empty string lets a null hint still serve as
			// the message.
			assertTrue(text.getHint() + "", text.getHint() == null || contrast(text.getCurrentHintTextColor(), behind(view)) >= 3);
		}
		// The instanceof test sits in the loop condition, so a leaf view runs no iterations while
		// a group recurses into each child.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			assertReadable(((ViewGroup) view).getChildAt(i));
		}
	}

	private static <T extends Activity> T next(JMarketView market, Class<T> page) {
		// Idling first lets the pending startActivity run; Robolectric's getNextStartedActivity
		// removes the intent it returns, so each call builds the next page started.
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(page, shadowOf(market).getNextStartedActivity()).setup().get();
	}

	/**
	 * NATIVE graphics mode makes Robolectric draw real pixels, which the radio button check reads
	 * back from a bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theTradeLoginWarningsAndSettingsPagesAreReadable() throws Exception {
		// the sign-in page's white fields: their hints too
		assertReadable(Robolectric.buildActivity(JMain.class).setup().get().getWindow().getDecorView());
		JMarketView market = Signed.start();
		AppConfig.riskConfirmed = true;
		market.quoteView.onMenuItemSelected(market, 424);
		JQuoteChildSetUp setup = next(market, JQuoteChildSetUp.class);
		assertReadable(setup.getWindow().getDecorView());
		// an unchecked radio button's circle shows on the page
		RadioButton radio = (RadioButton) setup.findViewById(R.id.rbStartMain);
		assertFalse(radio.isChecked());
		int bg = behind(radio);
		// The bitmap is filled with the colour behind the radio first, so whatever the button
		// leaves transparent reads as the page background rather than as transparent black.
		Bitmap bitmap = Bitmap.createBitmap(radio.getWidth(), radio.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(bg);
		radio.draw(new Canvas(bitmap));
		// circle starts at 1, the ratio of a colour against itself, and keeps the strongest
		// contrast found in the strip left of getCompoundPaddingLeft, where the radio's circle
		// sits beside its label.
		double circle = 1;
		for (int x = 0; x < radio.getCompoundPaddingLeft(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				circle = Math.max(circle, contrast(bitmap.getPixel(x, y), bg));
			}
		}
		assertTrue(String.valueOf(circle), circle >= 3);

		// the warnings of the first board's cu2505 (481): the price fields and the list's rows
		market.quoteView.onMenuItemSelected(market, 499);
		// The second item of the dialog from menu 499 is picked, and the wait needs both the 0x88
		// byte in state and at least one counted heartbeat, so menu 481 is chosen only once the
		// session has reached that point.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Signed.await(() -> (market.session.state & 0xFF00) == 0x8800 && market.session.heartbeatHandler.getCount() > 0));
		market.quoteView.onMenuItemSelected(market, 481);
		JQuoteEWS warnings = next(market, JQuoteEWS.class);
		// Rows are waited for so the readability walk covers the list's rows and not an empty
		// table.
		assertTrue(Signed.await(() -> warnings.table.getChildCount() > 0));
		assertReadable(warnings.getWindow().getDecorView());

		// the trade login that quick buy opens: the typed account and password
		market.quoteView.openTradeAction("fastBuy");
		JTradeLogin login = next(market, JTradeLogin.class);
		assertReadable(login.getWindow().getDecorView());
	}

	@Test
	public void anEmptyAccountIsRefused() throws Exception {
		JMain main = Robolectric.buildActivity(JMain.class).setup().get();
		((EditText) main.findViewById(R.id.etAccount)).setText("  ");
		((EditText) main.findViewById(R.id.etPassword)).setText("123456");
		main.findViewById(R.id.btnLogin).performClick();

		assertTrue(Signed.await(() -> "请输入账号！".equals(ShadowToast.getTextOfLatestToast())));
		// No intent was queued, so the refused login never left the sign-in page.
		assertNull(shadowOf(main).getNextStartedActivity());
		// tearDown finishes only JMarketView.instance, so this page is finished here.
		main.finish();
	}
}
