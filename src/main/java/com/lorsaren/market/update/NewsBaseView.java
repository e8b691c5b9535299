package com.lorsaren.market.update;

import android.view.View;

import com.lorsaren.ActivityInterface;

/**
 * Base of the news panels: rootView is the panel's own view, parentView the container it is shown
 * in (the activity's content view when an activity is given, otherwise none).
 */
public abstract class NewsBaseView {

	public View rootView;
	public View parentView;
	protected ActivityInterface owner;

	public NewsBaseView(View view, ActivityInterface activity) {
		rootView = view;
		owner = activity;
		parentView = null;
		if (view != null && view.getParent() instanceof View) {
			parentView = (View) view.getParent();
		}
	}

	public abstract void setOnPageListener(PageListener listener);
}
