package com.lorsaren.fasttrade;

import android.view.MotionEvent;
import android.view.View;

final class FastTradePriceTouchListener implements android.view.View.OnTouchListener {

	final FastTrade fastTrade;

	FastTradePriceTouchListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		// Touching the field while it shows the hint calls showCounterPrice. Returning false still
		// passes the touch to the field.
		if (fastTrade.priceEdit.getText().toString().equals(FastTrade.priceHint))
			FastTrade.showCounterPrice(fastTrade);
		return false;
	}
}
