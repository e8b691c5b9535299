package com.lorsaren.system;

import android.os.Bundle;

import com.common.AppConfig;
import com.lorsaren.ActivityInterface;

/**
 * Personal settings (menus 424, 425): the stored start page and font size.
 */
public class JQuoteChildSetUp extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.get().startupConfig.load();
		String startName = AppConfig.get().startupConfig.startName;
		StringBuilder body = new StringBuilder();
		body.append("启动页：").append(startName == null || startName.length() == 0 ? "默认" : startName).append('\n');
		body.append("字体大小：").append(fontName(AppConfig.get().startupConfig.fontSize)).append('\n');
		setInfoPage("个性设置", body);
	}

	/**
	 * Setting 0 is 16 dp, 1 is 12 dp, 2 is 14 dp and 3 is 20 dp (as the quote view reads them).
	 */
	private static String fontName(int level) {
		switch (level) {
		case 0:
			return "标准";
		case 1:
			return "小";
		case 2:
			return "中";
		case 3:
			return "大";
		default:
			return "标准";
		}
	}
}
