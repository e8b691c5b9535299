/*
 * Dialog button handler. When FastTrade.shouldClear is set, it empties the item list, notifies the
 * adapter and calls onListCleared. Whether or not it clears, it resets the adapter whenever one
 * exists.
 */
package com.lorsaren.fasttrade;

import android.content.DialogInterface;

final class FastTradeClearListener implements android.content.DialogInterface.OnClickListener {

	final FastTrade fastTrade;

	FastTradeClearListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		if (fastTrade.shouldClear) {
			fastTrade.items.clear();
			if (fastTrade.adapter != null)
				fastTrade.adapter.notifyDataSetChanged();
			FastTrade.onListCleared(fastTrade);
		}
		if (fastTrade.adapter != null)
			fastTrade.adapter.reset();
	}
}
