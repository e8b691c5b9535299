/*
 * Touch handler that hides the keyboard through dismissKeyboard on any touch. It returns false so
 * that the touched view still receives the event.
 */
package com.lorsaren.fasttrade;

import android.view.MotionEvent;
import android.view.View;

final class FastTradeFocusListener implements android.view.View.OnTouchListener {

	final FastTrade fastTrade;

	FastTradeFocusListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		FastTrade.dismissKeyboard(fastTrade);
		return false;
	}
}
