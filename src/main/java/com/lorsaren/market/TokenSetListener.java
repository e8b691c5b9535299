package com.lorsaren.market;

import android.content.Context;
import android.content.DialogInterface;

/**
 * "确定" of the trade-token notice: opens the token dialog with the given button label.
 */
final class TokenSetListener implements DialogInterface.OnClickListener {

	final JViewQuote quoteView;
	private final Context context;
	private final String type;

	TokenSetListener(JViewQuote view, Context context, String type) {
		quoteView = view;
		this.context = context;
		this.type = type;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		quoteView.showTokenDialog(context, type);
	}
}
