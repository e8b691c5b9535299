package com.lorsaren.market;

import android.view.View;

/**
 * Close button of the F10 page.
 */
final class F10CloseClickListener implements View.OnClickListener {

	final JQuoteF10 owner;

	F10CloseClickListener(JQuoteF10 f10) {
		owner = f10;
	}

	@Override
	public final void onClick(View view) {
		owner.finish();
	}
}
