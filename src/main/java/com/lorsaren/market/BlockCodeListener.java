package com.lorsaren.market;

import android.view.View;

import com.common.Codec;

/**
 * A sub-market button of the code search: it puts the sub-market's name into the code field and
 * runs the search, within the market of the button row.
 */
final class BlockCodeListener implements View.OnClickListener {

	final JViewQuote quote;
	final int marketCode;
	final byte[] name;

	BlockCodeListener(JViewQuote quote, int marketCode, byte[] name) {
		this.quote = quote;
		this.marketCode = marketCode;
		this.name = name;
	}

	@Override
	public final void onClick(View v) {
		if (name == null) {
			return;
		}
		String text = Codec.bytesToString(name).trim();
		JViewQuote.currentBlock = marketCode;
		JViewQuote.pendingCode = text;
		if (quote.codeInput != null) {
			quote.codeInput.setText(text);
			quote.codeInput.setSelection(quote.codeInput.getText().length());
		}
		CodeQueryListener.runQuery(quote);
	}
}
