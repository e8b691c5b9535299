package com.lorsaren.market.update;

/**
 * Page-swipe callback of a news panel (see LinearLayout2).
 */
public interface PageListener {

	/**
	 * @param direction 1 for the next page (swipe to the left), -1 for the previous page
	 */
	void onPageChanged(int direction);
}
