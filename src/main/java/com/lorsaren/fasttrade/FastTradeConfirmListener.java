/*
 * Confirm-dialog handler. It closes the dialog, shows message 86, submits the order, and then
 * calls cancelSelectedAndRefresh, the same call the cancel-confirm handler makes after its own
 * message.
 */
package com.lorsaren.fasttrade;

import android.content.DialogInterface;

import com.lorsaren.MessageBox;

final class FastTradeConfirmListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeConfirmListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		FastTrade.closeConfirmDialog(fastTrade);
		int j = 86;
		MessageBox.show(j);
		FastTrade.submitOrder(fastTrade);
		FastTrade.cancelSelectedAndRefresh(fastTrade);
	}
}
