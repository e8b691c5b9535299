package com.lorsaren.market;

import com.b.chart.QuoteManager;

/**
 * The tick-detail screen (state 0x8F00) of JViewQuote. The table itself is the grid of the
 * session's tick loader, which JViewQuote draws; this view keeps the session and the title
 * text shown above it.
 */
public class SingleProductView {
	public QuoteManager session;
	public JViewQuote view;
	/** Product name and detail time, rebuilt by JViewQuote at each draw. */
	public final StringBuffer title = new StringBuffer();

	public SingleProductView(QuoteManager session, JViewQuote view) {
		this.session = session;
		this.view = view;
	}

	/** Clears the title for a new product. */
	public void reset() {
		title.setLength(0);
	}
}
