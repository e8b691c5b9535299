/*
 * Closes the trade-token dialog on its back button without reading or saving the typed token.
 */
package com.lorsaren.market;

import android.content.DialogInterface;

/**
 * "返回" of the trade-token dialog.
 */
final class TokenCancelListener implements DialogInterface.OnClickListener {

	final JViewQuote quoteView;

	TokenCancelListener(JViewQuote view) {
		quoteView = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
