package com.lorsaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.Stubs;

/**
 * Test helper: the program as a user starts it. The stand-ins run on free ports; start() opens
 * the launcher, signs in with the sample account and returns the main screen it opens.
 */
public final class Signed {

	private Signed() {
	}

	/** Waits up to 10 s for the condition, running the main looper meanwhile. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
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

	/** The sessions signed in so far; each keeps polling (and so setting the clock) until it leaves. */
	private static final List<QuoteManager> sessions = new ArrayList<QuoteManager>();

	/** The earlier sign-ins' quote links close, so their replies don't reach the next test. */
	public static void leave() {
		if (QuoteManager.instance != null) {
			sessions.add(QuoteManager.instance);
		}
		for (QuoteManager old : sessions) {
			old.cancelPolling();
			if (old.quoteLink != null) {
				old.quoteLink.stopHeartbeat();
				old.quoteLink.disconnect();
			}
		}
		sessions.clear();
	}

	/** Starts the stand-ins once for the whole run, on free ports; tests don't stop them. */
	public static void stubs() throws IOException {
		if (Stubs.quote() == null) {
			AppConfig.authPort = AppConfig.authBackupPort = AppConfig.quotePort = AppConfig.tradePort = 0;
			Stubs.start();
			// the sign-ins of earlier tests stay connected; none is kicked onto a later test's screen
			Stubs.quote().kick = false;
		}
	}

	/** Signs in as 8001 from the launcher and returns the main screen, or fails. */
	public static JMarketView start() throws Exception {
		stubs();
		leave();
		QuoteManager.instance = null;
		JMain.loggedIn = false;
		JMain main = Robolectric.buildActivity(JMain.class).setup().get();
		((EditText) main.findViewById(R.id.etAccount)).setText("8001");
		((EditText) main.findViewById(R.id.etPassword)).setText("123456");
		main.findViewById(R.id.btnLogin).performClick();
		final Intent[] next = new Intent[1];
		if (!await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null)) {
			throw new AssertionError("the sign-in did not open the main screen");
		}
		JMarketView market = Robolectric.buildActivity(JMarketView.class, next[0]).setup().get();
		sessions.add(market.session);
		shadowOf(Looper.getMainLooper()).idle();
		return market;
	}
}
