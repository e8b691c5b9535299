/*
 * Runnable that only invalidates the given ConditionOrderView, which asks Android to redraw it.
 */
package com.lorsaren.fasttrade;

final class ConditionOrderRefresher implements Runnable {

	final ConditionOrderView view;

	ConditionOrderRefresher(ConditionOrderView conditionorderview) {
		view = conditionorderview;
	}

	@Override
	public final void run() {
		view.invalidate();
	}
}
