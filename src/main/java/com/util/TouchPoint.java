package com.util;

/**
 * A touch position in view pixels.
 */
public class TouchPoint {
	public float x;
	public float y;

	public TouchPoint() {
	}

	public TouchPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
