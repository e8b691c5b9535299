package com.lorsaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lorsaren.market.update.PageListener;

/**
 * A LinearLayout that reports horizontal swipes to a PageListener: a swipe to the left asks for the
 * next page, a swipe to the right for the previous one. Taps and vertical drags pass to the
 * children as usual.
 */
public class LinearLayout2 extends LinearLayout {

	private static final int MIN_DISTANCE = 80;

	private PageListener pageListener;
	private float downX;
	private float downY;

	public LinearLayout2(Context context) {
		super(context);
	}

	public LinearLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageListener(PageListener listener) {
		pageListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP: {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (pageListener != null && Math.abs(dx) >= MIN_DISTANCE
					&& Math.abs(dx) > 2 * Math.abs(dy)) {
				pageListener.onPageChanged(dx < 0 ? 1 : -1);
			}
			break;
		}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
