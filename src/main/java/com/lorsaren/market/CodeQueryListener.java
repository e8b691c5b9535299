package com.lorsaren.market;

import android.content.DialogInterface;

import com.lorsaren.MessageBox;

/**
 * "查询" of the code search: looks up the code typed.
 */
final class CodeQueryListener implements DialogInterface.OnClickListener {

	final JViewQuote quote;

	CodeQueryListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (runQuery(quote)) {
			dialog.dismiss();
		}
	}

	/**
	 * Sends the code in the dialog's field to the session's code lookup. Returns false when the
	 * field is empty.
	 */
	static boolean runQuery(JViewQuote quote) {
		String code = quote.codeInput == null ? "" : quote.codeInput.getText().toString().trim();
		if (code.length() == 0) {
			MessageBox.show("请输入商品代码！");
			return false;
		}
		JViewQuote.pendingCode = code;
		if (quote.codeDialog != null) {
			quote.codeDialog.dismiss();
		}
		quote.session.selectByCode(code.toUpperCase());
		return true;
	}
}
