package com.lorsaren.market;

import android.view.View;

import com.lorsaren.jinriqihuo.R;

/**
 * Buttons of the float toolbar over a selected row: quick buy, quick sell, condition order,
 * price warning and add/remove favourite. Each closes the toolbar first.
 */
final class ToolbarClickListener implements View.OnClickListener {

	final JViewQuote quote;

	ToolbarClickListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final void onClick(View v) {
		if (quote.floatBar != null && quote.floatBar.isShowing()) {
			quote.floatBar.dismiss();
		}
		int id = v.getId();
		if (id == R.id.fBtnQuickBuy) {
			quote.openTradeAction("fastBuy");
		} else if (id == R.id.fBtnQuickSell) {
			quote.openTradeAction("fastSell");
		} else if (id == R.id.fBtnConditionOrder) {
			quote.openConditionDeal(false);
		} else if (id == R.id.fBtnWarning) {
			quote.showWarningSetting();
		} else if (id == R.id.fBtnAddDelSel) {
			if ((quote.session.state & 0xFF00) == 28672) {
				// In the favourites list the row goes and the list is shown again.
				quote.session.removeSelfStock(true);
			} else if (quote.session.isCurrentProductHisRecord()) {
				quote.session.removeSelfStock(false);
			} else {
				quote.session.addItem();
			}
			quote.postRedraw();
		}
	}
}
