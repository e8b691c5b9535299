/*
 * Closes the ConditionDeal screen from a dialog, whichever button was pressed.
 */
package com.lorsaren.fasttrade;

import android.content.DialogInterface;

import com.common.AppConfig;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

final class ConditionDealCloseListener implements android.content.DialogInterface.OnClickListener {

	final ConditionDeal conditionDeal;

	ConditionDealCloseListener(ConditionDeal conditiondeal) {
		conditionDeal = conditiondeal;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// When opened from the quote view, it only finishes and redraws the current quote, and the
		// shared order state is left as it is.
		if (conditionDeal.openedFromQuote) {
			conditionDeal.finish();
			JViewQuote viewQuote = JMarketView.instance.quoteView;
			viewQuote.redrawCurrent();
			return;
		} else {
			// Opened any other way, the JMarketView order state, the panel controller and the
			// global conditionOrderOpen flag are all reset before finishing.
			JMarketView.instance.orderState.current = null;
			JMarketView.instance.orderState.active = false;
			conditionDeal.panel.controller.clear();
			AppConfig.conditionOrderOpen = false;
			conditionDeal.panel.active = false;
			conditionDeal.finish();
			return;
		}
	}

}
