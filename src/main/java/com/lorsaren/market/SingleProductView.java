package com.lorsaren.market;

import com.b.chart.ChartDataLoader;
import com.b.chart.QuoteManager;
import com.lorsaren.AppLayout;

/**
 * The tick-detail screen (state 0x8F00) of JViewQuote. The table itself is the grid of the
 * session's tick loader, which JViewQuote draws; this view keeps the session and the title
 * text shown above it, and pages the table: the down key or a swipe up shows the page of older
 * ticks, the up key or a swipe down the newer one.
 */
public class SingleProductView {
	public QuoteManager session;
	public JViewQuote view;
	/** Product name and detail time, rebuilt by JViewQuote at each draw. */
	public final StringBuffer title = new StringBuffer();
	private float downY;

	public SingleProductView(QuoteManager session, JViewQuote view) {
		this.session = session;
		this.view = view;
	}

	/** Clears the title for a new product. */
	public void reset() {
		title.setLength(0);
	}

	/**
	 * Asks for one page more of the session's newest ticks (151) and shows the oldest page of
	 * them; nothing happens when the last reply already held every tick of the session.
	 */
	public void older() {
		ChartDataLoader loader = session.tickLoader;
		if (loader != null && loader.loaded && loader.getRecords() != null
				&& loader.getRecords().length > loader.pages * AppLayout.pageSize) {
			loader.pages++;
			session.CanceOrDrawback();
		}
	}

	/** Asks for one page less, down to the newest page, which live ticks keep moving. */
	public void newer() {
		ChartDataLoader loader = session.tickLoader;
		if (loader != null && loader.loaded && loader.pages > 1) {
			loader.pages--;
			session.CanceOrDrawback();
		}
	}

	public void onTouchDown(float x, float y) {
		downY = y;
	}

	/** A swipe of an eighth of the screen's height pages the table. */
	public void onTouchUp(float x, float y) {
		float swipe = downY - y;
		if (swipe > AppLayout.screenHeight / 8) {
			older();
		} else if (-swipe > AppLayout.screenHeight / 8) {
			newer();
		}
	}
}
