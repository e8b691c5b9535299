package com.lorsaren.fasttrade;

import android.content.DialogInterface;

import com.lorsaren.MessageBox;

final class FastTradeCancelConfirmListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeCancelConfirmListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// The button index is ignored. Message 87 is shown before cancelSelectedAndRefresh runs.
		int j = 87;
		MessageBox.show(j);
		FastTrade.cancelSelectedAndRefresh(fastTrade);
	}
}
