/*
 * Builds the about page's text from the app name resource, the running version in JMain.version
 * and a fixed feature summary, then shows it through setInfoPage under the title 关于.
 */
package com.lorsaren.system;

import android.os.Bundle;

import com.lorsaren.ActivityInterface;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;

/**
 * About the product (menu 422): its name and version.
 */
public class JProductAbout extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder body = new StringBuilder();
		body.append(getString(R.string.app_name)).append('\n');
		body.append("版本：").append(JMain.version).append('\n');
		body.append("期货行情客户端：自选、板块行情、主力行情、分时、K线、成交明细、期货期权、资讯、预警与条件单。");
		setInfoPage("关于", body);
	}
}
