package com.lorsaren.system;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.common.AppConfig;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;

/**
 * What the system pages share: the server and connection lines, and a settings form put under
 * the title of the info page (ActivityInterface.setInfoPage).
 */
final class SystemPages {

	private SystemPages() {
	}

	/** The sign-in server, the quote server in use and the login and link state. */
	static String serverState() {
		StringBuilder s = new StringBuilder();
		s.append("认证服务器：").append(AppConfig.authHost).append(':').append(AppConfig.authPort).append('\n');
		s.append("行情服务器：");
		if (AppConfig.currentHost.length() == 0) {
			s.append("未选择");
		} else {
			s.append(AppConfig.currentHost).append(':').append(AppConfig.currentPort);
		}
		s.append('\n');
		s.append("登录状态：").append(JMain.loggedIn ? "已登录" : "未登录").append('\n');
		s.append("连接状态：").append(AppConfig.connected ? "已连接" : "未连接").append('\n');
		return s.toString();
	}

	/** Inflates the form and puts it between the info page's title and its text. */
	static View addForm(Activity page, int layout) {
		LinearLayout root = (LinearLayout) page.findViewById(R.id.btnPageBack).getParent();
		View form = page.getLayoutInflater().inflate(layout, root, false);
		root.addView(form, 1);
		return form;
	}
}
