package com.lorsaren.system;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.common.AppConfig;
import com.common.Codec;
import com.lorsaren.ActivityInterface;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;

/**
 * Software upgrade (menu 416): the installed version, the version and upgrade address of the
 * sign-in reply (Ver, upAd); the address opens in the browser.
 */
public class JQuoteGoUp extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String latest = AppConfig.version;
		String address = AppConfig.upgradeUrl;
		StringBuilder body = new StringBuilder();
		body.append("当前版本：").append(JMain.version).append('\n');
		if (latest == null || latest.length() == 0) {
			body.append("最新版本：登录后可查看\n");
		} else {
			body.append("最新版本：").append(latest).append('\n');
			body.append(Codec.isOlder(JMain.version, latest) ? "有新版本可以升级。\n" : "已是最新版本。\n");
		}
		body.append("升级地址：").append(address == null || address.length() == 0 ? "暂无" : address).append('\n');
		setInfoPage("软件升级", body);
		Linkify.addLinks((TextView) findViewById(R.id.tvPageBody), Linkify.WEB_URLS);
	}
}
