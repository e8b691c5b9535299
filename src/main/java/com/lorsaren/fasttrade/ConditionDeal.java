package com.lorsaren.fasttrade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.model.ExtendedWarningRecord;
import com.garsanex.model.KLineData;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;

/**
 * Condition-order page (条件单), started with the extra "bTradeMenu": true from the trade menu,
 * false from the quote screen. It lists the condition orders of the session (QuoteManager
 * conditionRows, list type 1) in a ConditionOrderView, places a new one for the product on screen
 * (request 553) and cancels the selected one once confirmed (request 550); after each
 * acknowledgement (1152, 1156) the list is read again. Leaving asks first
 * (ConditionDealCloseListener).
 *
 * A new condition order travels in ExtendedWarningRecord as: type 1, code and name (UTF-16) of the
 * product, param the upper and option the lower trigger price with label their bits (1 upper,
 * 2 lower), detail the order price, remark the amount in hands, count the side (0 buy, 1 sell),
 * tag the days it stays valid.
 */
public class ConditionDeal extends ActivityInterface {

	/** list type of the condition orders in the 58 request and the 54/58 reply */
	private static final int LIST_CONDITIONS = 1;
	/** days a new condition order stays valid */
	private static final int VALID_DAYS = 30;

	/** opened from the quote screen (not from the trade menu) */
	boolean openedFromQuote;
	Panel panel;
	AlertDialog newDialog;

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
		addButton(buttons, "新建", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askNew();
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

	/**
	 * Deletes the selected order once the user confirms (request 550 with its serial number,
	 * column 8).
	 */
	private void cancelSelected() {
		String[] row = panel.controller.getSelectedRow();
		if (row == null) {
			MessageBox.show("请先选择一个条件单！");
			return;
		}
		final int serial;
		try {
			serial = Integer.parseInt(row[8].trim());
		} catch (Exception e) {
			MessageBox.show("该条件单不能撤销！");
			return;
		}
		new AlertDialog.Builder(this).setTitle("撤单")
				.setMessage("确定撤销条件单 " + serial + "（" + row[1] + "）？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						QuoteManager session = session();
						if (session != null) {
							MessageBox.show(86);
							session.sendRemove(serial);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/** The form of a new condition order for the product on screen. */
	private void askNew() {
		final KLineData record = currentRecord();
		if (record == null) {
			MessageBox.show("当前没有商品！");
			return;
		}
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText upper = addField(form, "上限价");
		final EditText lower = addField(form, "下限价");
		final EditText price = addField(form, "委托价");
		final EditText amount = addField(form, "数量");
		amount.setText("1");
		DialogInterface.OnClickListener send = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				placeOrder(record, upper.getText().toString(), lower.getText().toString(),
						price.getText().toString(), amount.getText().toString(),
						which == DialogInterface.BUTTON_NEUTRAL ? 1 : 0);
			}
		};
		newDialog = new AlertDialog.Builder(this).setTitle("新建条件单 - " + Codec.bytesToString(record.info.name))
				.setView(form).setPositiveButton("买入", send).setNeutralButton("卖出", send)
				.setNegativeButton("取消", null).show();
	}

	private EditText addField(LinearLayout form, String hint) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setSingleLine(true);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		form.addView(edit);
		return edit;
	}

	/** Checks the form and sends the new condition order (request 553). */
	private void placeOrder(KLineData record, String upperText, String lowerText, String priceText,
			String amountText, int side) {
		float upper = number(upperText);
		float lower = number(lowerText);
		float price = number(priceText);
		int amount = (int) number(amountText);
		if (upper <= 0 && lower <= 0) {
			MessageBox.show("请输入上限价或下限价！");
			return;
		}
		if (upper > 0 && lower > 0 && lower >= upper) {
			MessageBox.show("下限价应低于上限价！");
			return;
		}
		if (price <= 0) {
			MessageBox.show("请输入正确的价格！");
			return;
		}
		if (amount <= 0) {
			MessageBox.show("请输入正确的数量！");
			return;
		}
		QuoteManager session = session();
		if (session == null) {
			return;
		}
		ExtendedWarningRecord data = new ExtendedWarningRecord();
		data.type = LIST_CONDITIONS;
		System.arraycopy(record.info.key.code, 0, data.code, 0,
				Math.min(record.info.key.code.length, data.code.length));
		byte[] name = Codec.bytesToString(record.info.name).getBytes(StandardCharsets.UTF_16BE);
		System.arraycopy(name, 0, data.content, 0, Math.min(name.length, data.content.length));
		short flags = 0;
		if (upper > 0) {
			data.param = upper;
			flags |= 1;
		}
		if (lower > 0) {
			data.option = lower;
			flags |= 2;
		}
		data.label = flags;
		data.detail = price;
		data.remark = amount;
		data.count = (byte) side;
		data.tag = VALID_DAYS;
		MessageBox.show(86);
		session.sendQuoteRecord(data);
	}

	private static float number(String text) {
		try {
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	private static KLineData currentRecord() {
		QuoteManager session = session();
		if (session == null) {
			return null;
		}
		try {
			KLineData record = session.getCurrentRecord();
			return record != null && Codec.bytesToString(record.info.name).length() > 0 ? record : null;
		} catch (RuntimeException e) {
			return null;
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
	 * The table shows the session's rows when a reply came (hide waiting 87); an acknowledgement
	 * of a new or deleted order (1152, 1156) asks for the list again.
	 */
	@Override
	public void onMessage(int code) {
		super.onMessage(code);
		switch (code) {
		case 87:
			showRows();
			break;
		case 1152:
		case 1156:
			requestList();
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
