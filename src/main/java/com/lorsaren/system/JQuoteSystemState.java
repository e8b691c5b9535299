/*
 * Collects the system information text: the signed-in account, the user record of the current
 * quote session, the shared server and link lines, and the app name and version.
 */
package com.lorsaren.system;

import android.os.Bundle;

import com.b.chart.QuoteManager;
import com.garsanex.model.AuthInfo;
import com.lorsaren.ActivityInterface;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;

/**
 * System information (menu 418): the user of the sign-in, the servers and link state, and the
 * app's name and version.
 */
public class JQuoteSystemState extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuoteManager quote = QuoteManager.instance;
		AuthInfo user = quote != null ? quote.userInfo : null;
		StringBuilder body = new StringBuilder();
		body.append("账号：").append(JMain.account).append('\n');
		// The user lines are skipped when there is no quote session or no user record yet, so the
		// page still shows the account and server state.
		if (user != null) {
			body.append("用户：").append(user.description).append('\n');
			body.append("机构：").append(user.orgName).append('\n');
			body.append("线路：").append(user.netTypeName).append('\n');
			body.append("有效期至：").append(user.validTime).append('\n');
		}
		body.append(SystemPages.serverState());
		body.append("软件：").append(getString(R.string.app_name)).append(' ').append(JMain.version).append('\n');
		setInfoPage("系统信息", body);
	}
}
