/*
 * Closes the block menu when its "返回" button is tapped; no page opens and the quote view is left
 * as it was.
 */
package com.lorsaren.market;

import android.content.DialogInterface;

/**
 * "返回" of the block menu.
 */
final class BlockMenuCancelListener implements DialogInterface.OnClickListener {

	final JViewQuote quote;

	BlockMenuCancelListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
