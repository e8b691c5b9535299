/*
 * Dialog button handler that closes FastTrade by calling finish, whichever button was pressed.
 */
package com.lorsaren.fasttrade;

import android.content.DialogInterface;

final class FastTradeFinishListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeFinishListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		fastTrade.finish();
	}
}
