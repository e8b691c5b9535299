package com.lorsaren.trade;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.entity.QuoteInfo;
import com.lorsaren.ActivityInterface;
import com.lorsaren.fasttrade.FastTrade;
import com.lorsaren.market.JMarketView;

/**
 * Trade menu page (交易), started by JMarketView.startPage(JTradeOrder.class, "", "", -1) once the
 * trade login is done: the product of the trade session and the ways to trade it (fast buy, fast
 * sell, condition orders), and leaving the trade login.
 */
public class JTradeOrder extends ActivityInterface {

	private TextView productView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		root.setBackgroundColor(0xff000000);

		TextView title = new TextView(this);
		title.setText("交易");
		title.setTextSize(20);
		title.setTextColor(0xffffffff);
		root.addView(title);

		productView = new TextView(this);
		productView.setTextSize(18);
		productView.setTextColor(0xffffff00);
		productView.setPadding(0, 16, 0, 16);
		root.addView(productView);

		addButton(root, "快速买入", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFastTrade("fastBuy");
			}
		});
		addButton(root, "快速卖出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFastTrade("fastSell");
			}
		});
		addButton(root, "条件单", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JMarketView main = JMarketView.instance;
				if (main != null && main.quoteView != null) {
					main.quoteView.openConditionDeal(true);
				}
			}
		});
		addButton(root, "退出交易", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JMarketView main = JMarketView.instance;
				if (main != null) {
					main.tradeSession.loggedIn = false;
				}
				finish();
			}
		});
		addButton(root, "返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JMarketView main = JMarketView.instance;
		QuoteInfo product = main != null ? main.tradeSession.product : null;
		productView.setText(product != null ? product.name.trim() + "  " + product.lastPrice.trim()
				: "当前没有商品！");
	}

	private void addButton(LinearLayout root, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void openFastTrade(String type) {
		JMarketView main = JMarketView.instance;
		if (main != null) {
			main.startPage(FastTrade.class, type, "", 0);
		}
	}
}
