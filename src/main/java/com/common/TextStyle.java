package com.common;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text style: a typeface (null keeps the paint's own) and a text size in pixels. It measures
 * with its own Paint, so measuring never changes a caller's paint.
 */
public class TextStyle {
	public final Typeface typeface;
	public final int size;
	private final Paint measurePaint;

	public TextStyle(Typeface typeface, int size) {
		this.typeface = typeface;
		this.size = size;
		this.measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		apply(this, this.measurePaint);
	}

	/**
	 * Puts the style on the paint.
	 */
	public static void apply(TextStyle style, Paint paint) {
		if (style == null || paint == null) {
			return;
		}
		if (style.typeface != null) {
			paint.setTypeface(style.typeface);
		}
		paint.setTextSize(style.size);
	}

	/**
	 * Width of one digit, the widest common character of a quote table. Never below 1.
	 */
	public int charWidth() {
		int w = (int) Math.ceil(measurePaint.measureText("0"));
		if (w <= 0) {
			w = Math.max(1, size / 2);
		}
		return w;
	}

	/**
	 * Height of one line, from the top of the highest glyph to the bottom of the lowest. Never
	 * below 1.
	 */
	public int lineHeight() {
		Paint.FontMetrics fm = measurePaint.getFontMetrics();
		int h = (int) Math.ceil(fm.descent - fm.ascent);
		if (h <= 0) {
			h = Math.max(1, size + size / 4);
		}
		return h;
	}

	/**
	 * Width of the text in this style.
	 */
	public int textWidth(String text) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		int w = (int) Math.ceil(measurePaint.measureText(text));
		if (w <= 0) {
			w = text.length() * charWidth();
		}
		return w;
	}
}
