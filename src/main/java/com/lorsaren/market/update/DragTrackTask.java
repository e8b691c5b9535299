package com.lorsaren.market.update;

import java.util.TimerTask;

/**
 * Runs every 150 ms while a finger is down on the option table: when the finger moved since the
 * last tick, the table scrolls by that movement and is redrawn.
 */
final class DragTrackTask extends TimerTask {

	final QuoteTableController controller;

	private DragTrackTask(QuoteTableController controller) {
		this.controller = controller;
	}

	/**
	 * The byte argument is ignored.
	 */
	DragTrackTask(QuoteTableController controller, byte unused) {
		this(controller);
	}

	@Override
	public final void run() {
		if (controller.moved) {
			QuoteTableController.clearMoved(controller);
			QuoteTableController.trackDrag(controller);
			controller.quoteView.postRedraw();
		}
	}
}
