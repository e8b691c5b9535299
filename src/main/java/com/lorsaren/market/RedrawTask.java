package com.lorsaren.market;

/**
 * Redraws the quote view; posted on the view's handler by JViewQuote.postRedraw().
 */
final class RedrawTask implements Runnable {
	private final JViewQuote view;

	RedrawTask(JViewQuote view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.invalidate();
	}
}
