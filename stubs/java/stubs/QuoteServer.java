package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.common.Codec;
import com.common.Compressor;
import com.garsanex.chart.model.BatchItem;
import com.garsanex.chart.model.BatchRequest;
import com.garsanex.chart.model.ErrorReply;
import com.garsanex.chart.model.LookupRequest;
import com.garsanex.chart.model.PollRequest;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.chart.model.ProtocolVersion;
import com.garsanex.model.Body;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.GroupItem;
import com.garsanex.model.Header;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ProductInfo;
import com.garsanex.model.Protocol;
import com.garsanex.model.QuotePacket;
import com.garsanex.model.LoginReply;

/**
 * Stand-in for the quote server, on 127.0.0.1 at the app's quotePort setting (default 18002).
 * A small working server over {@link MarketData}: every reply is computed from the request and
 * the data. Frames are read and written through the app's own Header, request classes and
 * Compressor; bodies over {@link #compressAbove} bytes go out compressed (flags 0x10).
 *
 * It answers the handshake (4, announcing {@link #version}; with version 0 it is an old server
 * that knows no handshake and answers 300 with the request's sub-code), the login (2: the user
 * and the token the sign-in stand-in issued, the markets' trading-time records and one column
 * per board asked for), the poll (1, the server time; a changed trading day pushes the markets'
 * records as 50), the product record (50), price levels (57 for futures, 56 for options), the
 * trading-time rule sets (59) and the code search (154 with sub 222). A second login of a user
 * kicks the first (3); a request without the session's id gets 300 with error code 2; close()
 * logs every session out (351); any other request gets 300 with error code 1.
 */
public final class QuoteServer {

	/** The protocol version the handshake announces by default. */
	public static final int VERSION = 3;
	public static final int ERROR = 300;
	/** Error codes of a 300 reply: an unknown request, and a request that needs a login. */
	public static final int UNKNOWN = 1;
	public static final int NOT_LOGGED_IN = 2;

	/** The version announced; 0 answers the handshake with an error, as an old server does. */
	public volatile int version = VERSION;
	/** Bodies longer than this go out compressed. */
	public volatile int compressAbove = 512;
	/** A second login of a user kicks the first (3); tests that sign in again and again turn it off. */
	public volatile boolean kick = true;

	final MarketData data;
	private final Map<String, String> tokens;
	private final ServerSocket server;
	final List<Session> sessions = new CopyOnWriteArrayList<Session>();

	/** The replies of one area of the app (lists, charts, news, conditions), each in its own file. */
	interface Area {
		/** Answers the request and returns true, or returns false when it is not this area's. */
		boolean answer(QuoteServer server, Session s, Header h, DataInputStream in) throws IOException;
	}

	private final NewsArea news = new NewsArea();
	private final Area[] areas = { new ListArea(), new ChartArea(), news, new ConditionArea() };
	private int nextSession = 1000;

	/** One client connection; id is 0 until its login. */
	final class Session {
		final Socket socket;
		final DataOutputStream out;
		int id;
		String user;
		int version = 1;
		LocalDate tradingDay;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}
	}

	/** Listens on 127.0.0.1 at port (0 picks a free one); tokens are the sign-in stand-in's, by user. */
	public QuoteServer(int port, MarketData data, Map<String, String> tokens) throws IOException {
		this.data = data;
		this.tokens = tokens;
		server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
		Stubs.daemon("quote-stub", new Runnable() {
			@Override
			public void run() {
				accept();
			}
		});
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Sessions logged in now; the sign-in stand-in reports it as the server's usage. */
	public int usage() {
		int n = 0;
		for (Session s : sessions) {
			if (s.id != 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Pushes a news notice or article (by its id in news.txt) to the user's signed-in sessions as a
	 * 600 message, kept for the user's message list (601); returns the sessions reached.
	 */
	public int push(String user, int id) {
		return news.push(this, user, id);
	}

	/** Whether the user's app acknowledged the pushed message id (600). */
	public boolean acked(String user, int id) {
		return news.acked(user, id);
	}

	/** Logs every session out (351) and stops. */
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Session s : sessions) {
			if (s.id != 0) {
				send(s, 351, 0, new byte[0]);
			}
			drop(s);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Session s = new Session(server.accept());
				sessions.add(s);
				Stubs.daemon("quote-stub-client", new Runnable() {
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

	private void serve(Session s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.socket.getInputStream()));
			while (true) {
				Header h = new Header();
				h.read(in);
				byte[] body = new byte[Math.max(0, h.length - Header.SIZE)];
				in.readFully(body);
				answer(s, h, new DataInputStream(new ByteArrayInputStream(body)));
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			drop(s);
		}
	}

	private void answer(Session s, Header h, DataInputStream in) throws IOException {
		int type = h.command.type;
		int sub = h.command.requestType;
		if (type == 4) {
			if (version == 0) {
				error(s, type, sub, UNKNOWN, "不支持的请求");
				return;
			}
			s.version = version;
			ProtocolVersion v = new ProtocolVersion();
			v.value = (short) version;
			send(s, 4, sub, bytes(v::writeTo));
			return;
		}
		if (type == 2) {
			login(s, sub, in);
			return;
		}
		if (type == 1) {
			PollRequest poll = new PollRequest();
			poll.read(h, in);
			if (s.id == 0 || poll.requestId != s.id) {
				error(s, type, sub, NOT_LOGGED_IN, "请重新登录");
				return;
			}
			final int now = (int) (System.currentTimeMillis() / 1000L);
			send(s, 1, sub, bytes(o -> o.writeInt(now)));
			pushChangedDay(s);
			return;
		}
		if (s.id == 0 || h.command.sessionId != s.id) {
			error(s, type, sub, NOT_LOGGED_IN, "请重新登录");
			return;
		}
		if (type == 50) {
			LookupRequest lookup = new LookupRequest();
			lookup.read(h, in);
			MarketData.Market m = data.markets.get(lookup.productId);
			if (m == null) {
				error(s, type, sub, UNKNOWN, "无此品种");
				return;
			}
			final KeyRecord r = data.keyRecord(m, MarketData.tradingDay(MarketData.now(), m));
			send(s, 50, sub, bytes(r::writeTo));
		} else if (type == 57 || type == 56) {
			send(s, type, sub, priceLevels(type == 56));
		} else if (type == 59) {
			BatchRequest batch = new BatchRequest();
			batch.read(h, in);
			send(s, 59, sub, ruleSets(batch.items));
		} else if (type == 154 && sub == 222) {
			send(s, 154, sub, search(s, QuotePacket.read(h, in)));
		} else {
			for (Area area : areas) {
				if (area.answer(this, s, h, in)) {
					return;
				}
			}
			error(s, type, sub, UNKNOWN, "不支持的请求");
		}
	}

	/** Type 2: checks the user's token; the reply carries the session id, the markets and the boards asked for. */
	private void login(Session s, int sub, DataInputStream in) throws IOException {
		Body login = new Body();
		login.read(in);
		String user = Codec.decode(login.clientId).trim();
		String token = Codec.decode(login.clientToken).trim();
		if (token.length() == 0 || !token.equals(tokens.get(user))) {
			error(s, 2, sub, NOT_LOGGED_IN, "认证信息无效，请重新登录");
			return;
		}
		for (Session other : sessions) {
			if (kick && other != s && user.equals(other.user) && other.id != 0) {
				send(other, 3, 0, new byte[0]);
				drop(other);
			}
		}
		synchronized (this) {
			s.id = ++nextSession;
		}
		s.user = user;
		LocalDateTime now = MarketData.now();
		s.tradingDay = MarketData.tradingDay(now, data.markets.values().iterator().next());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(Integer.parseInt(s.tradingDay.format(DateTimeFormatter.BASIC_ISO_DATE)));
		out.writeInt(s.id);
		out.writeShort(data.markets.size());
		for (MarketData.Market m : data.markets.values()) {
			data.keyRecord(m, MarketData.tradingDay(now, m)).writeTo(out);
		}
		Set<Short> boards = new LinkedHashSet<Short>();
		for (int i = 0; i < (login.blockCount & 0xff) && i < login.blockIds.length; i++) {
			if (data.markets.containsKey(login.blockIds[i])) {
				boards.add(login.blockIds[i]);
			}
		}
		com.garsanex.model.Packet[] packets = new com.garsanex.model.Packet[boards.size()];
		int order = 0;
		for (short id : boards) {
			MarketData.Market m = data.markets.get(id);
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			DataOutputStream w = new DataOutputStream(p);
			w.writeShort(m.id);
			w.writeShort(m.id);
			w.writeShort(0);
			w.writeShort(order);
			w.writeShort(data.productsOf(m.id).size());
			w.write(m.name.getBytes(StandardCharsets.UTF_8));
			packets[order++] = LoginReply.packet(1, p.toByteArray());
		}
		LoginReply.writePackets(out, packets);
		send(s, 2, sub, bytes.toByteArray());
	}

	/** After a poll: once the trading day has moved on, every market's new record goes out as a 50 push. */
	private void pushChangedDay(Session s) throws IOException {
		LocalDateTime now = MarketData.now();
		LocalDate day = MarketData.tradingDay(now, data.markets.values().iterator().next());
		if (day.equals(s.tradingDay)) {
			return;
		}
		s.tradingDay = day;
		for (MarketData.Market m : data.markets.values()) {
			final KeyRecord r = data.keyRecord(m, MarketData.tradingDay(now, m));
			send(s, 50, 0, bytes(r::writeTo));
		}
	}

	/** Types 57 and 56: a level per product class, futures or options, named by the class. */
	private byte[] priceLevels(boolean options) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Set<String> seen = new LinkedHashSet<String>();
		for (MarketData.Product p : data.products.values()) {
			if (p.isOption() == options && seen.add(p.productClass)) {
				PriceLevel level = new PriceLevel();
				byte[] name = p.productClass.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(name, 0, level.name, 0, Math.min(name.length, Protocol.priceLevelSize));
				level.market = p.market;
				level.priceUnit = p.tick;
				level.tickSize = p.tickSteps();
				level.writeTo(out);
			}
		}
		return bytes.toByteArray();
	}

	/** Type 59: the rule set of each market asked for (code 0 asks for all): one item per session. */
	private byte[] ruleSets(BatchItem[] items) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (MarketData.Market m : data.markets.values()) {
			boolean asked = false;
			for (BatchItem item : items) {
				asked |= item.code == 0 || item.code == m.id;
			}
			if (!asked) {
				continue;
			}
			ColumnSet set = new ColumnSet();
			set.id = m.id;
			set.version = MarketData.tradingDay(MarketData.now(), m).toEpochDay();
			set.items = new GroupItem[m.sessions.length];
			for (int i = 0; i < m.sessions.length; i++) {
				set.items[i] = new GroupItem();
				set.items[i].groupId = m.id;
				set.items[i].open = m.sessions[i][0];
				set.items[i].close = m.sessions[i][1];
			}
			set.count = set.items.length;
			set.writeTo(out);
		}
		return bytes.toByteArray();
	}

	/**
	 * Type 154/222: the products whose code starts with one of the texts asked for (case
	 * ignored), as fixed records under protocol 2 and below, as quote records above.
	 */
	private byte[] search(Session s, QuotePacket request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (MarketData.Product p : data.products.values()) {
			boolean match = false;
			for (QuotePacket.Item item : request.items) {
				String text = Codec.decode(item.code).trim().toLowerCase();
				match |= text.length() > 0 && p.code.toLowerCase().startsWith(text);
			}
			if (!match) {
				continue;
			}
			if (s.version <= 2) {
				info(p).writeTo(out);
			} else {
				quote(p).writeTo(out);
			}
		}
		return bytes.toByteArray();
	}

	static ProductInfo info(MarketData.Product p) {
		ProductInfo info = new ProductInfo();
		info.key.market = p.market;
		info.key.setCodeText(p.code);
		info.name = p.name.getBytes(StandardCharsets.UTF_8);
		info.decimals = p.decimals;
		return info;
	}

	/** A quote record computed from the product's bars and its last tick. */
	static DeltaPacket quote(MarketData.Product p) {
		DeltaPacket d = new DeltaPacket();
		d.info.copyFrom(info(p));
		MarketData.Tick t = p.lastTick();
		d.time = t != null ? t.time : p.bars.isEmpty() ? 0 : p.bars.get(p.bars.size() - 1).time * 100;
		d.lastPrice = p.last();
		d.open = p.open();
		d.high = p.high();
		d.low = p.low();
		d.preClose = p.preClose;
		d.preSettle = p.preSettle;
		d.volume = p.volume();
		d.lastVolume = t != null ? t.volume : 0;
		d.openInterest = p.openInterest();
		if (t != null) {
			d.bidPrices = new float[] { t.bid };
			d.bidVolumes = new int[] { t.bidVolume };
			d.askPrices = new float[] { t.ask };
			d.askVolumes = new int[] { t.askVolume };
		}
		return d;
	}

	void error(Session s, int type, int sub, int code, String text) {
		ErrorReply e = new ErrorReply();
		e.command = (short) type;
		e.errorCode = (byte) code;
		e.message = Codec.encode(text);
		try {
			send(s, ERROR, sub, bytes(e::writeTo));
		} catch (IOException x) {
			drop(s);
		}
	}

	/** Sends the frame to every signed-in session of the user; returns how many it reached. */
	int sendToUser(String user, int type, byte[] body) {
		int reached = 0;
		for (Session s : sessions) {
			if (s.id != 0 && user.equals(s.user)) {
				send(s, type, 0, body);
				reached++;
			}
		}
		return reached;
	}

	/** Writes one frame to the session: compressed when long, carrying the session's version. */
	void send(Session s, int type, int sub, byte[] body) {
		Header h = new Header();
		h.command.set(type, sub, s.id);
		h.protocolVersion = type == 4 ? version : s.version;
		if (body.length > compressAbove) {
			body = Compressor.compress(body);
			h.flags = h.flag = 0x10;
		}
		try {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			h.writeFrame(new DataOutputStream(frame), body);
			synchronized (s) {
				s.out.write(frame.toByteArray());
				s.out.flush();
			}
		} catch (IOException e) {
			drop(s);
		}
	}

	private void drop(Session s) {
		sessions.remove(s);
		try {
			s.socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	interface Writer {
		void writeTo(DataOutputStream out) throws IOException;
	}

	static byte[] bytes(Writer w) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		w.writeTo(out);
		out.flush();
		return bytes.toByteArray();
	}
}
