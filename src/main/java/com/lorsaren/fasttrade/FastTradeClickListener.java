/*
 * Handles taps on the FastTrade screen's buttons and price field, choosing the action by view id.
 * Close finishes the screen, and refresh and the product name reload data. The price buttons step
 * priceEdit by priceStep through Codec, the amount buttons step amountEdit by one, the
 * default-price button calls resetToCounterPrice, and the order button calls submitOrder. Both
 * price buttons check the field in the same order: hint text first, then empty text, then
 * isValidPrice.
 */
package com.lorsaren.fasttrade;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.common.Codec;
import com.lorsaren.jinriqihuo.R;

final class FastTradeClickListener implements android.view.View.OnClickListener {

	final FastTrade fastTrade;

	FastTradeClickListener(FastTrade fasttrade) {
		fastTrade = fasttrade;
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnTradeCancel:
			fastTrade.finish();
			return;
		case R.id.btnQuickTradeRefresh:
			fastTrade.reload();
			// The loading layout shows until the reload completes.
			fastTrade.loadingLayout.setVisibility(View.VISIBLE);
			return;
		// Tapping the product name reloads exactly as the refresh button does, loading layout
		// included.
		case R.id.tvTradeProduct:
			fastTrade.reload();
			fastTrade.loadingLayout.setVisibility(View.VISIBLE);
			return;
		case R.id.btnQPriceDec:
			String s = fastTrade.priceEdit.getText().toString();
			// If the field still holds the hint text, showCounterPrice handles it and no step is taken.
			if (s.equals(FastTrade.priceHint)) {
				FastTrade.showCounterPrice(fastTrade);
				return;
			}
			// An empty field is filled from counterPriceOf instead of being stepped.
			if (s.equals("")) {
				String s1 = FastTrade.counterPriceOf(fastTrade);
				fastTrade.priceEdit.setText(s1);
				return;
			}
			// The price steps by priceStep only when isValidPrice accepts the text. Otherwise the
			// tap does nothing.
			boolean flag = FastTrade.isValidPrice(s);
			if (flag) {
				String s2 = fastTrade.priceEdit.getText().toString();
				int j = fastTrade.priceStep;
				s2 = Codec.decreasePrice(s2, j);
				fastTrade.priceEdit.setText(s2);
				EditText edittext = fastTrade.priceEdit;
				int k = s2.length();
				// Placing the cursor after the new text keeps any further typing at the end.
				edittext.setSelection(k);
				return;
			}
			return;
		// Tapping the price field itself only replaces the hint; any other text is left for
		// editing.
		case R.id.etQPrice:
			if (fastTrade.priceEdit.getText().toString().equals(FastTrade.priceHint))
				FastTrade.showCounterPrice(fastTrade);
			return;
		// Mirrors the decrease case, but uses Codec.increasePrice.
		case R.id.btnQPriceInc:
			String s3 = fastTrade.priceEdit.getText().toString();
			if (s3.equals(FastTrade.priceHint)) {
				FastTrade.showCounterPrice(fastTrade);
				return;
			}
			if (s3.equals("")) {
				String s4 = FastTrade.counterPriceOf(fastTrade);
				fastTrade.priceEdit.setText(s4);
				return;
			}
			boolean flag1 = FastTrade.isValidPrice(s3);
			if (flag1) {
				String s5 = fastTrade.priceEdit.getText().toString();
				int l = fastTrade.priceStep;
				s5 = Codec.increasePrice(s5, l);
				fastTrade.priceEdit.setText(s5);
				EditText edittext1 = fastTrade.priceEdit;
				int i1 = s5.length();
				edittext1.setSelection(i1);
				return;
			}
			return;
		case R.id.btnQDefaultPrice:
			FastTrade.resetToCounterPrice(fastTrade);
			return;
		// Decreasing clamps at 0: text of 0, empty text or non-numeric text all give 0, while 5
		// gives 4.
		case R.id.btnQAmountDec:
			int i2 = 0;
			String s6 = fastTrade.amountEdit.getText().toString();
			boolean flag2 = s6.equals("");
			int j2;
			if (!flag2) {
				String s7 = fastTrade.amountEdit.getText().toString();
				// Empty text counts as 0, and so does text that is no int (as the order does).
				try {
					j2 = Integer.parseInt(s7);
				} catch (NumberFormatException e) {
					j2 = 0;
				}
			} else {
				j2 = i2;
			}
			i2 = j2 - 1;
			if (i2 < 0)
				i2 = 0;
			EditText edittext2 = fastTrade.amountEdit;
			Object obj = new StringBuilder(String.valueOf(i2)).toString();
			edittext2.setText(((CharSequence) (obj)));
			EditText edittext3 = fastTrade.amountEdit;
			Editable editable2 = fastTrade.amountEdit.getText();
			int k1 = editable2.length();
			edittext3.setSelection(k1);
			return;
		// Increasing has no upper bound here. Empty or non-numeric text gives 1, and 7 gives 8.
		case R.id.btnQAmountInc:
			int l2 = 0;
			String s8 = fastTrade.amountEdit.getText().toString();
			boolean flag3 = s8.equals("");
			if (!flag3) {
				String s9 = fastTrade.amountEdit.getText().toString();
				try {
					l2 = Integer.parseInt(s9);
				} catch (NumberFormatException e) {
					l2 = 0;
				}
			}
			++l2;
			EditText edittext4 = fastTrade.amountEdit;
			String s10 = new StringBuilder(String.valueOf(l2)).toString();
			edittext4.setText(s10);
			EditText edittext5 = fastTrade.amountEdit;
			Editable editable3 = fastTrade.amountEdit.getText();
			int l1 = editable3.length();
			edittext5.setSelection(l1);
			return;
		// This button submits directly. FastTradeConfirmListener also calls submitOrder, from the
		// confirm dialog.
		case R.id.btnQOrder:
			FastTrade.submitOrder(fastTrade);
			return;
		}
	}
}
