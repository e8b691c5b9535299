package com.lorsaren.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.b.chart.QuoteManager;
import com.common.Codec;
import com.garsanex.model.KLineData;
import com.lorsaren.MessageBox;

/**
 * "查询" of the code search: looks up the code typed; the products found (reply 154) are offered
 * in a list, and the one chosen opens (QuoteManager.selectProduct). A single match opens at once.
 */
public final class CodeQueryListener implements DialogInterface.OnClickListener {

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

	/** The products a code search found; called from the reader thread. */
	public static void showResults(final KLineData[] found) {
		if (JViewQuote.pendingCode.length() == 0 || found == null || found.length == 0) {
			return;
		}
		JViewQuote.pendingCode = "";
		final JMarketView market = JMarketView.instance;
		final Handler ui = new Handler(Looper.getMainLooper());
		// "查询" asks for the waiting indicator (86) only after its request is sent, so the reply
		// can come first. Once that click is done the indicator closes (87), and after it the
		// results show; the results would otherwise sit under an indicator nothing closes.
		ui.post(new Runnable() {
			@Override
			public void run() {
				MessageBox.show(87);
				ui.post(new Runnable() {
					@Override
					public void run() {
						show(market, found);
					}
				});
			}
		});
	}

	/** Offers the products found; a single one opens at once. */
	private static void show(JMarketView market, KLineData[] found) {
		final QuoteManager session = market.session;
		session.products = found;
		if (found.length == 1) {
			session.selectProduct(0);
			return;
		}
		String[] names = new String[found.length];
		for (int i = 0; i < found.length; i++) {
			names[i] = Codec.bytesToString(found[i].info.name).trim() + "(" + found[i].info.code.codeText().trim() + ")";
		}
		new AlertDialog.Builder(market.quoteView.getContext()).setTitle("查询结果")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						session.selectProduct(which);
					}
				}).setNegativeButton("返回", null).show();
	}
}
