package com.lorsaren.fasttrade;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.Codec;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;

/**
 * Condition-order page (条件单), started with the extra "bTradeMenu": true from the trade menu,
 * false from the quote screen. It lists the condition orders of the session (QuoteManager
 * conditionRows, list type 1) in a ConditionOrderView and cancels the selected one. Leaving asks
 * first (ConditionDealCloseListener).
 */
public class ConditionDeal extends ActivityInterface {

	/** list type of the condition orders in the 58 request and the 54/58 reply */
	private static final int LIST_CONDITIONS = 1;

	/** opened from the quote screen (not from the trade menu) */
	boolean openedFromQuote;
	Panel panel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openedFromQuote = !getIntent().getBooleanExtra("bTradeMenu", false);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xff000000);

		TextView title = new TextView(this);
		title.setText("条件单");
		title.setTextSize(20);
		title.setTextColor(0xffffffff);
		title.setPadding(12, 12, 12, 12);
		root.addView(title);

		panel = new Panel(new ConditionOrderView(this));
		root.addView(panel.controller, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		addButton(buttons, "刷新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestList();
			}
		});
		addButton(buttons, "撤单", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSelected();
			}
		});
		addButton(buttons, "返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askClose();
			}
		});
		root.addView(buttons);
		setContentView(root);

		JMarketView main = JMarketView.instance;
		if (main != null) {
			main.orderState.active = true;
		}
		AppConfig.conditionOrderOpen = true;
		panel.active = true;
		showRows();
		requestList();
	}

	private void addButton(LinearLayout parent, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}

	private static QuoteManager session() {
		JMarketView main = JMarketView.instance;
		return main != null ? main.session : QuoteManager.instance;
	}

	/** Asks the quote server for the condition orders (request 58, list type 1). */
	private void requestList() {
		QuoteManager session = session();
		if (session == null) {
			return;
		}
		MessageBox.show(86);
		session.sendTextRequest(LIST_CONDITIONS, Codec.encode(""));
	}

	private void showRows() {
		QuoteManager session = session();
		panel.controller.setRows(session != null ? session.conditionRows : null);
	}

	/** Deletes the selected order (request 550 with its serial number, column 8). */
	private void cancelSelected() {
		String[] row = panel.controller.getSelectedRow();
		if (row == null) {
			MessageBox.show("请先选择一个条件单！");
			return;
		}
		QuoteManager session = session();
		int serial;
		try {
			serial = Integer.parseInt(row[8].trim());
		} catch (Exception e) {
			MessageBox.show("该条件单不能撤销！");
			return;
		}
		if (session != null) {
			MessageBox.show(86);
			session.sendRemove(serial);
		}
	}

	private void askClose() {
		new AlertDialog.Builder(this).setTitle("条件单").setMessage("确定退出条件单？")
				.setPositiveButton("确定", new ConditionDealCloseListener(this))
				.setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			askClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The list is read again whenever the session reports on a request (hide waiting 87,
	 * condition results 1152/1156).
	 */
	@Override
	public void onMessage(int code) {
		super.onMessage(code);
		switch (code) {
		case 87:
		case 1152:
		case 1156:
			showRows();
			break;
		default:
			break;
		}
	}

	/**
	 * The order list of the page and whether the page is in use.
	 */
	static final class Panel {
		final ConditionOrderView controller;
		boolean active;

		Panel(ConditionOrderView controller) {
			this.controller = controller;
		}
	}
}
