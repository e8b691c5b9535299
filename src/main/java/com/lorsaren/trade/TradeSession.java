package com.lorsaren.trade;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.common.AppConfig;
import com.garsanex.entity.QuoteInfo;
import com.garsanex.model.QuoteRecord;

/**
 * The trade login of JMarketView (its tradeSession) and the link to the trade server: login,
 * placing, cancelling and listing orders in TradeFrames. The requests run one after another on
 * one worker thread, so a list asked for after an order shows that order; each reply is handed
 * to its Listener on the UI thread. The server is the trade server record of the sign-in
 * (QuoteManager.tradeServer, see setServer), else AppConfig.tradeHost/tradePort.
 */
public final class TradeSession {

	/** Gets the reply of one request on the UI thread; a failed link gives result FAILED. */
	public interface Listener {
		void onReply(TradeFrame reply);
	}

	public boolean loggedIn = false;
	public String serverIndex = "";
	/** Granted trade function numbers, comma separated (for example "701"). */
	public String functionFlags = "";
	public QuoteInfo product;
	/** The fund account logged in, and the holder's name the server gave. */
	public String account = "";
	public String accountName = "";
	public String host = AppConfig.tradeHost;
	public int port = AppConfig.tradePort;

	private volatile String key = "";
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "trade-link");
			t.setDaemon(true);
			return t;
		}
	});

	public void setProduct(QuoteInfo product) {
		this.product = product;
	}

	/** Takes host and port from the sign-in's trade server record; null keeps the settings. */
	public void setServer(QuoteRecord record) {
		host = AppConfig.tradeHost;
		port = AppConfig.tradePort;
		if (record == null) {
			return;
		}
		if (record.host.trim().length() > 0) {
			host = record.host.trim();
		}
		try {
			port = Integer.parseInt(record.port.trim());
		} catch (NumberFormatException e) {
			// keep the setting
		}
	}

	public void login(final String account, String password, final Listener listener) {
		TradeFrame f = new TradeFrame(TradeFrame.LOGIN);
		f.account = account;
		f.password = password;
		send(f, new Listener() {
			@Override
			public void onReply(TradeFrame reply) {
				if (reply.ok()) {
					loggedIn = true;
					TradeSession.this.account = account;
					accountName = reply.account;
					functionFlags = reply.functions;
				}
				if (listener != null) {
					listener.onReply(reply);
				}
			}
		});
	}

	public void placeOrder(TradeOrder order, Listener listener) {
		TradeFrame f = new TradeFrame(TradeFrame.ORDER);
		f.orders = new TradeOrder[] { order };
		send(f, listener);
	}

	public void cancelOrder(int orderId, Listener listener) {
		TradeFrame f = new TradeFrame(TradeFrame.CANCEL);
		f.orderId = orderId;
		send(f, listener);
	}

	/** The account's orders, newest first. */
	public void listOrders(Listener listener) {
		send(new TradeFrame(TradeFrame.LIST), listener);
	}

	/** Leaves the trade login; the server forgets the session. */
	public void logout() {
		if (loggedIn) {
			send(new TradeFrame(TradeFrame.LOGOUT), null);
		}
		loggedIn = false;
		functionFlags = "";
	}

	private void send(final TradeFrame request, final Listener listener) {
		final String h = host;
		final int p = port;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				request.session = request.command == TradeFrame.LOGIN ? "" : key;
				TradeFrame reply;
				try {
					reply = exchange(h, p, request);
				} catch (IOException e) {
					reply = new TradeFrame(request.command);
					reply.result = TradeFrame.FAILED;
					reply.message = "无法连接交易服务器！";
				}
				if (request.command == TradeFrame.LOGIN && reply.ok()) {
					key = reply.session;
				} else if (request.command == TradeFrame.LOGOUT) {
					key = "";
				}
				final TradeFrame answer = reply;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (answer.result == TradeFrame.NOT_LOGGED_IN) {
							loggedIn = false;
						}
						if (listener != null) {
							listener.onReply(answer);
						}
					}
				});
			}
		});
	}

	private static TradeFrame exchange(String host, int port, TradeFrame request) throws IOException {
		int timeout = Math.max(1, AppConfig.timeout) * 1000;
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), timeout);
			s.setSoTimeout(timeout);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			request.writeTo(out);
			return TradeFrame.read(new DataInputStream(new BufferedInputStream(s.getInputStream())));
		} finally {
			s.close();
		}
	}
}
