package com.lorsaren.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;

/**
 * Network settings (menu 417): the sign-in server (AppConfig.authHost/authPort) that the next
 * sign-in connects to, kept in preferences "network", with the servers and link state in use.
 */
public class JQuoteGprs extends ActivityInterface {
	private static final String PREFS = "network";

	private EditText hostEdit;
	private EditText portEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInfoPage("网络设置", SystemPages.serverState());
		View form = SystemPages.addForm(this, R.layout.layout_gprs_form);
		hostEdit = (EditText) form.findViewById(R.id.etAuthHost);
		portEdit = (EditText) form.findViewById(R.id.etAuthPort);
		hostEdit.setText(AppConfig.authHost);
		portEdit.setText(String.valueOf(AppConfig.authPort));
		form.findViewById(R.id.btnPageSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Checks and stores the address, and points the sign-in link at it. */
	void save() {
		String host = hostEdit.getText().toString().trim();
		int port;
		try {
			port = Integer.parseInt(portEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			port = 0;
		}
		if (host.length() == 0 || host.indexOf(' ') >= 0) {
			MessageBox.show("请输入正确的服务器地址！");
			return;
		}
		if (port <= 0 || port > 65535) {
			MessageBox.show("请输入正确的端口（1-65535）！");
			return;
		}
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("authHost", host).putInt("authPort", port).commit();
		apply(host, port);
		MessageBox.show("网络设置已保存，下次登录时生效！");
		finish();
	}

	/** Puts a stored sign-in server, if one was saved, into the settings the sign-in reads. */
	public static void load(Context context) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (p.contains("authHost")) {
			apply(p.getString("authHost", AppConfig.authHost), p.getInt("authPort", AppConfig.authPort));
		}
	}

	private static void apply(String host, int port) {
		AppConfig.authHost = host;
		AppConfig.authPort = port;
		QuoteManager quote = QuoteManager.instance;
		if (quote != null && quote.authLink != null) {
			quote.authLink.host = host;
			quote.authLink.port = port;
		}
	}
}
