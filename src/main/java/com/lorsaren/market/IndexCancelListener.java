package com.lorsaren.market;

import android.content.DialogInterface;

/**
 * The "返回" button of the "技术指标" dialog: closes it and leaves the indicator as it was.
 */
public class IndexCancelListener implements DialogInterface.OnClickListener {
	private final JViewQuote view;

	public IndexCancelListener(JViewQuote view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) {
			dialog.dismiss();
		}
		view.postRedraw();
	}
}
