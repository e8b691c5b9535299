/*
 * Close button listener: lets TaxisTableActivity prepare for closing, then finishes the activity.
 */
package com.lorsaren.market.update;

import android.view.View;

/**
 * 关闭操作
 */
final class TaxisCloseListener implements View.OnClickListener {
	
	final TaxisTableActivity activity;
	
	TaxisCloseListener(TaxisTableActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		TaxisTableActivity.prepareClose(activity);
		activity.finish();
	}

}
