package com.lorsaren.market;

import android.view.View;
import android.widget.Button;

import com.lorsaren.jinriqihuo.R;

/**
 * The code search's own keypad. The exchange buttons reload the sub-market row, 字母/数字 switch
 * between the letter keys (TableLayout02/03) and the digit keys (TableLayout01), the delete keys
 * remove the last character, the cancel keys clear the field and every other key types its label.
 */
final class KeyListener implements View.OnClickListener {

	private static final int BLOCK_SH = 3000;
	private static final int BLOCK_DL = 3001;
	private static final int BLOCK_ZZ = 3002;
	private static final int BLOCK_ZJ = 3003;

	final JViewQuote quote;

	KeyListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final void onClick(View v) {
		int id = v.getId();
		if (id == R.id.Btnsh) {
			selectExchange(BLOCK_SH);
		} else if (id == R.id.Btndl) {
			selectExchange(BLOCK_DL);
		} else if (id == R.id.Btnzz) {
			selectExchange(BLOCK_ZZ);
		} else if (id == R.id.Btnzj) {
			selectExchange(BLOCK_ZJ);
		} else if (id == R.id.Btnzimu) {
			showKeys(false);
		} else if (id == R.id.numberBtn) {
			showKeys(true);
		} else if (id == R.id.Btndel || id == R.id.deleteBtn) {
			deleteLast(quote);
		} else if (id == R.id.Btncancel || id == R.id.cancelBtn) {
			if (quote.codeInput != null) {
				quote.codeInput.setText("");
			}
		} else if (v instanceof Button) {
			append(quote, ((Button) v).getText().toString().trim());
		}
	}

	private void selectExchange(int blockCode) {
		JViewQuote.currentBlock = blockCode;
		JViewQuote.reloadBlockButtons(quote, blockCode, quote.isDemoMode);
	}

	private void showKeys(boolean digits) {
		if (quote.quoteTable1 != null) {
			quote.quoteTable1.setVisibility(digits ? View.VISIBLE : View.GONE);
		}
		if (quote.quoteTable2 != null) {
			quote.quoteTable2.setVisibility(digits ? View.GONE : View.VISIBLE);
		}
		if (quote.quoteTable3 != null) {
			quote.quoteTable3.setVisibility(digits ? View.GONE : View.VISIBLE);
		}
	}

	/** Appends text to the code field, keeping the caret at the end. */
	static void append(JViewQuote quote, String text) {
		if (quote.codeInput == null || text == null || text.length() == 0) {
			return;
		}
		quote.codeInput.append(text);
		quote.codeInput.setSelection(quote.codeInput.getText().length());
	}

	/** Removes the last character of the code field. */
	static void deleteLast(JViewQuote quote) {
		if (quote.codeInput == null) {
			return;
		}
		CharSequence text = quote.codeInput.getText();
		if (text.length() > 0) {
			quote.codeInput.setText(text.subSequence(0, text.length() - 1));
			quote.codeInput.setSelection(quote.codeInput.getText().length());
		}
	}
}
