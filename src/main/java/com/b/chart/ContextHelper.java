package com.b.chart;

import android.content.Context;

import java.util.Base64;

/**
 * Holds the Context the stores open their SharedPreferences with, and turns binary values
 * into text for them (Base64).
 */
public class ContextHelper {
	public Context context;

	public ContextHelper() {
	}

	public ContextHelper(Context context) {
		this.context = context;
	}

	/** Bytes as preference text; null gives "". */
	public static String encode(byte[] data) {
		if (data == null) {
			return "";
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/** The reverse of {@link #encode(byte[])}; empty or broken text gives null. */
	public static byte[] decode(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
