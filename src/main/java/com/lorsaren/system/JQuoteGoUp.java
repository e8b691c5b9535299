package com.lorsaren.system;

import android.os.Bundle;

import com.b.chart.QuoteManager;
import com.lorsaren.ActivityInterface;
import com.lorsaren.JMain;

/**
 * Software upgrade (menu 416): the installed version and the upgrade address the server gave.
 */
public class JQuoteGoUp extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuoteManager quote = QuoteManager.instance;
		String address = quote != null ? quote.contractCode : null;
		StringBuilder body = new StringBuilder();
		body.append("当前版本：").append(JMain.version).append('\n');
		body.append("升级地址：").append(address == null || address.length() == 0 ? "暂无" : address).append('\n');
		setInfoPage("软件升级", body);
	}
}
