/*
 * Dialog button handler that only resets the FastTrade adapter, if one exists. It leaves the item
 * list untouched.
 */
package com.lorsaren.fasttrade;

import android.content.DialogInterface;

final class FastTradeCancelDialogListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeCancelDialogListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		if (fastTrade.adapter != null)
			fastTrade.adapter.reset();
	}
}
