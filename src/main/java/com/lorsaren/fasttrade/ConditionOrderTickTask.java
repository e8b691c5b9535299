/*
 * Timer task that drives ConditionOrderView's snap scrolling. Mode 1 moves offsetX to a
 * cellSize[1] boundary, forward or back depending on snapForward, and mode 2 brings offsetY back
 * to zero. Progress is held in the view's step counter. Once step passes 4, finishScroll runs,
 * step goes back to 0, and the scroll axis and input are released.
 */
package com.lorsaren.fasttrade;

import java.util.TimerTask;

final class ConditionOrderTickTask extends TimerTask {

	final ConditionOrderView view;

	private ConditionOrderTickTask(ConditionOrderView conditionorderview) {
		view = conditionorderview;
	}

	ConditionOrderTickTask(ConditionOrderView conditionorderview, byte byte0) {
		this(conditionorderview);
	}

	@Override
	public final void run() {
		if (view.scroller != null) {
			// Animates the snap over five ticks; the fifth tick moves what is left.
			switch (view.scrollMode) {
			case 1:
				if (view.snapForward) {
					// The distance to the next boundary is split into equal parts. For example,
					// with cellSize[1]=100 and offsetX=227, i is 73: steps 0–3 each move 14, and
					// step 4 moves 73-56=17.
					int i = view.cellSize[1] - view.offsetX % view.cellSize[1];
					if (view.step == 4) {
						view.scroller.scroll(22, i - (i / 5) * 4);
					} else {
						view.scroller.scroll(22, i / 5);
					}
					view.refresh();
					break;
				}
				int j = view.offsetX % view.cellSize[1];
				if (view.step == 4) {
					view.scroller.scroll(21, -(j - (j / 5) * 4));
				} else {
					view.scroller.scroll(21, -(j / 5));
				}
				view.refresh();
				break;
			case 2:
				if (view.offsetY < 0) {
					int k = Math.abs(view.offsetY);
					if (view.step == 4) {
						view.scroller.scroll(19, k - (k / 5) * 4);
						// On the last step the offset is clamped so that it does not end above 0.
						if (view.scroller.getOffset() > 0) {
							view.scroller.setOffset(0);
						}
					} else {
						view.scroller.scroll(19, k / 5);
					}
					view.refresh();
					break;
				}
				int l = Math.abs(view.offsetY);
				if (view.step == 4) {
					view.scroller.scroll(20, -(l - (l / 5) * 4));
					if (view.scroller.getOffset() < 0) {
						view.scroller.setOffset(0);
					}
				} else {
					view.scroller.scroll(20, -(l / 5));
				}
				view.refresh();
				break;
			}
			view.step = view.step + 1;
			if (view.step > 4) {
				view.finishScroll();
				view.step = 0;
				ConditionOrderView.unlockScrollAxis(view);
				ConditionOrderView.enableInput(view);
			}
		}
	}
}
