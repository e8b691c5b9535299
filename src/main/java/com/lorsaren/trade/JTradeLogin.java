package com.lorsaren.trade;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.fasttrade.FastTrade;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

/**
 * Trade login page (交易登录), started by JMarketView.startPage(JTradeLogin.class, type, "", code).
 * After the login it goes on to what asked for it: type "fastBuy"/"fastSell" the fast trade page,
 * "conditionDeal" the condition orders, otherwise the trade menu (JTradeOrder).
 * The fund account and trade password go to the trade server (the sign-in's trade server record)
 * through the TradeSession of JMarketView, which keeps the login.
 */
public class JTradeLogin extends ActivityInterface {

	private String type;
	EditText accountEdit;
	EditText passwordEdit;
	Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra(EXTRA_TEXT);
		if (type == null) {
			type = "";
		}

		LinearLayout root = darkPage("交易登录", 24);

		accountEdit = addField(root, "资金账号", InputType.TYPE_CLASS_NUMBER);
		JMarketView main = JMarketView.instance;
		if (main != null) {
			accountEdit.setText(main.tradeSession.account);
		}
		passwordEdit = addField(root, "交易密码",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		loginButton = addButtonRow(root, true, "登录")[0];
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		setContentView(root);
	}

	private EditText addField(LinearLayout root, String label, int inputType) {
		TextView text = new TextView(this);
		text.setText(label);
		text.setTextColor(0xffffffff);
		text.setPadding(0, 16, 0, 4);
		root.addView(text);
		EditText edit = new EditText(this);
		edit.setSingleLine(true);
		edit.setInputType(inputType);
		root.addView(edit);
		return edit;
	}

	private void login() {
		String account = accountEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (account.length() == 0) {
			MessageBox.show("请输入资金账号！");
			return;
		}
		if (password.length() == 0) {
			MessageBox.show("请输入交易密码！");
			return;
		}
		final JMarketView main = JMarketView.instance;
		if (main == null) {
			finish();
			return;
		}
		main.tradeSession.setServer(main.session != null ? main.session.tradeServer : null);
		MessageBox.show(86);
		main.tradeSession.login(account, password, new TradeSession.Listener() {
			@Override
			public void onReply(TradeFrame reply) {
				MessageBox.show(87);
				if (!reply.ok()) {
					MessageBox.show(reply.message);
					return;
				}
				finish();
				goOn(main);
			}
		});
	}

	/** Goes on with what asked for the login. */
	private void goOn(JMarketView main) {
		JViewQuote view = main.quoteView;
		if ("fastBuy".equals(type) || "fastSell".equals(type)) {
			main.startPage(FastTrade.class, type, "", 0);
		} else if ("conditionDeal".equals(type)) {
			if (view != null) {
				view.openConditionDeal(false);
			}
		} else {
			main.startPage(JTradeOrder.class, "", "", -1);
		}
	}
}
