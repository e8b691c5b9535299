package com.lorsaren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The app's notifier. Any thread hands it a message code, a text, or both; it delivers them on
 * the UI thread to the page on screen (owner) through ActivityInterface.onNotice (text) and
 * ActivityInterface.onMessage (code). With no page on screen a text is shown as a Toast and a
 * code is dropped.
 *
 * Codes used across the app include 86 (show the waiting indicator), 87 and 81 (hide it) and
 * 1365 (waiting indicator with the given text).
 */
public final class MessageBox {
	/** Code of a message that carries only a text. */
	public static final int NO_CODE = -1;

	/** The page that receives the messages; each page sets itself when it comes to the front. */
	public static volatile ActivityInterface owner;

	private static Handler uiHandler;

	private MessageBox() {
	}

	public static void show(int code) {
		deliver(code, null);
	}

	public static void show(String text) {
		deliver(NO_CODE, text);
	}

	public static void show(String text, int code) {
		deliver(code, text);
	}

	public static void send(int code) {
		show(code);
	}

	public static void post(int code) {
		show(code);
	}

	public static void sendMessage(int code) {
		show(code);
	}

	public static void showMessage(int code) {
		show(code);
	}

	public static void showMessage(String text) {
		show(text);
	}

	private static synchronized Handler handler() {
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		return uiHandler;
	}

	private static void deliver(final int code, final String text) {
		handler().post(new Runnable() {
			@Override
			public void run() {
				dispatch(code, text);
			}
		});
	}

	private static void dispatch(int code, String text) {
		ActivityInterface page = owner;
		if (page == null || page.isFinishing()) {
			Context context = JMain.appContext;
			if (text != null && context != null) {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		page.receiveMessage(code, text);
	}
}
