package com.lorsaren.market;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Hardware keys in the code search: BACK closes it, ENTER or the centre key searches, DEL deletes
 * the last character and letters and digits are typed into the field (the field opens no soft
 * keyboard).
 */
final class CodeKeyListener implements DialogInterface.OnKeyListener {

	final JViewQuote quote;

	CodeKeyListener(JViewQuote quote) {
		this.quote = quote;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dialog.dismiss();
			return true;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			CodeQueryListener.runQuery(quote);
			return true;
		case KeyEvent.KEYCODE_DEL:
			KeyListener.deleteLast(quote);
			return true;
		default:
			int c = event.getUnicodeChar();
			if (Character.isLetterOrDigit(c) || c == '.') {
				KeyListener.append(quote, String.valueOf((char) c).toUpperCase());
				return true;
			}
			return false;
		}
	}
}
