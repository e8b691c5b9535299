/*
 * Closes the quote view's change-password dialog when it exists, sending nothing and leaving the
 * password unchanged.
 */
package com.lorsaren.market;

import android.view.View;

/**
 * "取消" of the change-password dialog.
 */
final class PwdCancelListener implements View.OnClickListener {

	final JViewQuote quoteView;

	PwdCancelListener(JViewQuote view) {
		quoteView = view;
	}

	@Override
	public final void onClick(View view) {
		if (quoteView.changePwdDialog != null) {
			quoteView.changePwdDialog.dismiss();
		}
	}
}
