package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.garsanex.chart.model.MinuteRequest;
import com.garsanex.chart.model.TickHeader;
import com.garsanex.chart.model.TickPacket;
import com.garsanex.chart.model.TickRecord;
import com.garsanex.chart.model.TrendHeader;
import com.garsanex.chart.model.TrendPoint;
import com.garsanex.chart.model.TrendRequestBody;
import com.garsanex.chart.model.TrendSettings;
import com.garsanex.chart.model.KLineRequestBody;
import com.garsanex.model.Callback;
import com.garsanex.model.ExtendedHeader;
import com.garsanex.model.Header;
import com.garsanex.model.KLineHeader;
import com.garsanex.model.RawBar;

/**
 * The quote stand-in's replies for the app's chart requests (see QuoteServer), all computed
 * from the product's one-minute bars and ticks in MarketData:
 * <ul>
 * <li>152 time-share: one point per minute bar inside [start, end) of the request, minutes from
 * the trading day's midnight (negative for the evening before), with the running average price
 * and the open interest;</li>
 * <li>150 K-lines: the minute bars of the trading day aggregated into bars of the period's
 * minutes (periods 1..6: 1, 5, 60, 3, 15, 30) or into one bar per day, week (11) or month (20);
 * 156 minute K-lines: aggregated into bars of the request's minutes;</li>
 * <li>151 ticks: the day's trades, the last count of them;</li>
 * <li>live: every {@link #pushMillis} ms the product of a session's last chart request gets a
 * 250 quote and a 251 tick, walking through the product's ticks.</li>
 * </ul>
 * Times handed to the app, tick times too, are seconds with no time zone (China wall time), as
 * DateTimeValue and Settings count them.
 * A request with param 1 (append) gets the bars from the time it names on.
 */
public final class ChartArea implements QuoteServer.Area {

	/** Live pushes every this many ms; 0 stops them. */
	public static volatile long pushMillis = 1000L;

	/** The bar minutes of 150's minute periods 1..6, as the app's TimeRules.checkWindow names them (35073..35078). */
	static final int[] MINUTES_150 = { 1, 5, 60, 3, 15, 30 };

	/** The product of each session's last chart request: the one the live pushes follow. */
	private final Map<QuoteServer.Session, Live> live = new ConcurrentHashMap<QuoteServer.Session, Live>();
	private volatile boolean pushing;

	private static final class Live {
		MarketData.Product product;
		int next;
		int volume;
	}

	@Override
	public boolean answer(QuoteServer server, QuoteServer.Session s, Header h, DataInputStream in) throws IOException {
		int type = h.command.type;
		int sub = h.command.requestType;
		if (type == 152) {
			TrendSettings r = new TrendSettings();
			r.read(in);
			MarketData.Product p = follow(server, s, type, sub, r.code);
			if (p == null) {
				return true;
			}
			server.send(s, type, sub, trend(server, p, r));
			return true;
		}
		if (type == 150) {
			KLineRequestBody r = new KLineRequestBody();
			r.read(in);
			MarketData.Product p = follow(server, s, type, sub, r.code);
			if (p == null) {
				return true;
			}
			int day = sub == 1 ? r.calcType : r.date;
			int from = sub == 1 ? r.date : Integer.MIN_VALUE;
			int period = r.count & 0xff;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			KLineHeader head = new KLineHeader();
			head.code.copyFrom(r.code);
			head.period = period;
			head.date = day;
			head.writeTo(out);
			int minutes = period >= 1 && period <= 6 ? MINUTES_150[period - 1] : 0;
			for (RawBar b : minutes > 0 ? minuteBars(server, p, day, minutes) : dayBars(server, p, day, period)) {
				if (b.time >= from) {
					b.writeTo(out);
				}
			}
			server.send(s, type, sub, bytes.toByteArray());
			return true;
		}
		if (type == 156) {
			MinuteRequest r = new MinuteRequest();
			r.read(in);
			MarketData.Product p = follow(server, s, type, sub, r.code);
			if (p == null) {
				return true;
			}
			int day = sub == 1 ? r.format : r.nameCode;
			int from = sub == 1 ? r.nameCode : Integer.MIN_VALUE;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			ExtendedHeader head = new ExtendedHeader();
			head.code.copyFrom(r.code);
			head.minuteMode = r.market;
			head.minutes = r.typeCode;
			head.period = r.period;
			head.date = day;
			head.writeTo(out);
			for (RawBar b : minuteBars(server, p, day, Math.max(1, r.typeCode))) {
				if (b.time >= from) {
					b.writeTo(out);
				}
			}
			server.send(s, type, sub, bytes.toByteArray());
			return true;
		}
		if (type == 151) {
			TrendRequestBody r = new TrendRequestBody();
			r.read(in);
			MarketData.Product p = follow(server, s, type, sub, r.product);
			if (p == null) {
				return true;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			TickHeader head = new TickHeader();
			head.key.copyFrom(r.product);
			head.prevSettle = p.preSettle;
			head.prevClose = p.preClose;
			head.date = r.date;
			head.writeTo(out);
			List<TickRecord> ticks = ticks(server, p, r.date);
			int count = r.count > 0 ? r.count : ticks.size();
			for (int i = Math.max(0, ticks.size() - count); i < ticks.size(); i++) {
				ticks.get(i).writeTo(out);
			}
			server.send(s, type, sub, bytes.toByteArray());
			return true;
		}
		return false;
	}

	/** The product a request names, followed for the live pushes; null, the error sent, when there is none. */
	private MarketData.Product follow(QuoteServer server, QuoteServer.Session s, int type, int sub, Callback code) {
		MarketData.Product p = server.data.products.get(code.codeText().trim());
		if (p == null || p.market != code.market) {
			server.error(s, type, sub, QuoteServer.UNKNOWN, "无此商品");
			return null;
		}
		follow(server, s, p);
		return p;
	}

	/** The minute of the trading day at which a bar ending at hhmm starts, negative in the evening before. */
	static int tradingMinute(MarketData.Market m, int hhmm) {
		int minute = (hhmm / 100) * 60 + hhmm % 100 - 1;
		if (minute < 0) {
			minute += 1440;
		}
		if (m != null && m.dayStart < 0 && minute >= 1440 + m.dayStart) {
			minute -= 1440;
		}
		return minute;
	}

	/** Midnight of the day a date value (seconds with no time zone) falls on. */
	private static long midnight(long seconds) {
		return seconds - Math.floorMod(seconds, 86400L);
	}

	/** Type 152: one point per minute bar in [start, end), with the running average price. */
	private static byte[] trend(QuoteServer server, MarketData.Product p, TrendSettings r) throws IOException {
		MarketData.Market m = server.data.markets.get(p.market);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		TrendHeader head = new TrendHeader();
		head.key.copyFrom(r.code);
		head.prevClose = p.preClose;
		head.prevSettle = p.preSettle;
		head.date = r.date;
		head.writeTo(out);
		double turnover = 0;
		long volume = 0;
		for (MarketData.Bar b : p.bars) {
			int minute = tradingMinute(m, b.time);
			turnover += (double) (b.open + b.high + b.low + b.close) / 4 * b.volume;
			volume += b.volume;
			if (minute < r.start || minute >= r.end) {
				continue;
			}
			TrendPoint point = new TrendPoint();
			point.minute = (short) minute;
			point.close = b.close;
			point.high = volume > 0 ? (float) (turnover / volume) : b.close;
			point.volume = b.volume;
			point.value = b.openInterest;
			point.writeTo(out);
		}
		return bytes.toByteArray();
	}

	/** The product's minute bars as K-line bars of the trading day, each timed at its end. */
	private static List<RawBar> rawMinutes(QuoteServer server, MarketData.Product p, long day) {
		MarketData.Market m = server.data.markets.get(p.market);
		long base = midnight(day);
		List<RawBar> list = new ArrayList<RawBar>();
		for (MarketData.Bar b : p.bars) {
			RawBar r = new RawBar();
			r.time = (int) (base + (tradingMinute(m, b.time) + 1) * 60L);
			r.open = b.open;
			r.high = b.high;
			r.low = b.low;
			r.close = b.close;
			r.volume = b.volume;
			r.position = b.openInterest;
			list.add(r);
		}
		return list;
	}

	/** Type 156: the minute bars aggregated into bars of the given minutes, counted from each session's start. */
	static List<RawBar> minuteBars(QuoteServer server, MarketData.Product p, long day, int minutes) {
		MarketData.Market m = server.data.markets.get(p.market);
		long base = midnight(day);
		List<RawBar> out = new ArrayList<RawBar>();
		for (RawBar b : rawMinutes(server, p, day)) {
			int minute = (int) ((b.time - base) / 60L) - 1;
			int start = m.sessions[0][0];
			for (short[] session : m.sessions) {
				if (minute >= session[0]) {
					start = session[0];
				}
			}
			int end = start + ((minute - start) / minutes + 1) * minutes;
			for (short[] session : m.sessions) {
				if (minute >= session[0] && minute < session[1]) {
					end = Math.min(end, session[1]);
				}
			}
			add(out, (int) (base + end * 60L), b);
		}
		return out;
	}

	/**
	 * Type 150: the day's bars as one bar of the day, its week (11) or its month (20), timed at the
	 * day's last close, as the app's TimeRules.checkSchedule compares a live quote with it.
	 */
	static List<RawBar> dayBars(QuoteServer server, MarketData.Product p, long day, int period) {
		List<RawBar> out = new ArrayList<RawBar>();
		short[][] sessions = server.data.markets.get(p.market).sessions;
		int close = (int) midnight(day) + sessions[sessions.length - 1][1] * 60;
		for (RawBar b : rawMinutes(server, p, day)) {
			add(out, close, b);
		}
		return out;
	}

	/** Adds the minute bar b to the last bar of out when that ends at time, else to a new bar of time. */
	private static void add(List<RawBar> out, int time, RawBar b) {
		RawBar bar = out.isEmpty() ? null : out.get(out.size() - 1);
		if (bar == null || bar.time != time) {
			bar = new RawBar();
			bar.time = time;
			bar.open = b.open;
			bar.high = b.high;
			bar.low = b.low;
			out.add(bar);
		}
		bar.high = Math.max(bar.high, b.high);
		bar.low = Math.min(bar.low, b.low);
		bar.close = b.close;
		bar.volume += b.volume;
		bar.position = b.position;
	}

	/** Type 151: the product's trades of the trading day, direction from the book. */
	private static List<TickRecord> ticks(QuoteServer server, MarketData.Product p, long day) {
		MarketData.Market m = server.data.markets.get(p.market);
		long base = midnight(day);
		List<TickRecord> list = new ArrayList<TickRecord>();
		for (MarketData.Tick t : p.ticks) {
			list.add(tick(m, p, t, base + tradingMinute(m, t.time / 100 + 1) * 60L + t.time % 100));
		}
		return list;
	}

	private static TickRecord tick(MarketData.Market m, MarketData.Product p, MarketData.Tick t, long seconds) {
		TickRecord r = new TickRecord();
		r.time = (int) seconds;
		r.price = t.price;
		r.volume = t.volume;
		int hhmm = t.time / 100;
		r.openInterest = p.openInterest();
		for (MarketData.Bar b : p.bars) {
			if (tradingMinute(m, b.time) <= tradingMinute(m, hhmm + 1)) {
				r.openInterest = b.openInterest;
			}
		}
		r.direction = (byte) (t.price >= t.ask ? 2 : t.price <= t.bid ? 1 : 0);
		return r;
	}

	/** Makes p the product the session's live pushes follow, starting the push loop once. */
	private void follow(QuoteServer server, QuoteServer.Session s, MarketData.Product p) {
		Live l = live.get(s);
		if (l == null || l.product != p) {
			l = new Live();
			l.product = p;
			l.volume = p.volume();
			live.put(s, l);
		}
		synchronized (this) {
			if (pushing) {
				return;
			}
			pushing = true;
		}
		Stubs.daemon("chart-stub-live", new Runnable() {
			@Override
			public void run() {
				push(server);
			}
		});
	}

	private void push(QuoteServer server) {
		while (true) {
			long every = pushMillis;
			try {
				Thread.sleep(every > 0 ? every : 200L);
			} catch (InterruptedException e) {
				return;
			}
			if (every <= 0 || pushMillis <= 0) {
				continue;
			}
			for (Map.Entry<QuoteServer.Session, Live> e : live.entrySet()) {
				if (!server.sessions.contains(e.getKey())) {
					live.remove(e.getKey());
					continue;
				}
				try {
					pushOne(server, e.getKey(), e.getValue());
				} catch (IOException x) {
					live.remove(e.getKey());
				}
			}
		}
	}

	/** One 250 quote and one 251 tick: the product's next trade of the data, at the time now. */
	private static void pushOne(QuoteServer server, QuoteServer.Session s, Live l) throws IOException {
		MarketData.Product p = l.product;
		if (p.ticks.isEmpty() || s.version <= 2) {
			return;
		}
		MarketData.Market m = server.data.markets.get(p.market);
		MarketData.Tick t = p.ticks.get(l.next++ % p.ticks.size());
		LocalDateTime now = MarketData.now();
		l.volume += t.volume;
		com.garsanex.model.DeltaPacket d = QuoteServer.quote(p);
		d.time = now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond();
		d.lastPrice = t.price;
		d.high = Math.max(d.high, t.price);
		d.low = d.low == 0 ? t.price : Math.min(d.low, t.price);
		d.lastVolume = l.volume - t.volume;
		d.volume = l.volume;
		server.send(s, 250, 0, QuoteServer.bytes(d::writeTo));
		TickPacket packet = new TickPacket();
		packet.key.copyFrom(QuoteServer.info(p).key);
		packet.tick = tick(m, p, t, now.toEpochSecond(ZoneOffset.UTC));
		server.send(s, 251, 0, QuoteServer.bytes(packet::writeTo));
	}

}
