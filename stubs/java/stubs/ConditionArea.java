package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.common.Codec;
import com.garsanex.chart.model.PriceRequest;
import com.garsanex.chart.model.TextRequest;
import com.garsanex.data.model.RemoveRequest;
import com.garsanex.model.ConditionHeader;
import com.garsanex.model.ConditionRecord;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.ExtendedWarningRecord;
import com.garsanex.model.Header;
import com.garsanex.model.ProductInfo;
import com.garsanex.model.WarningRecord;
import com.garsanex.model.RequestItem;
import com.garsanex.model.ConditionCodesRequest;

/**
 * The quote stand-in's condition orders and price alarms (see QuoteServer), kept per user for
 * as long as the server runs, read and written through the app's own records:
 * <ul>
 * <li>58 {type, text} the list: a ConditionHeader of the type (1 condition orders, 2 alarms) and
 * the user's records of that type, of the product the text names ("" for all);
 * <li>51 the codes of a list: one product record per code in the order asked (ProductInfo under
 * protocol 2 and below, else DeltaPacket), carrying the decimals;
 * <li>551 WarningRecord: a new alarm (upper param, lower option, flags label, days valid tag); the
 * reply carries the stored record; more than {@link #MAX_ALARMS} gives error 100;
 * <li>553 ExtendedWarningRecord: a new condition order (also the order price detail, the amount
 * remark, the side count); the reply carries the stored record;
 * <li>552 {status, codes}: the records with those numbers take the status;
 * <li>550 {id}: deletes the record with that number.
 * </ul>
 * Every {@link #watchMillis} the products with waiting alarms take the next step of the price
 * walk the list pushes show (ListArea.quote); an alarm whose upper (lower) price the walk crosses
 * upwards (downwards) is triggered, and the user's sessions get the alarm list as a 54 push.
 * A record past its days is listed as expired.
 */
public final class ConditionArea implements QuoteServer.Area {

	public static final int CONDITIONS = 1;
	public static final int ALARMS = 2;
	static final int MAX_ALARMS = 20;
	/** The period of the price steps the alarms watch. */
	public static volatile long watchMillis = 1000L;

	/** One stored record, of a list type, for a user. */
	private static final class Item {
		final int type;
		final String code;
		final ConditionRecord record = new ConditionRecord();

		Item(int type, String code) {
			this.type = type;
			this.code = code;
		}
	}

	private final Map<String, List<Item>> byUser = new HashMap<String, List<Item>>();
	/** The walk step and price of each product the alarms watch. */
	private final Map<String, Integer> steps = new HashMap<String, Integer>();
	private final Map<String, Float> prices = new HashMap<String, Float>();
	private int serial;
	private QuoteServer server;
	private boolean watching;

	@Override
	public boolean answer(QuoteServer server, QuoteServer.Session s, Header h, DataInputStream in) throws IOException {
		int type = h.command.type;
		int sub = h.command.requestType;
		synchronized (this) {
			this.server = server;
		}
		if (type == 58) {
			TextRequest r = new TextRequest();
			r.read(h, in);
			server.send(s, 58, sub, list(s.user, r.type, Codec.decode(r.text)));
		} else if (type == 51) {
			ConditionCodesRequest r = new ConditionCodesRequest(0);
			r.read(h, in);
			server.send(s, 51, sub, products(server, s, r.items));
		} else if (type == 551) {
			WarningRecord q = new WarningRecord();
			q.read(in);
			if (count(s.user, ALARMS) >= MAX_ALARMS) {
				server.error(s, 551, sub, 100, "too much warn");
				return true;
			}
			store(server, s.user, ALARMS, q);
			server.send(s, 551, sub, QuoteServer.bytes(q::writeBody));
			watch();
		} else if (type == 553) {
			ExtendedWarningRecord q = new ExtendedWarningRecord();
			q.read(in);
			store(server, s.user, q.type == ALARMS ? ALARMS : CONDITIONS, q);
			server.send(s, 553, sub, QuoteServer.bytes(q::writeBody));
		} else if (type == 552) {
			PriceRequest r = new PriceRequest();
			r.read(h, in);
			setStatus(s.user, r.status, r.codes);
			server.send(s, 552, sub, new byte[0]);
		} else if (type == 550) {
			RemoveRequest r = new RemoveRequest();
			r.read(h, in);
			if (remove(s.user, r.id)) {
				server.send(s, 550, sub, new byte[0]);
			} else {
				server.error(s, 550, sub, QuoteServer.UNKNOWN, "该条件单不存在");
			}
		} else {
			return false;
		}
		return true;
	}

	/** Seconds since 1970 of China's wall clock, as the app's DateTimeValue counts them. */
	static int seconds(LocalDateTime time) {
		return (int) time.toEpochSecond(ZoneOffset.UTC);
	}

	private synchronized List<Item> items(String user) {
		List<Item> list = byUser.get(user);
		if (list == null) {
			list = new ArrayList<Item>();
			byUser.put(user, list);
		}
		return list;
	}

	private synchronized int count(String user, int type) {
		int n = 0;
		for (Item item : items(user)) {
			n += item.type == type ? 1 : 0;
		}
		return n;
	}

	/** Stores the request as a waiting record with a new number. */
	private void store(QuoteServer server, String user, int type, WarningRecord q) {
		String code = Codec.decode(q.code).trim();
		Item item = new Item(type, code);
		ConditionRecord r = item.record;
		System.arraycopy(q.code, 0, r.code, 0, Math.min(q.code.length, r.code.length));
		MarketData.Product p = server.data.products.get(code);
		r.market = p != null ? p.market : 0;
		System.arraycopy(q.content, 0, r.name, 0, Math.min(q.content.length, r.name.length));
		r.upperPrice = q.param;
		r.lowerPrice = q.option;
		r.flag = (byte) q.label;
		r.kind = q.count;
		r.validDays = q.tag;
		r.startTime = seconds(MarketData.now());
		r.status = 1;
		if (type == CONDITIONS) {
			r.price = q.detail;
			r.quantity = (int) q.remark;
		}
		synchronized (this) {
			r.serialNo = ++serial;
			items(user).add(item);
		}
	}

	private synchronized boolean remove(String user, int id) {
		List<Item> list = items(user);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).record.serialNo == id) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	private synchronized void setStatus(String user, int status, short[] numbers) {
		for (Item item : items(user)) {
			for (short n : numbers) {
				if (item.record.serialNo == n && status >= 0 && status <= 3) {
					item.record.status = (byte) status;
				}
			}
		}
	}

	/** Type 58/54 body: the header and the user's records of the type (of one product when code is given). */
	private synchronized byte[] list(String user, int type, String code) throws IOException {
		List<ConditionRecord> records = new ArrayList<ConditionRecord>();
		int now = seconds(MarketData.now());
		for (Item item : items(user)) {
			if (item.type == type && (code.length() == 0 || code.equalsIgnoreCase(item.code))) {
				ConditionRecord r = item.record;
				if (r.status == 1 && r.validDays > 0 && now > r.startTime + r.validDays * 86400) {
					r.status = 3;
				}
				records.add(r);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		LocalDateTime time = MarketData.now();
		ConditionHeader head = new ConditionHeader();
		head.type = (short) type;
		head.count = records.size();
		head.date = time.getYear() * 10000 + time.getMonthValue() * 100 + time.getDayOfMonth();
		head.time = time.getHour() * 10000 + time.getMinute() * 100 + time.getSecond();
		head.writeTo(out);
		for (ConditionRecord r : records) {
			r.writeTo(out);
		}
		return bytes.toByteArray();
	}

	/** Type 51 body: a record per code asked for, in that order, at the price the walk stands at. */
	private byte[] products(QuoteServer server, QuoteServer.Session s, RequestItem[] items) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (RequestItem item : items) {
			String code = Codec.decode(item.code).trim();
			MarketData.Product p = server.data.products.get(code);
			ProductInfo info;
			DeltaPacket quote;
			if (p != null) {
				info = QuoteServer.info(p);
				quote = ListArea.quote(p, step(code));
			} else {
				info = new ProductInfo();
				info.key.market = item.market;
				System.arraycopy(item.code, 0, info.key.code, 0, Math.min(item.code.length, info.key.code.length));
				MarketData.Market m = server.data.markets.get(item.market);
				info.decimals = m != null ? m.decimals : 0;
				quote = new DeltaPacket();
				quote.info.copyFrom(info);
			}
			if (s.version <= 2) {
				info.writeTo(out);
			} else {
				quote.writeTo(out);
			}
		}
		return bytes.toByteArray();
	}

	private synchronized int step(String code) {
		Integer step = steps.get(code);
		return step != null ? step : 0;
	}

	/** Starts the alarm watch once. */
	private synchronized void watch() {
		if (watching) {
			return;
		}
		watching = true;
		Stubs.daemon("condition-stub-watch", new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(Math.max(10L, watchMillis));
					} catch (InterruptedException e) {
						return;
					}
					step();
				}
			}
		});
	}

	/** One step of the walk of each product with waiting alarms; the crossed alarms trigger. */
	private void step() {
		List<String> users = new ArrayList<String>();
		QuoteServer server;
		synchronized (this) {
			server = this.server;
			Map<String, Float> moved = new HashMap<String, Float>();
			for (List<Item> list : byUser.values()) {
				for (Item item : list) {
					if (item.type == ALARMS && item.record.status == 1 && !moved.containsKey(item.code)) {
						MarketData.Product p = server.data.products.get(item.code);
						if (p != null) {
							int step = step(item.code);
							prices.putIfAbsent(item.code, ListArea.quote(p, step).lastPrice);
							steps.put(item.code, step + 1);
							moved.put(item.code, ListArea.quote(p, step + 1).lastPrice);
						}
					}
				}
			}
			int now = seconds(MarketData.now());
			for (Map.Entry<String, List<Item>> e : byUser.entrySet()) {
				for (Item item : e.getValue()) {
					Float price = moved.get(item.code);
					if (item.type != ALARMS || item.record.status != 1 || price == null) {
						continue;
					}
					float before = prices.get(item.code);
					ConditionRecord r = item.record;
					short flags = 0;
					if ((r.flag & 1) != 0 && before < r.upperPrice && price >= r.upperPrice) {
						flags |= 1;
					}
					if ((r.flag & 2) != 0 && before > r.lowerPrice && price <= r.lowerPrice) {
						flags |= 2;
					}
					if (flags != 0) {
						r.status = 2;
						r.triggerFlags = flags;
						r.triggerTime = now;
						r.price = price;
						if (!users.contains(e.getKey())) {
							users.add(e.getKey());
						}
					}
				}
			}
			prices.putAll(moved);
		}
		for (String user : users) {
			try {
				server.sendToUser(user, 54, list(user, ALARMS, ""));
			} catch (IOException e) {
				// a list in memory does not fail
			}
		}
	}
}
