/*
 * Closes the trade-token notice on its back button, leaving the quote view and any stored token
 * untouched.
 */
package com.lorsaren.market;

import android.content.DialogInterface;

/**
 * "返回" of the trade-token notice.
 */
final class TokenBackListener implements DialogInterface.OnClickListener {

	final JViewQuote quoteView;

	TokenBackListener(JViewQuote view) {
		quoteView = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
