package com.lorsaren.market;

import android.view.View;

/**
 * A sub-market button of the code search in demo mode: it puts the sub-market's code into the
 * code field.
 */
final class BlockButtonListener implements View.OnClickListener {

	final JViewQuote quote;
	final String code;

	BlockButtonListener(JViewQuote quote, String code) {
		this.quote = quote;
		this.code = code;
	}

	@Override
	public final void onClick(View v) {
		if (quote.codeInput != null && code != null) {
			quote.codeInput.setText(code.trim());
			quote.codeInput.setSelection(quote.codeInput.getText().length());
		}
	}
}
