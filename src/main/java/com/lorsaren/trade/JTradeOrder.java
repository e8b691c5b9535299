/*
 * Extends the FastTrade order page with a buy/sell selector placed second in its layout and a
 * bottom row for condition orders and trade logout. The selector calls setDirection with the same
 * type strings FastTrade uses and colours the chosen button.
 */
package com.lorsaren.trade;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorsaren.fasttrade.FastTrade;
import com.lorsaren.market.JMarketView;

/**
 * Trade page (交易), started by JMarketView.startPage(JTradeOrder.class, "", "", -1) once the
 * trade login is done. It lists and places orders the way FastTrade does (same form, confirm,
 * cancel and order list) and adds the choice of side (买入 / 卖出), the condition orders and
 * leaving the trade login.
 */
public class JTradeOrder extends FastTrade {

	private static final int SIDE_SELECTED = 0xff2f6fa8;
	private static final int SIDE_PLAIN = 0xff1c2b3a;

	Button buyButton;
	Button sellButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first child of the content frame is the root view that FastTrade's onCreate set, so
		// super.onCreate must run before this line.
		ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		LinearLayout sides = new LinearLayout(this);
		sides.setOrientation(LinearLayout.HORIZONTAL);
		buyButton = addButton(sides, "买入", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseSide("fastBuy");
			}
		});
		sellButton = addButton(sides, "卖出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseSide("fastSell");
			}
		});
		// Index 1 puts the side row directly below that root's first child.
		root.addView(sides, 1);

		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.HORIZONTAL);
		addButton(menu, "条件单", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JMarketView main = JMarketView.instance;
				if (main != null && main.quoteView != null) {
					main.quoteView.openConditionDeal(true);
				}
			}
		});
		addButton(menu, "退出交易", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// logout only sends a request while logged in; the page closes at once without
				// waiting for a reply.
				trade.logout();
				finish();
			}
		});
		root.addView(menu);
		// Starts on the buy side so that one button is highlighted when the page opens.
		chooseSide("fastBuy");
	}

	private void chooseSide(String type) {
		setDirection(type);
		boolean buy = "fastBuy".equals(type);
		buyButton.setBackgroundColor(buy ? SIDE_SELECTED : SIDE_PLAIN);
		sellButton.setBackgroundColor(buy ? SIDE_PLAIN : SIDE_SELECTED);
	}

	private Button addButton(LinearLayout parent, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setTextColor(0xffffffff);
		button.setOnClickListener(listener);
		// Zero width with weight 1 shares the row equally among its buttons.
		parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return button;
	}
}
