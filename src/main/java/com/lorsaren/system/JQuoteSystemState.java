package com.lorsaren.system;

import android.os.Bundle;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.lorsaren.ActivityInterface;
import com.lorsaren.AppLayout;
import com.lorsaren.JMain;

/**
 * System information (menu 418): user, login and connection state, version and screen.
 */
public class JQuoteSystemState extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuoteManager quote = QuoteManager.instance;
		StringBuilder body = new StringBuilder();
		body.append("用户：").append(quote != null ? quote.deptName : "").append('\n');
		body.append("登录状态：").append(JMain.loggedIn ? "已登录" : "未登录").append('\n');
		body.append("行情服务器：").append(String.valueOf(AppConfig.currentHost)).append(':')
				.append(String.valueOf(AppConfig.currentPort)).append('\n');
		body.append("连接状态：").append(AppConfig.connected ? "已连接" : "未连接").append('\n');
		body.append("版本：").append(JMain.version).append('\n');
		body.append("屏幕：").append(AppLayout.screenWidth).append(" × ").append(AppLayout.screenHeight)
				.append('\n');
		body.append("每页行数：").append(AppLayout.pageSize).append('\n');
		setInfoPage("系统信息", body);
	}
}
