package com.lorsaren.market;

import android.content.DialogInterface;

/**
 * An item of the block menu: opens that block's list.
 */
final class BlockItemListener implements DialogInterface.OnClickListener {

	final JViewQuote quote;

	BlockItemListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Page indexes from 4 up are the session blocks.
		quote.selectPage(which + 4);
	}
}
