package com.lorsaren.market;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The quote view's handler on the UI thread. Every message asks for a redraw; bindSession posts
 * message 0 once the session's blocks are bound.
 */
final class MessageHandler extends Handler {
	private final JViewQuote view;

	MessageHandler(JViewQuote view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		view.invalidate();
	}
}
