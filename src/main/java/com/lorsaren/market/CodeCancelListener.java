/*
 * Closes the code search dialog and then the waiting indicator (MessageBox 87), so nothing stays
 * on screen.
 */
package com.lorsaren.market;

import android.content.DialogInterface;

import com.lorsaren.MessageBox;

/**
 * "返回" of the code search: closes it.
 */
final class CodeCancelListener implements DialogInterface.OnClickListener {

	final JViewQuote quote;

	CodeCancelListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// This runs after the dismiss, so the indicator the search may have opened does not
		// outlive the dialog.
		MessageBox.show(87);
	}
}
