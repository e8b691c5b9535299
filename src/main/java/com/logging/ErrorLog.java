package com.logging;

import android.util.Log;

/**
 * Writes caught errors to the Android log. Level 1 is an error, 2 a warning, anything else
 * information.
 */
public final class ErrorLog {
	private static final String TAG = "ErrorLog";

	private ErrorLog() {
	}

	public static void write(int level, String message, Exception e) {
		switch (level) {
		case 1:
			Log.e(TAG, message, e);
			break;
		case 2:
			Log.w(TAG, message, e);
			break;
		default:
			Log.i(TAG, message, e);
			break;
		}
	}
}
