/*
 * Validates the trimmed current, new and repeat password fields and stops at the first failing
 * check with its message. When all pass, it shows the waiting box and sends the change with the
 * stored credential id.
 */
package com.lorsaren.market;

import android.view.View;
import android.widget.EditText;

import com.common.AppConfig;
import com.lorsaren.MessageBox;

/**
 * "修改" of the change-password dialog: checks the three fields, sends the change through the
 * sign-in link (request 4; reply result 4 "密码修改成功！") and closes the dialog.
 */
final class PwdModifyListener implements View.OnClickListener {

	final JViewQuote quoteView;
	private final EditText currentEdit;
	private final EditText newEdit;
	private final EditText checkEdit;

	PwdModifyListener(JViewQuote view, EditText current, EditText newPwd, EditText check) {
		quoteView = view;
		currentEdit = current;
		newEdit = newPwd;
		checkEdit = check;
	}

	@Override
	public final void onClick(View view) {
		String current = currentEdit.getText().toString().trim();
		String newPwd = newEdit.getText().toString().trim();
		String check = checkEdit.getText().toString().trim();
		if (current.length() == 0) {
			MessageBox.show("请输入当前密码！");
			return;
		}
		if (newPwd.length() == 0) {
			MessageBox.show("请输入新密码！");
			return;
		}
		if (!newPwd.equals(check)) {
			MessageBox.show("两次输入的新密码不一致！");
			return;
		}
		// This check runs after the repeat match, so a mismatch is reported before reuse of the
		// current password.
		if (newPwd.equals(current)) {
			MessageBox.show("新密码不能与当前密码相同！");
			return;
		}
		MessageBox.show(86);
		quoteView.session.authLink.changePassword(AppConfig.getInstance().credentials.id, current, newPwd);
		// The dialog closes as soon as the request is sent; the result arrives later from the
		// sign-in link.
		if (quoteView.changePwdDialog != null) {
			quoteView.changePwdDialog.dismiss();
		}
	}
}
