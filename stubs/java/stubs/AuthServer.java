package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.b.chart.Subscriber;
import com.common.AppConfig;
import com.common.Codec;
import com.common.Compressor;
import com.garsanex.model.AuthResult;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.StoredRecord;

/**
 * Stand-in for the sign-in (auth) server, on 127.0.0.1 at the app's authPort setting (default
 * 18001). Plain: one request and one reply per connection, read and written through the app's
 * Subscriber.AuthRequest, AuthResult and PacketBuilder, with the accounts of {@link MarketData}.
 *
 * Login (1) with the right password gets result 1: the user fields, one "QT" record per server
 * of the data pointing at the quote stand-in (its usage is the quote stand-in's sessions), a
 * board per market with its column group (group, product count), a "Column" per options market
 * (which the app lists as the 期货期权 board), the permission codes and the
 * user's favourites (35-byte records, compressed, as Base64 text); the whole body compressed.
 * It also issues the user's token, which the quote stand-in checks at the quote login. A wrong
 * password gets result 50 with a message. Setting the trade token (2) and changing the password
 * (4) get results 2 and 4 (the token reply encrypted); the status query (7) gets result 7.
 * Anything else gets result 0.
 */
public final class AuthServer {

	/** The app version the reply names as the latest and the least one allowed. */
	public volatile String latestVersion = "1.0";
	public volatile String minVersion = "1.0";

	private final MarketData data;
	private final Map<String, String> tokens;
	private final QuoteServer quote;
	private final ServerSocket server;
	private final AtomicInteger authIds = new AtomicInteger(5000);

	public AuthServer(int port, MarketData data, Map<String, String> tokens, QuoteServer quote) throws IOException {
		this.data = data;
		this.tokens = tokens;
		this.quote = quote;
		server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
		Stubs.daemon("auth-stub", new Runnable() {
			@Override
			public void run() {
				accept();
			}
		});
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
				Stubs.daemon("auth-stub-client", new Runnable() {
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
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			Subscriber.AuthRequest request = Subscriber.AuthRequest.read(in);
			PacketBuilder fields = new PacketBuilder(request.command);
			fields.parse(request.body);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.write(answer(request.command, fields));
			out.flush();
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

	private byte[] answer(int command, PacketBuilder fields) throws IOException {
		MarketData.User user = data.users.get(text(fields.get("UserID")));
		if (command == Subscriber.LOGIN) {
			if (user == null || !user.password.equals(fields.get("Password"))) {
				return message("用户名或密码错误！");
			}
			byte[] body = signIn(user).toBytes();
			byte[] packed = Compressor.compress(body);
			return reply(1, 0, 1, body.length, packed);
		}
		if (user == null) {
			return message("用户不存在！");
		}
		PacketBuilder b = new PacketBuilder(command);
		if (command == Subscriber.SET_TOKEN) {
			String token = text(fields.get("Token"));
			b.put("Status", token.length() > 0 ? "1" : "0");
			b.put("StatusText", token.length() > 0 ? "令牌已登记" : "令牌为空");
			byte[] body = b.toBytes();
			return reply(2, 1, 0, body.length, Codec.encrypt(body, body.length));
		}
		if (command == Subscriber.CHANGE_PASSWORD) {
			if (!user.password.equals(fields.get("OldPassword"))) {
				return message("原密码不正确！");
			}
			user.password = text(fields.get("NewPassword"));
			b.put("Status", "1");
			byte[] body = b.toBytes();
			return reply(4, 0, 0, body.length, body);
		}
		if (command == Subscriber.STATUS) {
			b.put("Status", "1");
			b.put("StatusText", user.name + "，您的账户状态正常。");
			byte[] body = b.toBytes();
			return reply(7, 0, 0, body.length, body);
		}
		return reply(0, 0, 0, 0, new byte[0]);
	}

	/** The result-1 body: the user fields, the quote servers, the boards, the rights and the favourites. */
	private PacketBuilder signIn(MarketData.User user) throws IOException {
		String token;
		synchronized (tokens) {
			token = tokens.get(user.id);
			if (token == null) {
				token = Integer.toHexString((user.id + ":" + System.nanoTime()).hashCode());
				tokens.put(user.id, token);
			}
		}
		int authId = authIds.incrementAndGet();
		LocalDateTime now = MarketData.now();
		PacketBuilder b = new PacketBuilder(1);
		b.put("AuthID", String.valueOf(authId));
		b.put("Se", String.valueOf(authId * 7 + 1));
		b.put("ID", user.id);
		b.put("Gp", user.group);
		b.put("GpN", user.groupName);
		b.put("Ol", "1");
		b.put("Mx", "50");
		b.put("De", user.name);
		b.put("Org", user.org);
		b.put("OrgN", user.orgName);
		b.put("Pro", "1");
		b.put("SubPro", "1");
		b.put("Pron", user.orgName);
		b.put("Ver", latestVersion);
		b.put("TT", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		b.put("upAd", "");
		b.put("MinVer", minVersion);
		b.put("Tp", "欢迎使用，" + user.name);
		b.put("Tk", token);
		b.put("VT", now.toLocalDate().plusYears(1).toString());
		b.put("PH", user.phone);
		b.put("Sver", "1");
		b.put("CN", user.line);
		b.put("CNN", user.line.equals("2") ? "联通" : user.line.equals("3") ? "移动" : "电信");
		int index = 0;
		for (MarketData.Server s : data.servers) {
			PacketBuilder r = new PacketBuilder(0);
			r.put("Kind", "QT");
			r.put("Name", s.name);
			r.put("Host", AppConfig.quoteHost);
			r.put("Port", String.valueOf(AppConfig.quotePort));
			r.put("AltPort", String.valueOf(AppConfig.quotePort));
			r.put("Index", String.valueOf(++index));
			r.put("Usage", String.valueOf(quote.usage()));
			r.put("Capacity", String.valueOf(s.capacity));
			r.put("Line", s.line);
			b.putGroup(PacketBuilder.SERVER, r);
		}
		PacketBuilder t = new PacketBuilder(0);
		t.put("Kind", "JY");
		t.put("Name", "交易");
		t.put("Host", AppConfig.tradeHost);
		t.put("Port", String.valueOf(AppConfig.tradePort));
		t.put("AltPort", String.valueOf(AppConfig.tradePort));
		t.put("Index", String.valueOf(++index));
		t.put("Usage", "0");
		t.put("Capacity", "100");
		t.put("Line", "1");
		b.putGroup(PacketBuilder.SERVER, t);
		for (MarketData.Market m : data.markets.values()) {
			PacketBuilder r = new PacketBuilder(0);
			r.put("ID", String.valueOf(m.id));
			b.putGroup(PacketBuilder.BLOCK, r);
			PacketBuilder g = new PacketBuilder(0);
			g.put("GroupID", m.type == 20 ? "2" : "1");
			g.put("Value", String.valueOf(data.productsOf(m.id).size()));
			b.putGroup(PacketBuilder.COLUMN_GROUP, g);
			if (m.type == 20) {
				PacketBuilder c = new PacketBuilder(0);
				c.put("Type", "1");
				c.put("Code", String.valueOf(m.id));
				c.put("Market", String.valueOf(m.id));
				c.put("Name", m.name);
				c.put("Count", g.get("Value"));
				b.putGroup(PacketBuilder.COLUMN, c);
			}
		}
		b.put("Code", "01");
		b.put("Code", "010");
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		for (String code : user.favourites) {
			MarketData.Product p = data.products.get(code);
			if (p == null) {
				continue;
			}
			StoredRecord r = new StoredRecord();
			r.key.market = p.market;
			r.key.setCodeText(p.code);
			byte[] name = p.name.getBytes("UTF-16BE");
			System.arraycopy(name, 0, r.name, 0, Math.min(name.length, StoredRecord.NAME_LENGTH));
			r.decimals = p.decimals;
			r.writeTo(out);
		}
		b.put("Favorites", new String(Codec.encodeBytes(Compressor.compress(table.toByteArray())), "US-ASCII"));
		return b;
	}

	/** Result 50: a message the app shows. */
	private static byte[] message(String text) throws IOException {
		PacketBuilder b = new PacketBuilder(2);
		b.put("Message", text);
		byte[] body = b.toBytes();
		return reply(50, 0, 0, body.length, body);
	}

	private static byte[] reply(int result, int flags, int compress, int orgLen, byte[] body) throws IOException {
		AuthResult r = new AuthResult();
		r.result = (byte) result;
		r.flags = (byte) flags;
		r.compress = (byte) compress;
		r.orgLen = orgLen;
		r.bodyLength = body.length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		r.writeTo(out);
		out.write(body);
		out.flush();
		return bytes.toByteArray();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
