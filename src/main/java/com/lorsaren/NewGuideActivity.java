/*
 * Shows the new-user guide as a fixed info page: a title and six numbered tips, with no state or
 * input of its own.
 */
package com.lorsaren;

import android.os.Bundle;

/**
 * New-user guide (menu 426).
 */
public class NewGuideActivity extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each tip ends with a blank line, so the tips show as separate paragraphs.
		String body = "1. 首页列出自选行情、主力行情、各交易所板块、资讯中心和市场中心，点击进入。\n\n"
				+ "2. 底部标签依次为自选、分时、K线、资讯；“菜单”打开当前页面的功能菜单。\n\n"
				+ "3. 在行情列表中长按或再次点选合约，可弹出快捷工具条：快买、快卖、条件单、预警、加/删自选。\n\n"
				+ "4. 菜单中的“商品搜索”可按代码或字母查找合约。\n\n"
				+ "5. 分时和K线图中左右移动查看数据，上下切换合约或指标。\n\n"
				+ "6. 按返回键回到上一级页面，在首页按返回键退出程序。";
		setInfoPage("新手指引", body);
	}
}
