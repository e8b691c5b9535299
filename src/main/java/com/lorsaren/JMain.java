package com.lorsaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.b.chart.PushManager;
import com.b.chart.QuoteManager;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.system.JQuoteGprs;

/**
 * The launcher page: sign-in with account and password. Message 36 (first login done) opens the
 * main screen.
 */
public class JMain extends ActivityInterface {
	/** Set once the quote login has succeeded; cleared on kick-out and logout. */
	public static boolean loggedIn = false;
	/** The app's version name, compared with the server's least version. */
	public static String version = "1.0";
	public static Context appContext;
	/** The sign-in page while it exists, otherwise null. */
	public static JMain current;
	/** The credentials last entered on this page. */
	public static String account = "";
	public static String password = "";

	private static final String PREFS_NAME = "login";
	private static final String KEY_ACCOUNT = "account";

	EditText accountEdit;
	EditText passwordEdit;
	Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		appContext = getApplicationContext();
		JQuoteGprs.load(appContext);
		try {
			String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (name != null) {
				version = name;
			}
		} catch (Exception e) {
			// keeps the default version
		}
		setContentView(R.layout.layout_login);
		accountEdit = (EditText) findViewById(R.id.etAccount);
		passwordEdit = (EditText) findViewById(R.id.etPassword);
		loginButton = (Button) findViewById(R.id.btnLogin);
		((TextView) findViewById(R.id.tvLoginVersion)).setText("版本 " + version);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		accountEdit.setText(prefs.getString(KEY_ACCOUNT, ""));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * Checks the fields, keeps the credentials and the account, makes the quote session ready
	 * and sends the sign-in through the session's auth-server link.
	 */
	public void signIn() {
		String user = accountEdit.getText().toString().trim();
		String pwd = passwordEdit.getText().toString();
		if (user.length() == 0) {
			MessageBox.show("请输入账号！");
			return;
		}
		if (pwd.length() == 0) {
			MessageBox.show("请输入密码！");
			return;
		}
		account = user;
		password = pwd;
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_ACCOUNT, user).apply();
		QuoteManager quote = QuoteManager.instance;
		if (quote == null) {
			quote = new QuoteManager();
		}
		quote.setContext(appContext);
		quote.initModules();
		showWaiting("正在登录...");
		if (!quote.authLink.login(user, pwd)) {
			dismissWaiting();
			MessageBox.show("登录请求发送失败，请稍后重试！");
		}
	}

	@Override
	public void onMessage(int code) {
		super.onMessage(code);
		switch (code) {
		case 36:
			loggedIn = true;
			if (PushManager.instance == null) {
				new PushManager(appContext);
			}
			dismissWaiting();
			openMarket();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onNotice(int code, String text) {
		switch (code) {
		case 2:
			showDialog("升级提示", text);
			break;
		case 37:
		case 85:
		case 1121:
			dismissWaiting();
			showDialog("提示", text);
			break;
		default:
			super.onNotice(code, text);
			break;
		}
	}

	private void showDialog(String title, String text) {
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(title).setMessage(text)
				.setPositiveButton("确定", null).show();
	}

	private void openMarket() {
		startActivity(new Intent(this, JMarketView.class));
		finish();
	}
}
