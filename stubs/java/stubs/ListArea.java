package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import com.b.chart.PagingState;
import com.b.chart.QuoteSession;
import com.common.Codec;
import com.garsanex.chart.model.BoardRequest;
import com.garsanex.chart.model.OrderRequest;
import com.garsanex.chart.model.QuoteRequest;
import com.garsanex.data.model.ListSaveRequest;
import com.garsanex.chart.model.SubscribeRequest;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.PacketRecord;

/**
 * The quote stand-in's replies for the app's list requests (see QuoteServer), all computed from
 * the market data:
 * <ul>
 * <li>52 a board page: the board's code is a market id (its products), 0 the main contracts (the
 * contract of each futures class with the most open interest) or -1999 the options board (the
 * options of market 3009 and their underlyings, each record followed by its QuoteSession.OptionTail);
 * <li>53 a list page sorted by the request's format (the app's sort id; 0 keeps the file order;
 * period 0 largest first, 1 smallest first); code 8888 is the user's favourites;
 * <li>61 a board by market, the same page layout;
 * <li>400 the favourites upload, kept per user (the sign-in stand-in sends the same list at login);
 * <li>54 the code lookup: the products whose code starts with the text, as a 154 reply of quote
 * records (an empty body when none match);
 * <li>153 a subscription (a chart was opened): a 153 snapshot of the codes asked for; the list's
 * pushes stop (the chart stand-in pushes the chart's product).
 * </ul>
 * Pages reply with PagingState.PageHeader and a DeltaPacket per row. The products of the page
 * are the session's subscribed products: every {@link #pushMillis}
 * they get a 250 push whose values walk the product's minute bars (or, without bars, a few ticks
 * around the previous settlement).
 */
final class ListArea implements QuoteServer.Area {

	/** The board code of the options board and the list code of the favourites. */
	static final short OPTIONS_BOARD = -1999;
	static final int FAVOURITES = PagingState.FAVOURITES;
	static final short OPTIONS_MARKET = 3009;
	/** The period of the live pushes. */
	static volatile long pushMillis = 1000L;

	/** The subscribed products of each session and the step each walk has come to. */
	private final Map<QuoteServer.Session, List<MarketData.Product>> subscribed = new ConcurrentHashMap<>();
	private final Map<String, Integer> steps = new ConcurrentHashMap<>();
	private volatile QuoteServer server;
	private Thread pusher;

	@Override
	public boolean answer(QuoteServer server, QuoteServer.Session s, Header h, DataInputStream in) throws IOException {
		this.server = server;
		int type = h.command.type;
		int sub = h.command.requestType;
		if (type == 52) {
			OrderRequest r = new OrderRequest();
			r.read(in);
			short code = r.body.target.code;
			List<MarketData.Product> rows = code == OPTIONS_BOARD ? optionsBoard(server.data) : board(server.data, code);
			page(s, 52, sub, rows, r.body.offset, r.body.count, code == OPTIONS_BOARD);
		} else if (type == 53) {
			QuoteRequest r = new QuoteRequest();
			r.read(in);
			int code = r.body.itemCount > 0 ? r.body.items[0].code : 0;
			List<MarketData.Product> rows = code == FAVOURITES ? favourites(server.data, s.user) : board(server.data, code);
			sort(s, rows, r.body.format, r.body.period);
			page(s, 53, sub, rows, r.body.offset, r.body.count, false);
		} else if (type == 61) {
			BoardRequest r = new BoardRequest();
			r.read(in);
			page(s, 61, sub, board(server.data, r.market), (int) r.start, (int) Math.min(r.limit, 1000), false);
		} else if (type == 400) {
			ListSaveRequest r = new ListSaveRequest();
			r.read(in);
			saveFavourites(server.data, s.user, r.data);
			server.send(s, 400, sub, new byte[0]);
		} else if (type == 54) {
			byte[] code = in.readAllBytes();
			server.send(s, 154, sub, search(server.data, Codec.bytesToCode(code).trim()));
		} else if (type == 153) {
			SubscribeRequest r = new SubscribeRequest();
			r.read(h, in);
			List<MarketData.Product> products = new ArrayList<>();
			for (com.garsanex.model.Callback code : r.codes) {
				MarketData.Product p = server.data.products.get(code.codeText().trim());
				if (p != null) {
					products.add(p);
				}
			}
			subscribe(s, new ArrayList<MarketData.Product>());
			server.send(s, 153, sub, records(s, products, false));
		} else {
			return false;
		}
		return true;
	}

	/** The products of a market, or the main contracts for code 0. */
	static List<MarketData.Product> board(MarketData data, int code) {
		if (code != 0) {
			return data.productsOf(code);
		}
		Map<String, MarketData.Product> main = new LinkedHashMap<>();
		for (MarketData.Product p : data.products.values()) {
			MarketData.Product best = main.get(p.productClass);
			if (!p.isOption() && (best == null || p.openInterest() > best.openInterest())) {
				main.put(p.productClass, p);
			}
		}
		return new ArrayList<>(main.values());
	}

	/** The options of the options market with their underlyings, underlyings first. */
	static List<MarketData.Product> optionsBoard(MarketData data) {
		List<MarketData.Product> rows = new ArrayList<>();
		List<MarketData.Product> options = data.productsOf(OPTIONS_MARKET);
		for (MarketData.Product o : options) {
			MarketData.Product u = data.products.get(o.underlying);
			if (u != null && !rows.contains(u)) {
				rows.add(u);
			}
		}
		rows.addAll(options);
		return rows;
	}

	static List<MarketData.Product> favourites(MarketData data, String user) {
		List<MarketData.Product> rows = new ArrayList<>();
		MarketData.User u = user == null ? null : data.users.get(user);
		if (u != null) {
			for (String code : u.favourites) {
				MarketData.Product p = data.products.get(code);
				if (p != null) {
					rows.add(p);
				}
			}
		}
		return rows;
	}

	/** Type 400: the uploaded list replaces the user's favourites. */
	static void saveFavourites(MarketData data, String user, byte[] text) throws IOException {
		MarketData.User u = user == null ? null : data.users.get(user);
		if (u == null) {
			return;
		}
		byte[] json = Codec.decompress(Codec.decodeBytes(text));
		try {
			JSONArray records = new JSONArray(new String(json, StandardCharsets.UTF_8));
			String[] codes = new String[records.length()];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = records.getJSONObject(i).getString("cd").trim();
			}
			u.favourites = codes;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Sorts by the app's sort id (1..23, see QuoteManager.sendQuoteRequest) on the values the
	 * session is served; 0 keeps the order.
	 */
	private void sort(QuoteServer.Session s, List<MarketData.Product> rows, int format, int order) {
		final int column = column(format);
		if (column < 0) {
			return;
		}
		Comparator<MarketData.Product> by = Comparator.comparingDouble(p -> value(quote(p, step(s, p, false)), column));
		Collections.sort(rows, order == 1 ? by : by.reversed());
	}

	/** The column type a sort id sorts by, -1 for none. */
	static int column(int format) {
		int[] columns = { -1, 15, 2, 1, 9, 14, 3, 4, 7, 10, 31, 11, 12, 19, 18, 26, 29, 30, 27, 28, -1, 13, 8, 25 };
		return format > 0 && format < columns.length ? columns[format] : -1;
	}

	/** A sortable value of a quote by column type. */
	static double value(DeltaPacket q, int column) {
		float ref = q.preSettle != 0f ? q.preSettle : q.preClose;
		switch (column) {
		case 1:
			return q.lastPrice;
		case 2:
			return q.lastPrice == 0f ? 0 : q.lastPrice - ref;
		case 15:
			return q.lastPrice == 0f || ref == 0f ? 0 : (q.lastPrice - ref) / ref;
		case 3:
			return q.bidPrices.length > 0 ? q.bidPrices[0] : 0;
		case 4:
			return q.askPrices.length > 0 ? q.askPrices[0] : 0;
		case 7:
			return q.lastVolume;
		case 8:
			return q.openInterest;
		case 10:
			return q.open;
		case 11:
			return q.high;
		case 12:
			return q.low;
		case 13:
			return q.preClose;
		case 14:
			return q.volume;
		case 18:
			return ref == 0f ? 0 : (q.high - q.low) / ref;
		case 31:
			return q.preSettle;
		default:
			return 0;
		}
	}

	/**
	 * The product's quote at a step of its walk: step 0 is the data as it stands; later steps
	 * take the next minute bar's close (round and round), or without bars a tick step around the
	 * previous settlement.
	 */
	static DeltaPacket quote(MarketData.Product p, int step) {
		DeltaPacket d = QuoteServer.quote(p);
		if (step == 0) {
			return d;
		}
		float last;
		if (!p.bars.isEmpty()) {
			last = p.bars.get(step % p.bars.size()).close;
		} else {
			int[] walk = { 1, 2, 1, 0, -1, -2, -1, 0 };
			float base = p.preSettle != 0f ? p.preSettle : p.preClose;
			last = base + walk[step % walk.length] * p.tick;
		}
		d.lastPrice = last;
		d.open = d.open == 0f ? last : d.open;
		d.high = Math.max(d.high, last);
		d.low = d.low == 0f ? last : Math.min(d.low, last);
		d.lastVolume = d.volume;
		d.volume += step;
		d.openInterest += step % 3;
		d.bidPrices = new float[] { last - p.tick };
		d.bidVolumes = new int[] { 1 + step % 7 };
		d.askPrices = new float[] { last };
		d.askVolumes = new int[] { 1 + step % 5 };
		return d;
	}

	/** Sends a page of rows and makes them the session's subscribed products. */
	private void page(QuoteServer.Session s, int type, int sub, List<MarketData.Product> rows, int offset, int count,
			boolean options) throws IOException {
		int from = Math.max(0, Math.min(offset, rows.size()));
		int to = Math.min(rows.size(), from + Math.max(count, 0));
		List<MarketData.Product> shown = new ArrayList<>(rows.subList(from, to));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		PagingState.PageHeader head = new PagingState.PageHeader();
		head.total = (short) rows.size();
		head.start = (short) from;
		head.count = (short) shown.size();
		head.writeTo(out);
		out.write(records(s, shown, options));
		subscribe(s, shown);
		server.send(s, type, sub, bytes.toByteArray());
	}

	/** The current quote record of each product, with its option tail for the options board. */
	private byte[] records(QuoteServer.Session s, List<MarketData.Product> products, boolean options) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (MarketData.Product p : products) {
			quote(p, step(s, p, false)).writeTo(out);
			if (options) {
				tail(server.data, p).writeTo(out);
			}
		}
		return bytes.toByteArray();
	}

	static QuoteSession.OptionTail tail(MarketData data, MarketData.Product p) {
		QuoteSession.OptionTail t = new QuoteSession.OptionTail();
		if (p.isOption()) {
			t.optionType = (byte) (p.right == 'C' ? 2 : 1);
			t.exerciseStyle = 1;
			t.strike = p.strike;
			t.contractUnit = p.multiplier;
			t.underlying = p.underlying;
			java.time.LocalDate expiry = MarketData.now().toLocalDate().withDayOfMonth(1).plusMonths(1);
			t.expiryDate = Integer.parseInt(expiry.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
			t.remainingDays = (int) java.time.temporal.ChronoUnit.DAYS.between(MarketData.now().toLocalDate(), expiry);
		}
		return t;
	}

	private int step(QuoteServer.Session s, MarketData.Product p, boolean next) {
		String key = System.identityHashCode(s) + ":" + p.code;
		int step = steps.getOrDefault(key, 0);
		if (next) {
			steps.put(key, ++step);
		}
		return step;
	}

	/** Type 54/154: quote records of the products whose code starts with the text (case ignored). */
	static byte[] search(MarketData data, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String wanted = text.toLowerCase();
		for (MarketData.Product p : data.products.values()) {
			if (wanted.length() > 0 && p.code.toLowerCase().startsWith(wanted)) {
				PacketRecord r = new PacketRecord();
				r.product.copyFrom(QuoteServer.info(p));
				r.lastPrice = p.last();
				r.preClose = p.preClose;
				r.preSettle = p.preSettle;
				r.open = p.open();
				r.volume = p.volume();
				r.writeTo(out);
			}
		}
		return bytes.toByteArray();
	}

	private synchronized void subscribe(QuoteServer.Session s, List<MarketData.Product> products) {
		subscribed.put(s, products);
		if (pusher == null) {
			pusher = new Thread(this::push, "quote-stub-push");
			pusher.setDaemon(true);
			pusher.start();
		}
	}

	/** Every pushMillis: a 250 push of the next step of each subscribed product. */
	private void push() {
		while (true) {
			try {
				Thread.sleep(pushMillis);
			} catch (InterruptedException e) {
				return;
			}
			for (Map.Entry<QuoteServer.Session, List<MarketData.Product>> e : subscribed.entrySet()) {
				QuoteServer.Session s = e.getKey();
				if (!server.sessions.contains(s)) {
					subscribed.remove(s);
					continue;
				}
				if (e.getValue().isEmpty()) {
					continue;
				}
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					for (MarketData.Product p : e.getValue()) {
						quote(p, step(s, p, true)).writeTo(out);
					}
					server.send(s, 250, 0, bytes.toByteArray());
				} catch (IOException x) {
					subscribed.remove(s);
				}
			}
		}
	}
}
