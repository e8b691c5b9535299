/*
 * Holds the selected news channel, one of three values, and maps it to a NewsView page type; a
 * page listener is passed on only when the root view is a LinearLayout2.
 */
package com.lorsaren.market.update;

import android.view.View;

import com.lorsaren.ActivityInterface;
import com.lorsaren.widget.LinearLayout2;

/**
 * News channel selector: 1 news (0xf01), 2 related news (0xf02), 3 product news (0xf03).
 */
public final class NewsChannelView extends NewsBaseView {

	public static final int CHANNEL_NEWS = 1;
	public static final int CHANNEL_RELATED = 2;
	public static final int CHANNEL_PRODUCT = 3;

	private int channel;

	public NewsChannelView(View view, ActivityInterface activity) {
		super(view, activity);
		channel = CHANNEL_NEWS;
	}

	public final void reset() {
		channel = CHANNEL_NEWS;
	}

	public final void setChannel(int c) {
		// Out-of-range channels fall back to plain news instead of being rejected.
		if (c < CHANNEL_NEWS || c > CHANNEL_PRODUCT) {
			c = CHANNEL_NEWS;
		}
		channel = c;
	}

	public final int getChannel() {
		return channel;
	}

	/**
	 * The NewsView page type of the selected channel.
	 */
	public final int getPageType() {
		// Example: channel 2 gives 0xf02.
		return 0xf00 + channel;
	}

	@Override
	public final void setOnPageListener(PageListener listener) {
		// Root views of any other type ignore the listener.
		if (rootView instanceof LinearLayout2) {
			((LinearLayout2) rootView).setPageListener(listener);
		}
	}
}
