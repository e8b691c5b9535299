/*
 * Shows a risk notice whose title, text and follow-up code come from the starting intent, relabels
 * the back button 不同意 and adds a 同意 button beside it. Agreeing records the confirmation in
 * AppConfig and reopens, on the main quote view, the action that asked for the notice.
 */
package com.lorsaren.trade;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.AppConfig;
import com.lorsaren.ActivityInterface;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

/**
 * Risk notice page (风险提示), started by JMarketView.startPage(JDialog.class, title, text, code).
 * "同意" marks the notice as read and goes on with what asked for it: code 100 fast buy, 101 fast
 * sell, 102 condition orders, 0 the trade menu (menu 400). "不同意" just closes the page.
 */
public class JDialog extends ActivityInterface {

	public static final int CODE_TRADE = 0;
	public static final int CODE_FAST_BUY = 100;
	public static final int CODE_FAST_SELL = 101;
	public static final int CODE_CONDITION = 102;

	private int code;
	Button agreeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(EXTRA_TEXT);
		String text = getIntent().getStringExtra(EXTRA_TEXT2);
		// An intent without a code falls back to CODE_TRADE, so agreeing then opens the trade
		// menu.
		code = getIntent().getIntExtra(EXTRA_CODE, CODE_TRADE);
		setInfoPage(title != null ? title : "风险提示:", text != null ? text : "");

		Button back = (Button) findViewById(com.lorsaren.jinriqihuo.R.id.btnPageBack);
		back.setText("不同意");
		Button agree = new Button(this);
		agree.setText("同意");
		agreeButton = agree;
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agree();
			}
		});
		ViewGroup parent = (ViewGroup) back.getParent();
		// Inserting at the back button's index puts 同意 directly before 不同意 in the same parent.
		parent.addView(agree, parent.indexOfChild(back), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void agree() {
		AppConfig.riskConfirmed = true;
		finish();
		JMarketView main = JMarketView.instance;
		JViewQuote view = main != null ? main.quoteView : null;
		// Without the main market view or its quote view, the confirmation is still kept but
		// nothing is opened.
		if (view == null) {
			return;
		}
		switch (code) {
		case CODE_FAST_BUY:
			view.openTradeAction("fastBuy");
			break;
		case CODE_FAST_SELL:
			view.openTradeAction("fastSell");
			break;
		case CODE_CONDITION:
			view.openConditionDeal(false);
			break;
		// Any code other than 100 to 102, including 0, opens menu 400.
		default:
			view.onMenuItemSelected(main, 400);
			break;
		}
	}
}
