package com.lorsaren.system;

import android.os.Bundle;

import com.common.AppConfig;
import com.lorsaren.ActivityInterface;

/**
 * Network settings (menu 417): the quote server in use and the connection state.
 */
public class JQuoteGprs extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder body = new StringBuilder();
		body.append("行情服务器：").append(String.valueOf(AppConfig.currentHost)).append(':')
				.append(String.valueOf(AppConfig.currentPort)).append('\n');
		body.append("连接状态：").append(AppConfig.connected ? "已连接" : "未连接").append('\n');
		setInfoPage("网络设置", body);
	}
}
