/*
 * Counterpart of FastTradeConfirmListener: where that handler submits the order, this one discards
 * the pending order and closes the same confirm dialog.
 */
package com.lorsaren.fasttrade;

import android.content.DialogInterface;

final class FastTradeResetListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeResetListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// dropPendingOrder runs before closeConfirmDialog, whichever button was pressed.
		FastTrade.dropPendingOrder(fastTrade);
		FastTrade.closeConfirmDialog(fastTrade);
	}
}
