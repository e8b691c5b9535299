package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.common.Codec;
import com.garsanex.model.Header;
import com.garsanex.model.PacketBuilder;
import com.garsanex.parse.TextTable;

/**
 * The quote stand-in's replies for the app's news requests, computed from stubs/data/news.txt
 * (on the class path as news.txt) and the request:
 * <ul>
 * <li>1001 (sub 0): a list index pages its rows {InfoIndex, Title, Time, ChildDataType, ListIndex,
 * BeginPos, Total} from BeginPos, Count rows at most; an article index answers {InfoIndex, Title,
 * Time, Content}.</li>
 * <li>1001 (sub 1001, the F10 request): with Market and Code it answers the product's F10 index
 * as {ChildDataType 2, InfoIndex}, which the app asks for next; an index answers the text as
 * {Content}.</li>
 * <li>1002 (sub 12, the product query): {Code, InfoIndex, Title} of the product's news list, no
 * row when it has none.</li>
 * <li>602 (info detail): a key/value blob {Time, Title, Content} of the InfoID asked for (a notice,
 * or the article a pushed message carries).</li>
 * <li>604 (the device token after the sign-in): the plain acknowledgement, an empty key/value blob;
 * a request without DeviceTK gets 300 with sub-code 604.</li>
 * <li>605 (the alert types after the sign-in): a key/value blob InfoType → title, one entry per
 * category of the root list (its InfoIndex as the InfoType) and one per "alert" record.</li>
 * <li>600 from the app: the acknowledgement of a pushed message {InfoType, UserID, InfoID}; it is
 * recorded for the session's user and not answered.</li>
 * <li>601 (a user's message list) {InfoType, InfoID, Count, Back}: the messages of that type pushed
 * to the session's user. Back "0" gives the newest Count pushed after InfoID (all when InfoID was
 * not pushed), oldest first, under PositionType "0" (the app puts each in front); Back "1" gives
 * the Count pushed before InfoID (from the newest when InfoID was not pushed), newest first, under
 * PositionType "1" (appended). Each as an "Item" group {InfoID, Title, Time, Content}, with Total,
 * the count of the type's messages.</li>
 * </ul>
 * {@link #push} sends an article or a notice to a user's signed-in sessions as a 600 message and
 * keeps it for the user's list.
 */
final class NewsArea implements QuoteServer.Area {

	static final int ROOT = 50;
	static final String[] LIST_COLUMNS = { "InfoIndex", "Title", "Time", "ChildDataType", "ListIndex", "BeginPos", "Total" };

	static final class Row {
		int index;
		String time;
		String title;
		/** "1" opens a list, "0" is an article. */
		String type;
		String text;
	}

	static final class Symbol {
		short market;
		String code;
		int list;
		String title;
	}

	final Map<Integer, List<Row>> lists = new LinkedHashMap<Integer, List<Row>>();
	final Map<Integer, Row> articles = new LinkedHashMap<Integer, Row>();
	final List<Symbol> symbols = new ArrayList<Symbol>();
	/** F10 index by "market,code" (code in lower case), and the texts by index. */
	final Map<String, Integer> f10 = new LinkedHashMap<String, Integer>();
	final Map<Integer, String> f10Texts = new LinkedHashMap<Integer, String>();
	final Map<String, String[]> notices = new LinkedHashMap<String, String[]>();
	/** The message types of the "alert" records, InfoType → title. */
	final Map<String, String> alertTypes = new LinkedHashMap<String, String>();
	/** The list each article is a row of, by article index. */
	final Map<Integer, Integer> listOf = new LinkedHashMap<Integer, Integer>();
	/** Messages pushed (InfoType, InfoID, Title, Content, Time), oldest first, and the InfoIDs acknowledged, by user. */
	private final Map<String, List<String[]>> pushed = new HashMap<String, List<String[]>>();
	private final Map<String, Set<String>> acks = new HashMap<String, Set<String>>();

	NewsArea() {
		try {
			load();
		} catch (IOException e) {
			throw new IllegalStateException("news.txt", e);
		}
	}

	private void load() throws IOException {
		InputStream in = NewsArea.class.getClassLoader().getResourceAsStream("news.txt");
		if (in == null) {
			in = Files.newInputStream(Paths.get("stubs", "data", "news.txt"));
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					add(line);
				}
			}
		}
	}

	private void add(String line) {
		String kind = line.substring(0, line.indexOf(','));
		if (kind.equals("list")) {
			String[] f = line.split(",", 3);
			lists.put(Integer.valueOf(f[1]), new ArrayList<Row>());
		} else if (kind.equals("entry") || kind.equals("article")) {
			String[] f = line.split(",", kind.equals("entry") ? 5 : 6);
			Row row = new Row();
			row.index = Integer.parseInt(f[2]);
			row.time = f[3];
			row.title = f[4];
			row.type = kind.equals("entry") ? "1" : "0";
			row.text = kind.equals("entry") ? "" : f[5];
			put(Integer.parseInt(f[1]), row);
		} else if (kind.equals("series")) {
			String[] f = line.split(",", 8);
			int first = Integer.parseInt(f[2]);
			int count = Integer.parseInt(f[3]);
			DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			LocalDateTime time = LocalDateTime.parse(f[4], format);
			int minutes = Integer.parseInt(f[5]);
			for (int i = 0; i < count; i++) {
				Row row = new Row();
				row.index = first + i;
				row.time = time.minusMinutes((long) minutes * i).format(format);
				row.title = String.format(f[6], count - i);
				row.text = String.format(f[7], count - i);
				row.type = "0";
				put(Integer.parseInt(f[1]), row);
			}
		} else if (kind.equals("symbol")) {
			String[] f = line.split(",", 5);
			Symbol s = new Symbol();
			s.market = Short.parseShort(f[1]);
			s.code = f[2];
			s.list = Integer.parseInt(f[3]);
			s.title = f[4];
			symbols.add(s);
		} else if (kind.equals("f10")) {
			String[] f = line.split(",", 5);
			f10.put(f[1] + "," + f[2].toLowerCase(), Integer.valueOf(f[3]));
			f10Texts.put(Integer.valueOf(f[3]), f[4]);
		} else if (kind.equals("notice")) {
			String[] f = line.split(",", 5);
			notices.put(f[1], new String[] { f[2], f[3], f[4] });
		} else if (kind.equals("alert")) {
			String[] f = line.split(",", 3);
			alertTypes.put(f[1], f[2]);
		}
	}

	private void put(int list, Row row) {
		List<Row> rows = lists.get(Integer.valueOf(list));
		if (rows == null) {
			rows = new ArrayList<Row>();
			lists.put(Integer.valueOf(list), rows);
		}
		rows.add(row);
		if (row.type.equals("0")) {
			articles.put(Integer.valueOf(row.index), row);
			listOf.put(Integer.valueOf(row.index), Integer.valueOf(list));
		}
	}

	@Override
	public boolean answer(QuoteServer server, QuoteServer.Session s, Header h, DataInputStream in) throws IOException {
		int type = h.command.type;
		int sub = h.command.requestType;
		if (type == 1001) {
			TextTable request = new TextTable(text(in));
			String reply = sub == 1001 ? f10(request) : index(request);
			server.send(s, 1001, sub, Codec.encode(reply));
			return true;
		}
		if (type == 1002 && sub == 12) {
			TextTable request = new TextTable(text(in));
			server.send(s, 1002, sub, Codec.encode(symbol(request)));
			return true;
		}
		if (type == 602) {
			byte[] body = new byte[in.available()];
			in.readFully(body);
			PacketBuilder request = new PacketBuilder(11);
			request.parse(body);
			String[] notice = notices.get(request.entries.get("InfoID"));
			Row article = articles.get(Integer.valueOf(number(String.valueOf(request.entries.get("InfoID")))));
			if (notice == null && article != null) {
				notice = new String[] { article.time, article.title, article.text };
			}
			PacketBuilder reply = new PacketBuilder(1);
			reply.put("Time", notice != null ? notice[0] : "");
			reply.put("Title", notice != null ? notice[1] : "");
			reply.put("Content", notice != null ? notice[2] : "");
			server.send(s, 602, sub, reply.toBytes());
			return true;
		}
		if (type == 604) {
			PacketBuilder request = blob(in);
			if (request.entries.get("DeviceTK") == null || request.entries.get("DeviceTK").trim().length() == 0) {
				server.error(s, 604, sub, QuoteServer.UNKNOWN, "设备号无效");
			} else {
				server.send(s, 604, sub, new PacketBuilder(1).toBytes());
			}
			return true;
		}
		if (type == 605) {
			blob(in);
			server.send(s, 605, sub, alertTypes().toBytes());
			return true;
		}
		if (type == 600) {
			String id = blob(in).entries.get("InfoID");
			synchronized (this) {
				acks.computeIfAbsent(s.user, u -> new HashSet<String>()).add(id);
			}
			return true;
		}
		if (type == 601) {
			server.send(s, 601, sub, messages(s.user, blob(in)).toBytes());
			return true;
		}
		return false;
	}

	/**
	 * Pushes a notice (its id, as a system message, InfoType "1") or else an article (its index,
	 * under its list's index as the InfoType) to the user's signed-in sessions, and keeps it for
	 * the user's list. Returns the sessions reached; 0 when the id names neither.
	 */
	int push(QuoteServer server, String user, int id) {
		String[] notice = notices.get(String.valueOf(id));
		Row article = articles.get(Integer.valueOf(id));
		String[] message;
		if (notice != null) {
			message = new String[] { "1", String.valueOf(id), notice[1], notice[2], notice[0] };
		} else if (article != null) {
			message = new String[] { String.valueOf(listOf.get(Integer.valueOf(id))), String.valueOf(id), article.title,
					article.text, article.time };
		} else {
			return 0;
		}
		synchronized (this) {
			pushed.computeIfAbsent(user, u -> new ArrayList<String[]>()).add(message);
		}
		return server.sendToUser(user, 600, item(message).toBytes());
	}

	/** Whether the user's app acknowledged the message (600 with its InfoID). */
	synchronized boolean acked(String user, int id) {
		Set<String> ids = acks.get(user);
		return ids != null && ids.contains(String.valueOf(id));
	}

	/** A pushed message as the 600 push and the 601 "Item" group carry it. */
	private static PacketBuilder item(String[] message) {
		PacketBuilder item = new PacketBuilder(1);
		item.put("Title", message[2]);
		item.put("Content", message[3]);
		item.put("Time", message[4]);
		item.put("InfoType", message[0]);
		item.put("InfoID", message[1]);
		return item;
	}

	/** The 601 reply: a page of the user's messages of the type asked for (see the class comment). */
	synchronized PacketBuilder messages(String user, PacketBuilder request) {
		String type = String.valueOf(request.entries.get("InfoType"));
		String from = String.valueOf(request.entries.get("InfoID"));
		boolean back = "1".equals(request.entries.get("Back"));
		int count = Math.max(0, number(String.valueOf(request.entries.get("Count"))));
		List<String[]> all = new ArrayList<String[]>();
		int at = -1;
		for (String[] m : pushed.getOrDefault(user, new ArrayList<String[]>())) {
			if (m[0].equals(type)) {
				if (m[1].equals(from)) {
					at = all.size();
				}
				all.add(m);
			}
		}
		List<String[]> page = new ArrayList<String[]>();
		if (back) {
			for (int i = (at < 0 ? all.size() : at) - 1; i >= 0 && page.size() < count; i--) {
				page.add(all.get(i));
			}
		} else {
			for (int i = Math.max(at + 1, all.size() - count); i < all.size(); i++) {
				page.add(all.get(i));
			}
		}
		PacketBuilder reply = new PacketBuilder(1);
		reply.put("PositionType", back ? "1" : "0");
		reply.put("InfoType", type);
		reply.put("Total", String.valueOf(all.size()));
		for (String[] m : page) {
			reply.putGroup(PacketBuilder.ITEM, item(m));
		}
		return reply;
	}

	private static PacketBuilder blob(DataInputStream in) throws IOException {
		byte[] body = new byte[in.available()];
		in.readFully(body);
		PacketBuilder request = new PacketBuilder(1);
		request.parse(body);
		return request;
	}

	/** The message categories: the root list's rows that open lists, then the "alert" records. */
	PacketBuilder alertTypes() {
		PacketBuilder reply = new PacketBuilder(1);
		List<Row> root = lists.get(Integer.valueOf(ROOT));
		if (root != null) {
			for (Row row : root) {
				if (row.type.equals("1")) {
					reply.put(String.valueOf(row.index), row.title);
				}
			}
		}
		for (Map.Entry<String, String> e : alertTypes.entrySet()) {
			reply.put(e.getKey(), e.getValue());
		}
		return reply;
	}

	private static String text(DataInputStream in) throws IOException {
		byte[] body = new byte[in.available()];
		in.readFully(body);
		return Codec.decodeString(body);
	}

	/** A page of a list, or an article; an unknown index gives an empty list. */
	String index(TextTable request) {
		int index = number(request.getValue("InfoIndex", 0, 0));
		Row article = articles.get(Integer.valueOf(index));
		if (article != null) {
			return TextTable.build(new String[] { "InfoIndex", "Title", "Time", "Content" },
					new String[] { String.valueOf(article.index), article.title, article.time, article.text });
		}
		List<Row> rows = lists.get(Integer.valueOf(index));
		int total = rows == null ? 0 : rows.size();
		int begin = Math.max(0, number(request.getValue("BeginPos", 0, 0)));
		int count = Math.max(0, number(request.getValue("Count", 0, 0)));
		int end = (int) Math.min((long) begin + count, total);
		List<String[]> values = new ArrayList<String[]>();
		for (int i = begin; i < end; i++) {
			Row row = rows.get(i);
			values.add(new String[] { String.valueOf(row.index), row.title, row.time, row.type,
					String.valueOf(index), String.valueOf(begin), String.valueOf(total) });
		}
		return TextTable.build(LIST_COLUMNS, values.toArray(new String[0][]));
	}

	/** The F10 request: first the product's F10 index, then the text under that index. */
	String f10(TextTable request) {
		String market = request.getValue("Market", 0, 0).trim();
		if (market.length() > 0) {
			Integer index = f10.get(market + "," + request.getValue("Code", 0, 0).trim().toLowerCase());
			if (index == null) {
				return TextTable.build(new String[] { "ChildDataType", "Content" }, new String[] { "0", "暂无F10资料" });
			}
			return TextTable.build(new String[] { "ChildDataType", "InfoIndex" }, new String[] { "2", String.valueOf(index) });
		}
		String text = f10Texts.get(Integer.valueOf(number(request.getValue("InfoIndex", 0, 0))));
		return TextTable.build(new String[] { "ChildDataType", "Content" }, new String[] { "0", text != null ? text : "暂无F10资料" });
	}

	/** The product query: the news list of the first symbol line matching the market and code. */
	String symbol(TextTable request) {
		String market = request.getValue("Market", 0, 0).trim();
		String code = request.getValue("Code", 0, 0).trim().toLowerCase();
		String[] columns = { "Code", "InfoIndex", "Title" };
		for (Symbol s : symbols) {
			String pattern = s.code.toLowerCase();
			boolean match = pattern.endsWith("*") ? code.startsWith(pattern.substring(0, pattern.length() - 1))
					: code.equals(pattern);
			if (match && market.equals(String.valueOf(s.market))) {
				return TextTable.build(columns, new String[] { s.code, String.valueOf(s.list), s.title });
			}
		}
		return TextTable.build(columns);
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
