package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lorsaren.trade.TradeFrame;
import com.lorsaren.trade.TradeOrder;

/**
 * Stand-in for the broker's trade server, on 127.0.0.1 at the app's tradePort setting (default
 * 18004). One TradeFrame request and its reply per connection, read and written through the
 * app's own TradeFrame and TradeOrder. It keeps its own fund accounts (ACCOUNTS) and each
 * account's orders: a login with the right password gets a session key and the account's trade
 * functions (701 condition orders, granted to 100001 only); an order is checked (code, price above 0, amount above 0), numbered
 * and kept as 已报; a cancel marks the account's open order 已撤; a list gives the account's
 * orders, newest first. Requests with an unknown session key are refused as not logged in.
 */
public final class TradeServer {

	/** Fund account, trade password, holder's name, granted trade functions. */
	public static final String[][] ACCOUNTS = { { "100001", "111111", "王明", "701" },
			{ "100002", "222222", "李华", "" } };

	private static TradeServer running;

	private final ServerSocket server;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, List<TradeOrder>> orders = new HashMap<String, List<TradeOrder>>();
	private int nextOrder = 1;
	private int nextSession = 1;

	public TradeServer(int port) throws IOException {
		server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
		daemon("trade-stub", new Runnable() {
			@Override
			public void run() {
				accept();
			}
		});
	}

	/** Starts the stand-in at the port (0 picks a free one) unless one runs already. */
	public static synchronized TradeServer start(int port) throws IOException {
		if (running == null) {
			running = new TradeServer(port);
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.close();
			running = null;
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				daemon("trade-stub-client", new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			TradeFrame request = TradeFrame.read(new DataInputStream(new BufferedInputStream(s.getInputStream())));
			TradeFrame reply;
			synchronized (this) {
				reply = answer(request);
			}
			reply.command = request.command;
			reply.writeTo(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private TradeFrame answer(TradeFrame request) {
		if (request.command == TradeFrame.LOGIN) {
			for (String[] a : ACCOUNTS) {
				if (a[0].equals(request.account.trim()) && a[1].equals(request.password)) {
					TradeFrame reply = new TradeFrame();
					reply.session = "T" + (nextSession++) + "-" + a[0];
					sessions.put(reply.session, a[0]);
					reply.account = a[2];
					reply.functions = a[3];
					reply.message = "交易登录成功！";
					return reply;
				}
			}
			return refuse(TradeFrame.REFUSED, "资金账号或交易密码错误！");
		}
		String account = sessions.get(request.session);
		if (account == null) {
			return refuse(TradeFrame.NOT_LOGGED_IN, "请先登录交易！");
		}
		List<TradeOrder> list = orders.get(account);
		if (list == null) {
			list = new ArrayList<TradeOrder>();
			orders.put(account, list);
		}
		switch (request.command) {
		case TradeFrame.ORDER:
			return place(list, request);
		case TradeFrame.CANCEL:
			return cancel(list, request.orderId);
		case TradeFrame.LIST: {
			TradeFrame reply = new TradeFrame();
			reply.orders = new TradeOrder[list.size()];
			for (int i = 0; i < reply.orders.length; i++) {
				reply.orders[i] = list.get(list.size() - 1 - i);
			}
			return reply;
		}
		case TradeFrame.LOGOUT:
			sessions.remove(request.session);
			return new TradeFrame();
		default:
			return refuse(TradeFrame.REFUSED, "不支持的请求！");
		}
	}

	private TradeFrame place(List<TradeOrder> list, TradeFrame request) {
		if (request.orders.length != 1 || request.orders[0].code.trim().length() == 0) {
			return refuse(TradeFrame.REFUSED, "委托商品不正确！");
		}
		TradeOrder o = request.orders[0];
		double price;
		try {
			price = Double.parseDouble(o.price.trim());
		} catch (NumberFormatException e) {
			price = 0;
		}
		if (price <= 0) {
			return refuse(TradeFrame.REFUSED, "委托价格不正确！");
		}
		if (o.amount <= 0) {
			return refuse(TradeFrame.REFUSED, "委托数量不正确！");
		}
		o.id = nextOrder++;
		o.status = TradeOrder.OPEN;
		o.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
		list.add(o);
		TradeFrame reply = new TradeFrame();
		reply.orders = new TradeOrder[] { o };
		reply.message = "委托成功，委托号 " + o.id;
		return reply;
	}

	private TradeFrame cancel(List<TradeOrder> list, int id) {
		for (TradeOrder o : list) {
			if (o.id == id) {
				if (o.status == TradeOrder.CANCELLED) {
					return refuse(TradeFrame.REFUSED, "该委托已撤销！");
				}
				o.status = TradeOrder.CANCELLED;
				TradeFrame reply = new TradeFrame();
				reply.orders = new TradeOrder[] { o };
				reply.message = "撤单成功，委托号 " + o.id;
				return reply;
			}
		}
		return refuse(TradeFrame.REFUSED, "没有该委托！");
	}

	private static void daemon(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	private static TradeFrame refuse(int result, String message) {
		TradeFrame reply = new TradeFrame();
		reply.result = result;
		reply.message = message;
		return reply;
	}
}
