package com.lorsaren.market.update;

/**
 * Redraws the option table's view; posted 100 ms after a row is selected.
 */
final class RedrawTask implements Runnable {

	final QuoteTableController controller;

	RedrawTask(QuoteTableController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.quoteView.postRedraw();
	}
}
