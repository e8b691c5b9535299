package com.lorsaren.market;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.common.AppConfig;
import com.lorsaren.MessageBox;

/**
 * "保存"/"申请令牌" of the trade-token dialog. With no trade token issued yet ("申请令牌") the
 * token typed in is registered through the sign-in link (request 2, reply result 2) and becomes
 * the issued token; either way it is stored as this device's token (tokenConfig), and a stored
 * token that differs from the issued one is reported.
 */
final class TokenPositiveListener implements DialogInterface.OnClickListener {

	final JViewQuote quoteView;
	private final View tokenView;

	TokenPositiveListener(JViewQuote view, View tokenView) {
		quoteView = view;
		this.tokenView = tokenView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText edit = findEdit(tokenView);
		String token = edit == null ? "" : edit.getText().toString().trim();
		if (token.length() == 0) {
			MessageBox.show("请输入交易令牌！");
			return;
		}
		AppConfig.get().tokenConfig.token = token;
		AppConfig.get().tokenConfig.save();
		if (AppConfig.tradeToken.equals("")) {
			AppConfig.tradeToken = token;
			MessageBox.show(86);
			quoteView.session.authLink.setToken(AppConfig.getInstance().credentials.id, token);
			return;
		}
		if (!token.equals(AppConfig.tradeToken)) {
			MessageBox.show("交易令牌不一致,请设置交易令牌！");
			return;
		}
		MessageBox.show("交易令牌设置成功！");
	}

	/** The first text field of the dialog's layout. */
	private static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText edit = findEdit(group.getChildAt(i));
				if (edit != null) {
					return edit;
				}
			}
		}
		return null;
	}
}
