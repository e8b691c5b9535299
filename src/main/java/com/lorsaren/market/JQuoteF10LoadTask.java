package com.lorsaren.market;

import android.os.AsyncTask;
import android.view.View;

/**
 * Waits for the F10 text (message 897 sets f10Loaded) for at most TIMEOUT ms, then takes the
 * loading indicator down. Without a reply the loading text says so.
 */
final class JQuoteF10LoadTask extends AsyncTask<Void, Void, Boolean> {

	private static final long TIMEOUT = 15000L;
	private static final long STEP = 100L;

	final JQuoteF10 owner;

	private JQuoteF10LoadTask(JQuoteF10 f10) {
		owner = f10;
	}

	/**
	 * The byte argument is ignored.
	 */
	JQuoteF10LoadTask(JQuoteF10 f10, byte byte0) {
		this(f10);
	}

	@Override
	protected final Boolean doInBackground(Void... params) {
		long waited = 0L;
		try {
			while (!owner.f10Loaded && waited < TIMEOUT) {
				Thread.sleep(STEP);
				waited += STEP;
			}
		} catch (InterruptedException e) {
		}
		return Boolean.valueOf(owner.f10Loaded);
	}

	@Override
	protected final void onPostExecute(Boolean loaded) {
		if (owner.progressBar != null) {
			owner.progressBar.setVisibility(View.GONE);
		}
		if (loaded.booleanValue()) {
			if (owner.loadingView != null) {
				owner.loadingView.setVisibility(View.GONE);
			}
		} else if (owner.loadingView != null) {
			owner.loadingView.setText("暂无F10资料");
		}
		JQuoteF10.markLoaded(owner);
	}
}
