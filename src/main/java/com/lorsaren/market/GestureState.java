package com.lorsaren.market;

import android.view.VelocityTracker;

/**
 * Touch state of the quote view: the down point, the last point and action, and a velocity
 * tracker. Zero coordinates mean "no point recorded".
 */
public class GestureState {
	public int maxVelocity = 0;
	public float downX;
	public float downY;
	public float lastX;
	public float lastY;
	public int lastAction;
	private VelocityTracker velocityTracker;

	public synchronized VelocityTracker getVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		return velocityTracker;
	}

	public synchronized void reset() {
		downX = 0.0F;
		downY = 0.0F;
		lastX = 0.0F;
		lastY = 0.0F;
		lastAction = 0;
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
	}
}
