package com.lorsaren.market;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keys of the trade-token dialog: BACK closes it, other keys go to the dialog.
 */
final class TokenKeyListener implements DialogInterface.OnKeyListener {

	final JViewQuote quoteView;

	TokenKeyListener(JViewQuote view) {
		quoteView = view;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				dialog.dismiss();
			}
			return true;
		}
		return false;
	}
}
