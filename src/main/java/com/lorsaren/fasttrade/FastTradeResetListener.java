package com.lorsaren.fasttrade;

import android.content.DialogInterface;

final class FastTradeResetListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeResetListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// access$1400 runs before access$1100, whichever button was pressed.
		FastTrade.access$1400(fastTrade);
		FastTrade.access$1100(fastTrade);
	}
}
