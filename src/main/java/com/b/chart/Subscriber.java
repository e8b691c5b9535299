package com.b.chart;

import android.util.Log;

import com.common.AppConfig;
import com.garsanex.model.AuthResult;
import com.garsanex.model.PacketBuilder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

/**
 * The sign-in (auth) link. Each exchange is one request and one reply on a fresh socket to
 * host:port (backupHost:backupPort when that fails), both from the authHost/authPort settings.
 * The reply head is an AuthResult, followed by bodyLength bytes; both go to
 * QuoteManager.handleAuthResult, which disconnects the link.
 *
 * A request is an {@link AuthRequest}: int length (head and body), short command, byte flags,
 * int bodyLength, then the body, a PacketBuilder key/value blob.
 */
public class Subscriber {
	private static final String TAG = "Subscriber";

	/** Sign in; the reply result 1 carries the user fields and the quote servers. */
	public static final int LOGIN = 1;
	/** Set the trade token; reply result 2. */
	public static final int SET_TOKEN = 2;
	/** Change the password; reply result 4. */
	public static final int CHANGE_PASSWORD = 4;
	/** Ask for the account status text; reply result 7. */
	public static final int STATUS = 7;

	/** An auth request as it goes on the wire. */
	public static class AuthRequest {
		public static final int HEAD_SIZE = 11;
		public int command;
		public byte flags;
		public byte[] body = new byte[0];

		public void writeTo(DataOutputStream out) throws IOException {
			byte[] b = body == null ? new byte[0] : body;
			out.writeInt(HEAD_SIZE + b.length);
			out.writeShort(command);
			out.writeByte(flags);
			out.writeInt(b.length);
			out.write(b);
		}

		public static AuthRequest read(DataInputStream in) throws IOException {
			AuthRequest r = new AuthRequest();
			in.readInt();
			r.command = in.readShort();
			r.flags = in.readByte();
			int n = in.readInt();
			if (n < 0) {
				throw new IOException("bad body length " + n);
			}
			r.body = new byte[n];
			in.readFully(r.body);
			return r;
		}
	}

	public final QuoteManager owner;
	public String host = AppConfig.authHost;
	public int port = AppConfig.authPort;
	public String backupHost = AppConfig.authBackupHost;
	public int backupPort = AppConfig.authBackupPort;
	/** Connect and read timeout in seconds. */
	public int timeout = AppConfig.timeout;
	/** True while an exchange is under way. */
	public volatile boolean busy;
	/** Failed exchanges since the last reply. */
	public int failures;

	private final LinkedList<AuthRequest> requests = new LinkedList<AuthRequest>();
	private volatile Socket socket;
	private Thread worker;

	public Subscriber(QuoteManager owner) {
		this.owner = owner;
	}

	/** Signs in with the user id and password; the id is kept as the quote login's client id. */
	public boolean login(String userId, String password) {
		AppConfig config = AppConfig.getInstance();
		config.credentials.id = userId == null ? "" : userId;
		config.credentialStore.save();
		PacketBuilder fields = new PacketBuilder(1);
		fields.put("UserID", userId == null ? "" : userId);
		fields.put("Password", password == null ? "" : password);
		fields.put("IMEI", AppConfig.imei);
		return request(LOGIN, fields);
	}

	/** Registers a trade token for the user. */
	public boolean setToken(String userId, String token) {
		PacketBuilder fields = new PacketBuilder(2);
		fields.put("UserID", userId == null ? "" : userId);
		fields.put("Token", token == null ? "" : token);
		return request(SET_TOKEN, fields);
	}

	/** Changes the user's password. */
	public boolean changePassword(String userId, String oldPassword, String newPassword) {
		PacketBuilder fields = new PacketBuilder(1);
		fields.put("UserID", userId == null ? "" : userId);
		fields.put("OldPassword", oldPassword == null ? "" : oldPassword);
		fields.put("NewPassword", newPassword == null ? "" : newPassword);
		return request(CHANGE_PASSWORD, fields);
	}

	/** Asks for the account status text. */
	public boolean queryStatus(String userId) {
		PacketBuilder fields = new PacketBuilder(1);
		fields.put("UserID", userId == null ? "" : userId);
		return request(STATUS, fields);
	}

	/** Queues one request; the reply goes to QuoteManager.handleAuthResult. */
	public boolean request(int command, PacketBuilder fields) {
		AuthRequest r = new AuthRequest();
		r.command = command;
		r.body = fields == null ? new byte[0] : fields.toBytes();
		synchronized (requests) {
			requests.add(r);
			if (worker == null) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						work();
					}
				}, "auth-link");
				worker.setDaemon(true);
				worker.start();
			}
		}
		return true;
	}

	/** A reply was taken: clears the failure count. */
	public void resetState() {
		failures = 0;
		busy = false;
	}

	/** Closes the socket of the current exchange, if any. */
	public void disconnect() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Drops the requests not sent yet. */
	public void clearRequests() {
		synchronized (requests) {
			requests.clear();
		}
	}

	private void work() {
		while (true) {
			AuthRequest r;
			synchronized (requests) {
				if (requests.isEmpty()) {
					worker = null;
					return;
				}
				r = requests.removeFirst();
			}
			busy = true;
			try {
				exchange(r);
			} catch (Exception e) {
				failures++;
				busy = false;
				Log.w(TAG, "auth request " + r.command + " failed: " + e);
				disconnect();
				com.lorsaren.MessageBox.show(87);
				com.lorsaren.MessageBox.show("无法连接认证服务器，请检查网络设置！");
			}
		}
	}

	private void exchange(AuthRequest r) throws IOException {
		Socket s = open();
		socket = s;
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		r.writeTo(out);
		out.flush();
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		AuthResult result = new AuthResult();
		result.read(in);
		int n = result.bodyLength;
		if (n < 0) {
			throw new IOException("bad body length " + n);
		}
		byte[] body = new byte[n];
		in.readFully(body);
		busy = false;
		owner.handleAuthResult(body, result);
		disconnect();
	}

	private Socket open() throws IOException {
		IOException failure = null;
		String[] hosts = { host, backupHost };
		int[] ports = { port, backupPort };
		for (int i = 0; i < hosts.length; i++) {
			if (hosts[i] == null || hosts[i].length() == 0 || (i == 1 && hosts[1].equals(hosts[0]) && ports[1] == ports[0])) {
				continue;
			}
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(hosts[i], ports[i]), Math.max(1, timeout) * 1000);
				s.setSoTimeout(Math.max(1, timeout) * 1000);
				return s;
			} catch (IOException e) {
				failure = e;
				try {
					s.close();
				} catch (IOException e2) {
					// nothing to close
				}
			}
		}
		throw failure != null ? failure : new IOException("no sign-in server configured");
	}
}
