package com.lorsaren.market;

import android.view.ViewConfiguration;

import java.util.TimerTask;

/**
 * Runs every 25 ms while a finger is down on the quote view. Once the press has lasted the
 * system long-press time, it hands the long press to the view on the UI thread, once, and stops.
 */
final class RepeatTask extends TimerTask {
	private final JViewQuote view;
	private final long longPressTime = ViewConfiguration.getLongPressTimeout();
	private boolean fired = false;

	RepeatTask(JViewQuote view) {
		this.view = view;
	}

	@Override
	public void run() {
		long start = view.repeatStartTime;
		if (fired || start == 0L || view.lastEvent == null) {
			return;
		}
		if (System.currentTimeMillis() - start >= longPressTime) {
			fired = true;
			cancel();
			view.post(new Runnable() {
				@Override
				public void run() {
					view.handleLongPress();
				}
			});
		}
	}
}
