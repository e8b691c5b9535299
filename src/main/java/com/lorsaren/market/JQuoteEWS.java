package com.lorsaren.market;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.b.chart.QuoteManager;
import com.common.Codec;
import com.garsanex.model.KLineData;
import com.garsanex.model.Protocol;
import com.garsanex.model.WarningRecord;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;

/**
 * Price warnings (预警) of the current product, started by JMarketView.startPage(JQuoteEWS.class,
 * 481). It lists the alarms the server keeps (request 58 list type 2, reply 54/58 → showAlarms)
 * and sets a new one from an upper and a lower price (request 551 → onWarningStored with the
 * stored record). "条件单" shows the condition orders instead (request 58 list type 1, reply
 * 54/58 → showConditions).
 */
public class JQuoteEWS extends ActivityInterface {

	/** list type of the price alarms in the 58 request and the 54/58 reply */
	private static final int LIST_ALARMS = 2;
	private static final int LIST_CONDITIONS = 1;
	/** threshold bits of WarningRecord.label: 1 upper price, 2 lower price */
	private static final int FLAG_UPPER = 1;
	private static final int FLAG_LOWER = 2;
	/** days a new warning stays valid */
	private static final int VALID_DAYS = 30;

	/** the page on screen, null when none */
	public static JQuoteEWS instance;

	/** the alarm / condition list; null until the page is built */
	public ListView table;

	private final ArrayList<String> lines = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private EditText upperEdit;
	private EditText lowerEdit;
	private TextView titleView;
	private QuoteManager session;
	/** the list shown (and asked for last): the alarms, else the condition orders */
	private boolean showingAlarms = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JMarketView main = JMarketView.instance;
		session = main != null ? main.session : QuoteManager.instance;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xff000000);

		titleView = new TextView(this);
		titleView.setTextSize(20);
		titleView.setTextColor(0xffffffff);
		titleView.setPadding(12, 12, 12, 12);
		titleView.setText("预警设置 - " + productName());
		root.addView(titleView);

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.HORIZONTAL);
		upperEdit = addPriceField(form, "上限价");
		lowerEdit = addPriceField(form, "下限价");
		Button set = new Button(this);
		set.setText("设置");
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setWarning();
			}
		});
		form.addView(set);
		root.addView(form);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button[] buttons = addButtonRow(root, true, "刷新", "条件单");
		buttons[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAlarms();
			}
		});
		buttons[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestConditions();
			}
		});
		setContentView(root);

		table = list;
		instance = this;
		if (session != null && session.alarmRows != null) {
			fill(session.alarmRows, true);
		}
		requestAlarms();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		table = null;
		super.onDestroy();
	}

	private EditText addPriceField(LinearLayout parent, String hint) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setSingleLine(true);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		parent.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return edit;
	}

	private KLineData currentRecord() {
		if (session == null) {
			return null;
		}
		try {
			return session.getCurrentRecord();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String productName() {
		KLineData record = currentRecord();
		return record != null ? Codec.bytesToString(record.info.name) : "";
	}

	/** Asks for the alarms of the current product (request 58, list type 2). */
	private void requestAlarms() {
		KLineData record = currentRecord();
		if (session == null || record == null) {
			return;
		}
		showingAlarms = true;
		MessageBox.show(86);
		session.sendTextRequest(LIST_ALARMS, Codec.encode(record.info.key.codeText()));
	}

	/** Asks for the condition orders (request 58, list type 1). */
	private void requestConditions() {
		if (session == null) {
			return;
		}
		showingAlarms = false;
		MessageBox.show(86);
		session.sendTextRequest(LIST_CONDITIONS, Codec.encode(""));
	}

	/** Sends a new warning for the current product (request 551). */
	private void setWarning() {
		KLineData record = currentRecord();
		if (session == null || record == null) {
			MessageBox.show("当前没有商品！");
			return;
		}
		float upper = parsePrice(upperEdit.getText().toString());
		float lower = parsePrice(lowerEdit.getText().toString());
		if (upper <= 0 && lower <= 0) {
			MessageBox.show("请输入上限价或下限价！");
			return;
		}
		if (upper > 0 && lower > 0 && lower >= upper) {
			MessageBox.show("下限价应低于上限价！");
			return;
		}
		WarningRecord data = new WarningRecord();
		System.arraycopy(record.info.key.code, 0, data.code, 0,
				Math.min(record.info.key.code.length, data.code.length));
		byte[] name = Codec.bytesToString(record.info.name).getBytes(StandardCharsets.UTF_16BE);
		System.arraycopy(name, 0, data.content, 0, Math.min(name.length, Protocol.nameLength));
		short flags = 0;
		if (upper > 0) {
			data.param = upper;
			flags |= FLAG_UPPER;
		}
		if (lower > 0) {
			data.option = lower;
			flags |= FLAG_LOWER;
		}
		data.label = flags;
		data.tag = VALID_DAYS;
		MessageBox.show(86);
		session.sendRecordRequest(data);
	}

	private static float parsePrice(String text) {
		try {
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/** The price alarms (QuoteManager alarmRows: time, name, price, condition, status, amount). */
	public void showAlarms(final String[][] rows) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fill(rows, true);
				MessageBox.show(87);
			}
		});
	}

	/**
	 * The condition orders (QuoteManager conditionRows: code, name, upper, lower, condition, kind,
	 * valid until, amount, number, price).
	 */
	public void showConditions(final String[][] rows) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fill(rows, false);
				MessageBox.show(87);
			}
		});
	}

	/** The server stored the warning it was sent; the list is read again. */
	public void onWarningStored(WarningRecord record) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				upperEdit.setText("");
				lowerEdit.setText("");
				MessageBox.show("预警设置成功！");
				requestAlarms();
			}
		});
	}

	private void fill(String[][] rows, boolean alarms) {
		lines.clear();
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				String[] r = rows[i];
				if (r == null) {
					continue;
				}
				if (alarms) {
					lines.add(text(r, 1) + "  " + text(r, 2) + "  " + text(r, 3) + " " + text(r, 4) + "\n" + text(r, 0));
				} else {
					lines.add(text(r, 1) + "  " + text(r, 2) + "/" + text(r, 3) + "  " + text(r, 7) + "手  "
							+ text(r, 6));
				}
			}
		}
		if (lines.isEmpty()) {
			lines.add(alarms ? "没有预警" : "没有条件单");
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A reply to the list request came (hide waiting 87): the session's rows of the list asked
	 * for are shown, also when no update (51) follows them.
	 */
	@Override
	public void onMessage(int code) {
		super.onMessage(code);
		if (code == 87 && session != null) {
			fill(showingAlarms ? session.alarmRows : session.conditionRows, showingAlarms);
		}
	}

	private static String text(String[] row, int i) {
		return i < row.length && row[i] != null ? row[i].trim() : "";
	}
}
