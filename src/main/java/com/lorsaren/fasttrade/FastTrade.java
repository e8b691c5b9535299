package com.lorsaren.fasttrade;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.b.chart.QuoteManager;
import com.garsanex.entity.QuoteInfo;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

/**
 * Fast trade page (快速交易), started by JMarketView.startPage(FastTrade.class, type, "", 0) with
 * type "fastBuy" or "fastSell". It shows the product of the trade session, a price and an amount
 * field with their step buttons, and the orders placed from this page. An order is confirmed in
 * a dialog (FastTradeConfirmListener / FastTradeResetListener); a tap on an order asks to cancel
 * it (FastTradeCancelConfirmListener / FastTradeCancelDialogListener); a long press asks to clear
 * the list (FastTradeClearListener).
 */
public class FastTrade extends ActivityInterface {

	/** shown in the price field until a price is chosen */
	static String priceHint = "对手价";

	EditText priceEdit;
	EditText amountEdit;
	View loadingLayout;
	/** price step in units of the price's last decimal */
	int priceStep = 1;
	/** the order list may be cleared */
	boolean shouldClear;
	/** placed orders (OrderInfoHolder), newest first */
	List items = new ArrayList();
	OrderAdapter adapter;

	private String direction = "fastBuy";
	private QuoteInfo product;
	private TextView productView;
	private ListView orderList;
	private AlertDialog confirmDialog;
	/** the confirm dialog is open: the next access$700 places the order */
	private boolean pendingConfirm;
	private OrderInfoHolder pendingOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fasttrade);
		String type = getIntent().getStringExtra(EXTRA_TEXT);
		if (type != null && type.length() > 0) {
			direction = type;
		}
		productView = (TextView) findViewById(R.id.tvTradeProduct);
		priceEdit = (EditText) findViewById(R.id.etQPrice);
		amountEdit = (EditText) findViewById(R.id.etQAmount);
		loadingLayout = findViewById(R.id.layoutQuickTradeLoading);
		orderList = (ListView) findViewById(R.id.lvQuickTradeOrders);

		FastTradeClickListener click = new FastTradeClickListener(this);
		int[] ids = { R.id.btnTradeCancel, R.id.btnQuickTradeRefresh, R.id.tvTradeProduct,
				R.id.btnQPriceDec, R.id.btnQPriceInc, R.id.btnQDefaultPrice, R.id.btnQAmountDec,
				R.id.btnQAmountInc, R.id.btnQOrder, R.id.etQPrice };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(click);
		}
		priceEdit.setOnTouchListener(new FastTradePriceTouchListener(this));
		orderList.setOnTouchListener(new FastTradeFocusListener(this));

		adapter = new OrderAdapter(this);
		orderList.setAdapter(adapter);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				askCancel(position);
			}
		});
		orderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askClear();
				return true;
			}
		});

		amountEdit.setText("1");
		reload();
		if (product == null) {
			new AlertDialog.Builder(this).setTitle("快速交易").setMessage("当前没有可交易的商品！")
					.setPositiveButton("确定", new FastTradeFinishListener(this))
					.setCancelable(false).show();
		}
	}

	/**
	 * Takes the product and its quote from the trade session again and fills the form.
	 */
	public void reload() {
		JMarketView main = JMarketView.instance;
		product = null;
		if (main != null) {
			product = main.tradeSession.product;
			QuoteManager session = main.session;
			if (session != null) {
				QuoteInfo fresh = session.buildQuoteInfo();
				if (fresh != null && (product == null || product.code.equals(fresh.code))) {
					product = fresh;
				}
			}
		}
		String side = isBuy() ? "买入" : "卖出";
		if (product != null) {
			productView.setText(product.name.trim() + " " + side);
			priceStep = 1;
		} else {
			productView.setText("快速交易 " + side);
		}
		priceEdit.setText(priceHint);
		loadingLayout.setVisibility(View.GONE);
	}

	boolean isBuy() {
		return !"fastSell".equals(direction);
	}

	/** The counter price: the ask price to buy, the bid price to sell, else the last price. */
	private String counterPrice() {
		if (product == null) {
			return "";
		}
		String price = isBuy() ? product.askPrice : product.bidPrice;
		if (!isPrice(price)) {
			price = product.lastPrice;
		}
		return isPrice(price) ? price.trim() : "";
	}

	private static boolean isPrice(String text) {
		if (text == null) {
			return false;
		}
		try {
			return Double.parseDouble(text.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	private void askCancel(int position) {
		if (position < 0 || position >= items.size()) {
			return;
		}
		OrderInfoHolder order = (OrderInfoHolder) items.get(position);
		adapter.selected = position;
		adapter.notifyDataSetChanged();
		new AlertDialog.Builder(this).setTitle("撤单")
				.setMessage("撤销委托 " + order.orderName + " " + order.orderPrice + " × " + order.orderAmount + "？")
				.setPositiveButton("确定", new FastTradeCancelConfirmListener(this))
				.setNegativeButton("取消", new FastTradeCancelDialogListener(this)).show();
	}

	private void askClear() {
		shouldClear = items.size() > 0;
		new AlertDialog.Builder(this).setTitle("委托记录").setMessage("清空委托记录？")
				.setPositiveButton("确定", new FastTradeClearListener(this))
				.setNegativeButton("取消", new FastTradeCancelDialogListener(this)).show();
	}

	/* ------------------------------------------------ accessors the listeners call */

	/** The price field still shows the hint: put the counter price there instead. */
	static void access$100(FastTrade ft) {
		ft.priceEdit.setText(ft.counterPrice());
		ft.priceEdit.setSelection(ft.priceEdit.getText().length());
	}

	/** The price an empty price field starts from. */
	static String access$200(FastTrade ft) {
		return ft.counterPrice();
	}

	/** Whether the text is a price (a number above 0). */
	static boolean access$300(String text) {
		return isPrice(text);
	}

	/** "对手价": back to the counter price. */
	static void access$600(FastTrade ft) {
		access$100(ft);
	}

	/**
	 * Order: the first call checks the form and asks for confirmation; the call from the confirm
	 * dialog places the order.
	 */
	static void access$700(FastTrade ft) {
		if (ft.pendingConfirm && ft.pendingOrder != null) {
			ft.pendingConfirm = false;
			ft.pendingOrder.orderDirection = ft.isBuy() ? "买入" : "卖出";
			ft.items.add(0, ft.pendingOrder);
			ft.pendingOrder = null;
			ft.shouldClear = true;
			return;
		}
		if (ft.product == null) {
			MessageBox.show("当前没有可交易的商品！");
			return;
		}
		String price = ft.priceEdit.getText().toString().trim();
		if (price.equals(priceHint)) {
			price = ft.counterPrice();
		}
		if (!isPrice(price)) {
			MessageBox.show("请输入正确的价格！");
			return;
		}
		int amount;
		try {
			amount = Integer.parseInt(ft.amountEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0) {
			MessageBox.show("请输入正确的数量！");
			return;
		}
		OrderInfoHolder order = new OrderInfoHolder(ft);
		order.orderCode = ft.product.code.trim();
		order.orderName = ft.product.name.trim();
		order.orderPrice = price;
		order.orderAmount = String.valueOf(amount);
		order.orderDirection = ft.isBuy() ? "买入" : "卖出";
		ft.pendingOrder = order;
		ft.pendingConfirm = true;
		ft.confirmDialog = new AlertDialog.Builder(ft).setTitle("确认委托")
				.setMessage(order.orderName + "\n" + order.orderDirection + " " + order.orderAmount + " 手\n价格 "
						+ order.orderPrice)
				.setPositiveButton("确定", new FastTradeConfirmListener(ft))
				.setNegativeButton("取消", new FastTradeResetListener(ft)).setCancelable(false).show();
	}

	/** Touch outside the fields: the keyboard goes away. */
	static void access$1000(FastTrade ft) {
		ft.hideKeyboard();
	}

	/** Closes the confirm dialog. */
	static void access$1100(FastTrade ft) {
		if (ft.confirmDialog != null && ft.confirmDialog.isShowing()) {
			ft.confirmDialog.dismiss();
		}
		ft.confirmDialog = null;
	}

	/**
	 * After an order action: cancels the order selected in the list (cancel dialog), then shows
	 * the list again and takes the waiting indicator down.
	 */
	static void access$1300(FastTrade ft) {
		int selected = ft.adapter.selected;
		if (selected >= 0 && selected < ft.items.size()) {
			OrderInfoHolder order = (OrderInfoHolder) ft.items.get(selected);
			order.orderDirection = order.orderDirection.replace("（已撤）", "") + "（已撤）";
		}
		ft.adapter.reset();
		MessageBox.show(87);
	}

	/** The order was not confirmed: the form stays as it was. */
	static void access$1400(FastTrade ft) {
		ft.pendingConfirm = false;
		ft.pendingOrder = null;
	}

	/** After the list was cleared. */
	static void access$1800(FastTrade ft) {
		ft.shouldClear = false;
		MessageBox.show("委托记录已清空");
	}

	/**
	 * The placed orders: name, direction, price and amount; the selected row is marked.
	 */
	static final class OrderAdapter extends BaseAdapter {

		private final FastTrade owner;
		/** the row chosen for cancelling, -1 none */
		int selected = -1;

		OrderAdapter(FastTrade owner) {
			this.owner = owner;
		}

		/** Drops the selection. */
		void reset() {
			selected = -1;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return owner.items.size();
		}

		@Override
		public Object getItem(int position) {
			return owner.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(owner);
			row.setPadding(12, 10, 12, 10);
			row.setTextSize(16);
			OrderInfoHolder order = (OrderInfoHolder) owner.items.get(position);
			row.setText(order.orderName + "  " + order.orderDirection + "  " + order.orderPrice + " × "
					+ order.orderAmount);
			row.setTextColor(order.orderDirection.startsWith("买") ? Color.RED : Color.GREEN);
			row.setBackgroundColor(position == selected ? 0xff414141 : Color.TRANSPARENT);
			return row;
		}
	}
}
