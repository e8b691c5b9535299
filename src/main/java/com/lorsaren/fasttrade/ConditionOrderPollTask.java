/*
 * Timer task that, each time it fires while the view's running flag is set, calls
 * ConditionOrderView's clearMoved and trackDrag and then refresh.
 */
package com.lorsaren.fasttrade;

import java.util.TimerTask;

final class ConditionOrderPollTask extends TimerTask {

	final ConditionOrderView view;

	private ConditionOrderPollTask(ConditionOrderView conditionorderview) {
		view = conditionorderview;
	}

	ConditionOrderPollTask(ConditionOrderView conditionorderview, byte byte0) {
		this(conditionorderview);
	}

	@Override
	public final void run() {
		if (view.running) {
			ConditionOrderView.clearMoved(view);
			ConditionOrderView.trackDrag(view);
			view.refresh();
		}
	}
}
