package com.garsanex.model;

import com.garsanex.chart.config.CodeItem;
import com.garsanex.chart.config.QuoteResponse;
import com.garsanex.chart.data.PacketField;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds and parses the key/value blobs of the auth link and of the quote-link frames 600–605.
 *
 * <pre>
 * blob  := count:ushort entry*count
 * entry := keyLength:ushort key:UTF-8 valueLength:int value
 * </pre>
 *
 * A value is UTF-8 text, except under the group keys, where it is itself a blob (or raw bytes):
 * "Server" (one server record, {@link #records}), "Item" (one message, {@link #items}),
 * "Account" ({@link #account}), "Extra" (raw bytes, {@link #extra}), and the quote settings of
 * {@link #response}: "Block" {ID}, "Custom" {Name, "Entry" groups {Market, Symbol}}, "Column"
 * {Type, Code, Market, Name, Group, Order, Count} and "ColumnGroup" {GroupID, "Value" fields}.
 * Every other entry is a text field: it goes to {@link #fields} and {@link #entries}, and the
 * known keys fill the named fields below after {@link #parse}; each "Code" field is a permission
 * code of response.settings.
 */
public class PacketBuilder {
	public static final String SERVER = "Server";
	public static final String ITEM = "Item";
	public static final String ACCOUNT = "Account";
	public static final String EXTRA = "Extra";
	public static final String BLOCK = "Block";
	public static final String CUSTOM = "Custom";
	public static final String ENTRY = "Entry";
	public static final String COLUMN = "Column";
	public static final String COLUMN_GROUP = "ColumnGroup";

	/** Account part of the auth reply: keys "Detail" and "AccountID". */
	public static class Account {
		public String detail;
		public String accountId;
	}

	/** Which message the blob belongs to; it is not written. */
	public int kind;

	private final List<String> keys = new ArrayList<String>();
	private final List<byte[]> values = new ArrayList<byte[]>();

	/** Text fields in order. */
	public PacketField[] fields = new PacketField[0];
	/** Text fields as key → value (a later duplicate key wins). */
	public LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();

	/** "Status", "StatusText". */
	public String status = "";
	public String statusText = "";
	/** "Title", "Content", "Time", "InfoType", "InfoID" (as int). */
	public String title = "";
	public String content = "";
	public String time = "";
	public String infoType = "";
	public int pushId;
	/** Message list (601): "PositionType", the list's "InfoType", "Total", and the "Item" groups. */
	public String positionType = "";
	public String treeKey = "";
	public int total;
	public MessageItem[] items = new MessageItem[0];
	/** Auth reply: "Server" groups, "Extra" bytes, "Favorites" text, "Account" group, "Code" permissions. */
	public QuoteRecord[] records = new QuoteRecord[0];
	public byte[] extra;
	public String versionText;
	public Account account;
	public QuoteResponse response = new QuoteResponse();

	public PacketBuilder(int kind) {
		this.kind = kind;
	}

	public void put(String key, String value) {
		putBytes(key, (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}

	/** Puts raw bytes, or a nested blob under a group key. */
	public void putBytes(String key, byte[] value) {
		keys.add(key);
		values.add(value == null ? new byte[0] : value);
	}

	public void putGroup(String key, PacketBuilder group) {
		putBytes(key, group.toBytes());
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(keys.size());
			for (int i = 0; i < keys.size(); i++) {
				byte[] k = keys.get(i).getBytes(StandardCharsets.UTF_8);
				byte[] v = values.get(i);
				out.writeShort(k.length);
				out.write(k);
				out.writeInt(v.length);
				out.write(v);
			}
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public byte[] build() {
		return toBytes();
	}

	/** The blob carried by an auth reply body: its first len bytes. */
	public static byte[] extract(byte[] data, int len) {
		return decode(data, len);
	}

	/** The blob stored from an auth reply: its first len bytes. */
	public static byte[] decode(byte[] data, int len) {
		if (data == null) {
			return new byte[0];
		}
		return Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
	}

	/**
	 * Reads a blob and fills the fields. A blob cut short keeps the entries read before the cut.
	 */
	public void parse(byte[] data) {
		keys.clear();
		values.clear();
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				int count = in.readUnsignedShort();
				for (int i = 0; i < count; i++) {
					byte[] k = new byte[in.readUnsignedShort()];
					in.readFully(k);
					int n = in.readInt();
					if (n < 0 || n > in.available()) {
						break;
					}
					byte[] v = new byte[n];
					in.readFully(v);
					keys.add(new String(k, StandardCharsets.UTF_8));
					values.add(v);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fill();
	}

	/** The text value of a key, or null. */
	public String get(String key) {
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).equals(key)) {
				return new String(values.get(i), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** The raw values of every entry under a key, in order. */
	public List<byte[]> getAll(String key) {
		List<byte[]> out = new ArrayList<byte[]>();
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).equals(key)) {
				out.add(values.get(i));
			}
		}
		return out;
	}

	/** "Message" of an auth reply, or null. */
	public String getMessage() {
		return get("Message");
	}

	/** The text values in order. */
	public String[] readStrings() {
		String[] s = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			s[i] = fields[i].value;
		}
		return s;
	}

	private static boolean isGroup(String key) {
		return SERVER.equals(key) || ITEM.equals(key) || ACCOUNT.equals(key) || EXTRA.equals(key)
				|| BLOCK.equals(key) || CUSTOM.equals(key) || ENTRY.equals(key) || COLUMN.equals(key)
				|| COLUMN_GROUP.equals(key);
	}

	private static PacketBuilder group(byte[] value) {
		PacketBuilder g = new PacketBuilder(0);
		g.parse(value);
		return g;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static short shortNumber(String value) {
		return (short) number(value);
	}

	private static int number(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void fill() {
		List<PacketField> text = new ArrayList<PacketField>();
		List<QuoteRecord> servers = new ArrayList<QuoteRecord>();
		List<MessageItem> messages = new ArrayList<MessageItem>();
		List<CodeItem> codes = new ArrayList<CodeItem>();
		List<QuoteResponse.BlockRef> blocks = new ArrayList<QuoteResponse.BlockRef>();
		List<QuoteResponse.CustomBlock> customs = new ArrayList<QuoteResponse.CustomBlock>();
		List<Column> columns = new ArrayList<Column>();
		List<QuoteResponse.Group> groups = new ArrayList<QuoteResponse.Group>();
		entries = new LinkedHashMap<String, String>();
		extra = null;
		account = null;
		versionText = null;
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			byte[] value = values.get(i);
			if (!isGroup(key)) {
				String s = new String(value, StandardCharsets.UTF_8);
				text.add(new PacketField(key, s));
				entries.put(key, s);
				if (key.equals("Code")) {
					CodeItem c = new CodeItem();
					c.code = s;
					codes.add(c);
				}
			} else if (key.equals(EXTRA)) {
				extra = value;
			} else {
				PacketBuilder g = group(value);
				if (key.equals(SERVER)) {
					QuoteRecord r = new QuoteRecord();
					r.kind = text(g.get("Kind"));
					r.name = text(g.get("Name"));
					r.host = text(g.get("Host"));
					r.port = text(g.get("Port"));
					r.altPort = text(g.get("AltPort"));
					r.index = text(g.get("Index"));
					r.usage = text(g.get("Usage"));
					r.capacity = text(g.get("Capacity"));
					r.line = text(g.get("Line"));
					servers.add(r);
				} else if (key.equals(ITEM)) {
					MessageItem m = new MessageItem();
					m.id = g.get("InfoID");
					m.title = text(g.get("Title"));
					m.time = text(g.get("Time"));
					m.content = text(g.get("Content"));
					messages.add(m);
				} else if (key.equals(ACCOUNT)) {
					account = new Account();
					account.detail = g.get("Detail");
					account.accountId = g.get("AccountID");
				} else if (key.equals(BLOCK)) {
					QuoteResponse.BlockRef b = new QuoteResponse.BlockRef();
					b.id = text(g.get("ID"));
					blocks.add(b);
				} else if (key.equals(CUSTOM)) {
					QuoteResponse.CustomBlock c = new QuoteResponse.CustomBlock();
					c.name = text(g.get("Name"));
					List<byte[]> list = g.getAll(ENTRY);
					c.entries = new QuoteResponse.Entry[list.size()];
					for (int j = 0; j < list.size(); j++) {
						PacketBuilder e = group(list.get(j));
						c.entries[j] = new QuoteResponse.Entry();
						c.entries[j].marketId = text(e.get("Market"));
						c.entries[j].symbol = text(e.get("Symbol"));
					}
					customs.add(c);
				} else if (key.equals(COLUMN)) {
					Column c = new Column();
					c.type = number(g.get("Type"));
					c.code = shortNumber(g.get("Code"));
					c.marketCode = shortNumber(g.get("Market"));
					c.name = text(g.get("Name"));
					c.group = shortNumber(g.get("Group"));
					c.order = shortNumber(g.get("Order"));
					c.count = shortNumber(g.get("Count"));
					columns.add(c);
				} else if (key.equals(COLUMN_GROUP)) {
					QuoteResponse.Group c = new QuoteResponse.Group();
					c.groupId = text(g.get("GroupID"));
					List<byte[]> list = g.getAll("Value");
					c.fields = new QuoteResponse.Field[list.size()];
					for (int j = 0; j < list.size(); j++) {
						c.fields[j] = new QuoteResponse.Field();
						c.fields[j].value = new String(list.get(j), StandardCharsets.UTF_8);
					}
					groups.add(c);
				}
			}
		}
		fields = text.toArray(new PacketField[text.size()]);
		records = servers.toArray(new QuoteRecord[servers.size()]);
		items = messages.toArray(new MessageItem[messages.size()]);
		response = new QuoteResponse();
		if (!codes.isEmpty()) {
			response.settings = codes.toArray(new CodeItem[codes.size()]);
		}
		if (!blocks.isEmpty()) {
			response.blocks = blocks.toArray(new QuoteResponse.BlockRef[blocks.size()]);
		}
		if (!customs.isEmpty()) {
			response.customBlocks = customs.toArray(new QuoteResponse.CustomBlock[customs.size()]);
		}
		if (!columns.isEmpty()) {
			response.columns = columns.toArray(new Column[columns.size()]);
		}
		if (!groups.isEmpty()) {
			response.groups = groups.toArray(new QuoteResponse.Group[groups.size()]);
		}
		status = text(entries.get("Status"));
		statusText = text(entries.get("StatusText"));
		title = text(entries.get("Title"));
		content = text(entries.get("Content"));
		time = text(entries.get("Time"));
		infoType = text(entries.get("InfoType"));
		pushId = number(entries.get("InfoID"));
		positionType = text(entries.get("PositionType"));
		treeKey = infoType;
		total = number(entries.get("Total"));
		versionText = entries.get("Favorites");
	}
}
