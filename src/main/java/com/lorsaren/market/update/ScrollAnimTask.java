package com.lorsaren.market.update;

import java.util.TimerTask;

/**
 * Runs every 100 ms after a drag on the option table and snaps it in five ticks: a vertical drag
 * to the top row worked out on release, a sideways drag to the nearest column edge in the
 * direction of the drag. After the fifth tick the timer stops, the drag axis is unlocked and
 * touches are taken again.
 */
final class ScrollAnimTask extends TimerTask {

	private static final int STEPS = 5;

	final QuoteTableController controller;
	private int step;

	private ScrollAnimTask(QuoteTableController controller) {
		this.controller = controller;
	}

	/**
	 * The byte argument is ignored.
	 */
	ScrollAnimTask(QuoteTableController controller, byte unused) {
		this(controller);
	}

	@Override
	public final void run() {
		if (controller.table != null) {
			boolean last = step == STEPS - 1;
			if (controller.scrollDirection == 2) {
				int target = controller.topRow * controller.rowHeight;
				int current = controller.table.getScrollY();
				int next = last ? target : current + (target - current) / (STEPS - step);
				controller.table.setScrollY(next);
			} else if (controller.scrollDirection == 1 && controller.columnWidths != null
					&& controller.columnWidths.length > 0 && controller.columnWidths[0] > 0) {
				int width = controller.columnWidths[controller.columnWidths.length > 1 ? 1 : 0];
				int within = controller.table.getScrollX() % width;
				if (controller.scrollLeft) {
					// The finger went left, so the table moves on to the next column edge.
					int left = within == 0 ? 0 : width - within;
					int move = last ? left : left / STEPS;
					if (move != 0) {
						controller.table.scroll((byte) 22, move);
					}
				} else {
					int move = last ? within : within / STEPS;
					if (move != 0) {
						controller.table.scroll((byte) 21, -move);
					}
				}
			}
			controller.quoteView.postRedraw();
		}
		step++;
		if (step >= STEPS) {
			controller.stopScrollTimer();
			QuoteTableController.unlockScrollDirection(controller);
			QuoteTableController.enableInput(controller);
		}
	}
}
