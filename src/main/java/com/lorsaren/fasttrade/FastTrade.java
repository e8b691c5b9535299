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
import java.util.Arrays;
import java.util.List;

import com.b.chart.QuoteManager;
import com.garsanex.entity.QuoteInfo;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.trade.TradeFrame;
import com.lorsaren.trade.TradeOrder;
import com.lorsaren.trade.TradeSession;

/**
 * Fast trade page (快速交易), started by JMarketView.startPage(FastTrade.class, type, "", 0) with
 * type "fastBuy" or "fastSell". It shows the product to trade, a price and an amount field with
 * their step buttons, and the account's orders from the trade server (TradeSession of
 * JMarketView). An order is confirmed in a dialog (FastTradeConfirmListener /
 * FastTradeResetListener), then sent; its result shows and the order list is read again. A tap
 * on an open order asks to cancel it (FastTradeCancelConfirmListener /
 * FastTradeCancelDialogListener); a long press asks to clear the list shown
 * (FastTradeClearListener).
 */
public class FastTrade extends ActivityInterface {

	/** shown in the price field until a price is chosen */
	static String priceHint = "对手价";

	EditText priceEdit;
	EditText amountEdit;
	View loadingLayout;
	/** price step in units of the price's last decimal (the product's tick) */
	int priceStep = 1;
	/** the order list may be cleared */
	boolean shouldClear;
	/** the account's orders (TradeOrder), newest first */
	List items = new ArrayList();
	OrderAdapter adapter;

	protected TradeSession trade;
	private TextView productView;
	private String direction = "fastBuy";
	private QuoteInfo product;
	private ListView orderList;
	private AlertDialog confirmDialog;
	/** the confirm dialog is open: the next submitOrder places the order */
	private boolean pendingConfirm;
	private OrderInfoHolder pendingOrder;

	/** Shows the result of an order or a cancel and takes the waiting indicator down. */
	private final TradeSession.Listener resultListener = new TradeSession.Listener() {
		@Override
		public void onReply(TradeFrame reply) {
			MessageBox.show(87);
			MessageBox.show(reply.message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fasttrade);
		JMarketView main = JMarketView.instance;
		trade = main != null ? main.tradeSession : new TradeSession();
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
	 * Takes the product selected on screen and its quote again, fills the form and reads the
	 * order list from the trade server (the loading line shows until it comes).
	 */
	public void reload() {
		JMarketView main = JMarketView.instance;
		product = trade.product;
		QuoteManager session = main != null ? main.session : null;
		if (session != null) {
			QuoteInfo fresh = null;
			try {
				fresh = session.buildQuoteInfo();
			} catch (RuntimeException e) {
				// no quote yet: the trade session's product stays
			}
			if (fresh != null) {
				product = fresh;
				trade.setProduct(fresh);
			}
		}
		priceStep = 1;
		if (product != null && session != null) {
			try {
				int step = session.findPriceStep(product.name, Integer.parseInt(product.productId.trim()));
				if (step > 0) {
					priceStep = step;
				}
			} catch (RuntimeException e) {
				// no price levels for the product: one unit of the last decimal
			}
		}
		showTitle();
		priceEdit.setText(priceHint);
		refreshOrders();
	}

	/** "fastBuy" or "fastSell": the side of the next order. */
	protected void setDirection(String type) {
		direction = type;
		showTitle();
		priceEdit.setText(priceHint);
	}

	private void showTitle() {
		String side = isBuy() ? "买入" : "卖出";
		if (product != null) {
			productView.setText(product.name.trim() + " " + side);
		} else {
			productView.setText("快速交易 " + side);
		}
	}

	boolean isBuy() {
		return !"fastSell".equals(direction);
	}

	/** Asks the trade server for the account's orders. */
	void refreshOrders() {
		loadingLayout.setVisibility(View.VISIBLE);
		trade.listOrders(new TradeSession.Listener() {
			@Override
			public void onReply(TradeFrame reply) {
				loadingLayout.setVisibility(View.GONE);
				if (!reply.ok()) {
					MessageBox.show(reply.message);
					return;
				}
				items.clear();
				items.addAll(Arrays.asList(reply.orders));
				adapter.reset();
			}
		});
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
		TradeOrder order = (TradeOrder) items.get(position);
		if (order.status == TradeOrder.CANCELLED) {
			MessageBox.show("该委托已撤销！");
			return;
		}
		adapter.selected = position;
		adapter.notifyDataSetChanged();
		new AlertDialog.Builder(this).setTitle("撤单")
				.setMessage("撤销委托 " + order.id + "：" + order.name + " " + order.directionText() + " "
						+ order.price + " × " + order.amount + "？")
				.setPositiveButton("确定", new FastTradeCancelConfirmListener(this))
				.setNegativeButton("取消", new FastTradeCancelDialogListener(this)).setCancelable(false).show();
	}

	private void askClear() {
		shouldClear = items.size() > 0;
		new AlertDialog.Builder(this).setTitle("委托记录").setMessage("清空委托记录？")
				.setPositiveButton("确定", new FastTradeClearListener(this))
				.setNegativeButton("取消", new FastTradeCancelDialogListener(this)).show();
	}

	/* ------------------------------------------------ accessors the listeners call */

	/** The price field still shows the hint: put the counter price there instead. */
	static void showCounterPrice(FastTrade ft) {
		ft.priceEdit.setText(ft.counterPrice());
		ft.priceEdit.setSelection(ft.priceEdit.getText().length());
	}

	/** The price an empty price field starts from. */
	static String counterPriceOf(FastTrade ft) {
		return ft.counterPrice();
	}

	/** Whether the text is a price (a number above 0). */
	static boolean isValidPrice(String text) {
		return isPrice(text);
	}

	/** "对手价": back to the counter price. */
	static void resetToCounterPrice(FastTrade ft) {
		showCounterPrice(ft);
	}

	/**
	 * Order: the first call checks the form and asks for confirmation; the call from the confirm
	 * dialog sends the order to the trade server.
	 */
	static void submitOrder(FastTrade ft) {
		if (ft.pendingConfirm && ft.pendingOrder != null) {
			ft.pendingConfirm = false;
			TradeOrder order = new TradeOrder();
			order.code = ft.pendingOrder.orderCode;
			order.name = ft.pendingOrder.orderName;
			order.price = ft.pendingOrder.orderPrice;
			order.amount = Integer.parseInt(ft.pendingOrder.orderAmount);
			order.direction = "卖出".equals(ft.pendingOrder.orderDirection) ? TradeOrder.SELL : TradeOrder.BUY;
			ft.pendingOrder = null;
			ft.trade.placeOrder(order, ft.resultListener);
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
		if (!isValidPrice(price)) {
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
	static void dismissKeyboard(FastTrade ft) {
		ft.hideKeyboard();
	}

	/** Closes the confirm dialog. */
	static void closeConfirmDialog(FastTrade ft) {
		if (ft.confirmDialog != null && ft.confirmDialog.isShowing()) {
			ft.confirmDialog.dismiss();
		}
		ft.confirmDialog = null;
	}

	/**
	 * After an order action: cancels the order chosen in the list (the cancel dialog), then reads
	 * the order list again.
	 */
	static void cancelSelectedAndRefresh(FastTrade ft) {
		int selected = ft.adapter.selected;
		if (selected >= 0 && selected < ft.items.size()) {
			TradeOrder order = (TradeOrder) ft.items.get(selected);
			MessageBox.show(86);
			ft.trade.cancelOrder(order.id, ft.resultListener);
		}
		ft.adapter.reset();
		ft.refreshOrders();
	}

	/** The order was not confirmed: the form stays as it was. */
	static void dropPendingOrder(FastTrade ft) {
		ft.pendingConfirm = false;
		ft.pendingOrder = null;
	}

	/** After the list shown was cleared. */
	static void onListCleared(FastTrade ft) {
		ft.shouldClear = false;
		MessageBox.show("委托记录已清空");
	}

	/**
	 * The orders: number, name, direction, price and amount, status; the selected row is marked.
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
			TradeOrder order = (TradeOrder) owner.items.get(position);
			row.setText(order.id + "  " + order.name + "  " + order.directionText() + "  " + order.price + " × "
					+ order.amount + "  " + order.statusText() + "  " + order.time);
			if (order.status == TradeOrder.CANCELLED) {
				row.setTextColor(Color.GRAY);
			} else {
				row.setTextColor(order.direction == TradeOrder.BUY ? Color.RED : Color.GREEN);
			}
			row.setBackgroundColor(position == selected ? 0xff414141 : Color.TRANSPARENT);
			return row;
		}
	}
}
