package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.garsanex.model.KeyRecord;

/**
 * The stand-ins' market data, read from stubs/data/market.txt (on the class path as market.txt):
 * markets with their trading sessions, futures and options, one-minute bars, ticks, the sign-in
 * accounts and the quote-server record. The file describes its own format. Trading days are
 * the weekdays, counted in China time; a trading day starts at its market's dayStart.
 */
public final class MarketData {

	public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

	public static final class Market {
		public short id;
		public String exchange;
		public String name;
		public byte type;
		public byte decimals;
		public short dayStart;
		public short[][] sessions;
	}

	public static final class Bar {
		public int time;
		public float open, high, low, close;
		public int volume, openInterest;
	}

	public static final class Tick {
		public int time;
		public float price;
		public int volume;
		public float bid;
		public int bidVolume;
		public float ask;
		public int askVolume;
	}

	public static final class Product {
		public short market;
		public String code;
		public String name;
		/** The product class its price level is named by. */
		public String productClass;
		public byte decimals;
		public float tick;
		public int multiplier;
		public float preSettle, preClose;
		/** Options only: the underlying's code, 'C' or 'P', the strike. */
		public String underlying;
		public char right;
		public float strike;
		public final List<Bar> bars = new ArrayList<Bar>();
		public final List<Tick> ticks = new ArrayList<Tick>();

		public boolean isOption() {
			return underlying != null;
		}

		/** The price step in units of the last decimal place, e.g. 0.2 with one decimal gives 2. */
		public short tickSteps() {
			return (short) Math.round(tick * Math.pow(10, decimals));
		}

		/** Open of the first bar, 0 before the first trade. */
		public float open() {
			return bars.isEmpty() ? 0f : bars.get(0).open;
		}

		public float high() {
			float h = 0f;
			for (Bar b : bars) {
				h = Math.max(h, b.high);
			}
			return h;
		}

		public float low() {
			float l = 0f;
			for (Bar b : bars) {
				l = l == 0f ? b.low : Math.min(l, b.low);
			}
			return l;
		}

		/** Close of the last bar, 0 before the first trade. */
		public float last() {
			return bars.isEmpty() ? 0f : bars.get(bars.size() - 1).close;
		}

		public int volume() {
			int v = 0;
			for (Bar b : bars) {
				v += b.volume;
			}
			return v;
		}

		public int openInterest() {
			return bars.isEmpty() ? 0 : bars.get(bars.size() - 1).openInterest;
		}

		/** The last tick, or null. */
		public Tick lastTick() {
			return ticks.isEmpty() ? null : ticks.get(ticks.size() - 1);
		}
	}

	public static final class User {
		public String id, password, name, phone, group, groupName, org, orgName, line;
		public String[] favourites;
	}

	public static final class Server {
		public String name, line;
		public int capacity;
	}

	public final Map<Short, Market> markets = new LinkedHashMap<Short, Market>();
	public final Map<String, Product> products = new LinkedHashMap<String, Product>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final List<Server> servers = new ArrayList<Server>();

	/** Reads market.txt from the class path, or stubs/data/market.txt from the working folder. */
	public static MarketData load() throws IOException {
		InputStream in = MarketData.class.getClassLoader().getResourceAsStream("market.txt");
		if (in == null) {
			in = Files.newInputStream(Paths.get("stubs", "data", "market.txt"));
		}
		MarketData data = new MarketData();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					data.add(line.split(",", -1));
				}
			}
		}
		return data;
	}

	private void add(String[] f) {
		String kind = f[0];
		if (kind.equals("market")) {
			Market m = new Market();
			m.id = Short.parseShort(f[1]);
			m.exchange = f[2];
			m.name = f[3];
			m.type = Byte.parseByte(f[4]);
			m.decimals = Byte.parseByte(f[5]);
			m.dayStart = Short.parseShort(f[6]);
			String[] pairs = f[7].trim().split(" +");
			m.sessions = new short[pairs.length][];
			for (int i = 0; i < pairs.length; i++) {
				String[] se = pairs[i].split("/");
				m.sessions[i] = new short[] { Short.parseShort(se[0]), Short.parseShort(se[1]) };
			}
			markets.put(m.id, m);
		} else if (kind.equals("future") || kind.equals("option")) {
			Product p = new Product();
			p.market = Short.parseShort(f[1]);
			p.code = f[2];
			p.name = f[3];
			p.productClass = f[4];
			p.decimals = Byte.parseByte(f[5]);
			p.tick = Float.parseFloat(f[6]);
			p.multiplier = Integer.parseInt(f[7]);
			p.preSettle = Float.parseFloat(f[8]);
			p.preClose = Float.parseFloat(f[9]);
			if (kind.equals("option")) {
				p.underlying = f[10];
				p.right = f[11].charAt(0);
				p.strike = Float.parseFloat(f[12]);
			}
			products.put(p.code, p);
		} else if (kind.equals("bar")) {
			Bar b = new Bar();
			b.time = Integer.parseInt(f[2]);
			b.open = Float.parseFloat(f[3]);
			b.high = Float.parseFloat(f[4]);
			b.low = Float.parseFloat(f[5]);
			b.close = Float.parseFloat(f[6]);
			b.volume = Integer.parseInt(f[7]);
			b.openInterest = Integer.parseInt(f[8]);
			products.get(f[1]).bars.add(b);
		} else if (kind.equals("tick")) {
			Tick t = new Tick();
			t.time = Integer.parseInt(f[2]);
			t.price = Float.parseFloat(f[3]);
			t.volume = Integer.parseInt(f[4]);
			t.bid = Float.parseFloat(f[5]);
			t.bidVolume = Integer.parseInt(f[6]);
			t.ask = Float.parseFloat(f[7]);
			t.askVolume = Integer.parseInt(f[8]);
			products.get(f[1]).ticks.add(t);
		} else if (kind.equals("user")) {
			User u = new User();
			u.id = f[1];
			u.password = f[2];
			u.name = f[3];
			u.phone = f[4];
			u.group = f[5];
			u.groupName = f[6];
			u.org = f[7];
			u.orgName = f[8];
			u.line = f[9];
			u.favourites = f[10].trim().length() == 0 ? new String[0] : f[10].trim().split(" +");
			users.put(u.id, u);
		} else if (kind.equals("server")) {
			Server s = new Server();
			s.name = f[1];
			s.line = f[2];
			s.capacity = Integer.parseInt(f[3]);
			servers.add(s);
		}
	}

	/** The products of a market, in file order. */
	public List<Product> productsOf(int market) {
		List<Product> list = new ArrayList<Product>();
		for (Product p : products.values()) {
			if (p.market == market) {
				list.add(p);
			}
		}
		return list;
	}

	/** The trading day that is on now: today, or the next weekday once the evening session day has begun. */
	public static LocalDate tradingDay(LocalDateTime now, Market m) {
		LocalDate day = now.toLocalDate();
		if (m.dayStart < 0 && now.getHour() * 60 + now.getMinute() >= 1440 + m.dayStart) {
			day = day.plusDays(1);
		}
		return nextWeekday(day);
	}

	public static LocalDateTime now() {
		return LocalDateTime.now(ZONE);
	}

	private static LocalDate nextWeekday(LocalDate day) {
		while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
			day = day.plusDays(1);
		}
		return day;
	}

	/** The market's trading-time record: its sessions and the weekdays two weeks either side of the trading day. */
	public KeyRecord keyRecord(Market m, LocalDate tradingDay) {
		KeyRecord r = new KeyRecord();
		r.marketId = m.id;
		r.type = m.type;
		r.decimals = m.decimals;
		r.handSize = 1;
		r.dayStartOffset = m.dayStart;
		r.sessions = new KeyRecord.Session[m.sessions.length];
		for (int i = 0; i < m.sessions.length; i++) {
			r.sessions[i] = new KeyRecord.Session();
			r.sessions[i].start = m.sessions[i][0];
			r.sessions[i].end = m.sessions[i][1];
		}
		List<Integer> dates = new ArrayList<Integer>();
		for (LocalDate d = tradingDay.minusDays(14); !d.isAfter(tradingDay.plusDays(14)); d = d.plusDays(1)) {
			if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
				dates.add((int) d.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
			}
		}
		r.tradeDates = new int[dates.size()];
		for (int i = 0; i < r.tradeDates.length; i++) {
			r.tradeDates[i] = dates.get(i);
		}
		return r;
	}
}
