package com.util;

/**
 * A rectangle in view pixels, kept as its four edges. The four-number constructor takes the
 * origin and the size (x, y, width, height).
 */
public class HitRect {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public HitRect() {
	}

	public HitRect(float x, float y, float width, float height) {
		this.left = x;
		this.top = y;
		this.right = x + width;
		this.bottom = y + height;
	}

	public HitRect(HitRect other) {
		this.left = other.left;
		this.top = other.top;
		this.right = other.right;
		this.bottom = other.bottom;
	}

	public final float height() {
		return bottom - top;
	}

	/**
	 * Swaps the edges where needed, so that left <= right and top <= bottom.
	 */
	public final void normalize() {
		if (left > right) {
			float t = left;
			left = right;
			right = t;
		}
		if (top > bottom) {
			float t = top;
			top = bottom;
			bottom = t;
		}
	}

	public final boolean containsPoint(float x, float y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public final boolean contains(TouchPoint point) {
		return point != null && containsPoint(point.x, point.y);
	}
}
