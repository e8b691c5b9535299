package com.b.chart;

import android.util.Log;

import com.common.AppConfig;
import com.garsanex.model.Header;
import com.garsanex.model.QuoteRecord;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The quote-server link. connect() opens a socket to the chosen quote server (the servers of
 * the sign-in reply, then the quoteHost/quotePort setting) and sends the handshake; a receiver
 * thread reads each frame (a 15-byte Header whose length counts the header too, then the body)
 * and hands it to QuoteManager.dispatchPacket. A lost socket leaves AppConfig.connected set and
 * connection null, so the next request reconnects and logs in again.
 */
public class ConnectionState {
	private static final String TAG = "ConnectionState";
	/** Bytes of the frame header. */
	public static final int HEADER_SIZE = 15;
	/** Seconds between watchdog checks; three silent periods drop the socket. */
	private static final int WATCH_SECONDS = 30;

	/** The open socket; null when there is none. */
	public static class Connection {
		public Socket socket;
		public DataOutputStream out;
		public boolean active;
	}

	/** The server the link is on, and whether the current login is a login again. */
	public static class Account {
		public boolean relogin;
		public String host = "";
		public String port = "";

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}
	}

	/** The reading side of the link: its flags and its receiver. */
	public class SocketThread {
		public volatile boolean running = true;
		public volatile boolean reading = true;
		public volatile boolean writing = false;
		/** Where frames go; null drops them. */
		public volatile QuoteManager listener;
		public Receiver receiver;

		/** Ends the loop and closes the socket it reads. */
		public void stop() {
			running = false;
			reading = false;
			if (receiver != null) {
				receiver.stop();
			}
		}
	}

	/** Reads frames until stopped or the socket closes. */
	public class Receiver implements Runnable {
		private final Socket socket;
		private final SocketThread owner;
		private volatile boolean stopped;
		private Thread thread;

		Receiver(Socket socket, SocketThread owner) {
			this.socket = socket;
			this.owner = owner;
		}

		void start() {
			thread = new Thread(this, "quote-receiver");
			thread.setDaemon(true);
			thread.start();
		}

		public void stop() {
			stopped = true;
			closeQuietly(socket);
			if (thread != null && thread != Thread.currentThread()) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (!stopped && owner.running) {
					Header header = new Header();
					header.read(in);
					int size = header.length - HEADER_SIZE;
					if (size < 0) {
						throw new IOException("bad frame length " + header.length);
					}
					byte[] body = new byte[size];
					in.readFully(body);
					lastReceive = System.currentTimeMillis();
					QuoteManager target = owner.listener;
					if (target != null && owner.reading) {
						try {
							target.dispatchPacket(body, header);
						} catch (RuntimeException e) {
							Log.e(TAG, "frame " + header.command.type + " failed", e);
						}
					}
				}
			} catch (Exception e) {
				if (!stopped) {
					Log.w(TAG, "quote link lost: " + e);
					lost(owner);
				}
			}
		}
	}

	public final QuoteManager owner;
	public String host = AppConfig.quoteHost;
	public int port = AppConfig.quotePort;
	public String backupHost = AppConfig.quoteHost;
	public int backupPort = AppConfig.quotePort;
	/** Connect timeout in seconds. */
	public int timeout = AppConfig.timeout;
	public volatile Connection connection;
	public final Account account = new Account();
	/** True from a reconnect until its login reply. */
	public volatile boolean reconnecting = false;
	public volatile SocketThread socketThread;

	private QuoteRecord[] servers;
	private com.net.Request loginRequest;
	private final List<byte[]> queued = new ArrayList<byte[]>();
	private volatile boolean connecting;
	private volatile long lastReceive;
	private Timer heartbeatTimer;

	public ConnectionState(QuoteManager owner) {
		this.owner = owner;
	}

	/**
	 * Connects to the quote servers of the sign-in reply in turn (the chosen one first) and
	 * starts the session with the handshake; login is kept for the record, the login itself
	 * follows the handshake reply.
	 */
	public void connect(QuoteRecord[] records, com.net.Request login) {
		servers = records;
		loginRequest = login;
		account.relogin = false;
		reconnecting = false;
		open(false);
	}

	/** Opens the link again to the last servers; the login that follows is a relogin. */
	public void reconnect() {
		if (connecting) {
			return;
		}
		reconnecting = true;
		account.relogin = true;
		open(true);
	}

	/** Makes an inactive connection usable again. */
	public void activate() {
		Connection c = connection;
		if (c == null || c.socket == null || c.socket.isClosed() || !c.socket.isConnected()) {
			reconnect();
		} else {
			c.active = true;
		}
	}

	/** Sends one encoded request; while the socket is being opened the bytes wait for it. */
	public boolean send(byte[] data) {
		if (data == null) {
			return false;
		}
		Connection c = connection;
		if (c == null || !c.active) {
			if (connecting) {
				synchronized (queued) {
					queued.add(data);
				}
				return true;
			}
			return false;
		}
		SocketThread st = socketThread;
		try {
			if (st != null) {
				st.writing = true;
			}
			synchronized (c) {
				c.out.write(data);
				c.out.flush();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "send failed: " + e);
			lost(st);
			return false;
		} finally {
			if (st != null) {
				st.writing = false;
			}
		}
	}

	/** Encodes and sends a request (the login). */
	public boolean send(com.net.Request request) {
		if (request == null) {
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			request.writeTo(out);
			out.flush();
			return send(bytes.toByteArray());
		} catch (IOException e) {
			return false;
		}
	}

	/** A frame arrived: the link is alive. */
	public void resetState() {
		lastReceive = System.currentTimeMillis();
		Connection c = connection;
		if (c != null) {
			c.active = true;
		}
	}

	/** Closes the link and ends the session on it. */
	public void disconnect() {
		if (owner == QuoteManager.instance) {
			// only the program's own session gates the sends; an old one leaves it as it is
			AppConfig.setConnected(false);
		}
		stopHeartbeat();
		clearRequests();
		SocketThread st = socketThread;
		socketThread = null;
		if (st != null) {
			st.listener = null;
			st.stop();
		}
		Connection c = connection;
		connection = null;
		if (c != null) {
			c.active = false;
			closeQuietly(c.socket);
		}
		reconnecting = false;
	}

	/** Drops requests waiting for the socket. */
	public void clearRequests() {
		synchronized (queued) {
			queued.clear();
		}
	}

	public void stopHeartbeat() {
		synchronized (this) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
		}
	}

	// ---------------------------------------------------------------- internals

	private void open(final boolean again) {
		connecting = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					openNow(again);
				} finally {
					connecting = false;
				}
			}
		}, "quote-connect");
		t.setDaemon(true);
		t.start();
	}

	private void openNow(boolean again) {
		closeCurrent();
		List<String[]> targets = targets(again);
		for (String[] target : targets) {
			int p;
			try {
				p = Integer.parseInt(target[1].trim());
			} catch (NumberFormatException e) {
				continue;
			}
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(target[0], p), Math.max(1, timeout) * 1000);
				socket.setTcpNoDelay(true);
				started(socket, target[0], target[1].trim(), p);
				return;
			} catch (IOException e) {
				Log.w(TAG, "cannot reach " + target[0] + ":" + p + ": " + e);
				closeQuietly(socket);
			}
		}
		reconnecting = false;
		clearRequests();
		com.lorsaren.MessageBox.show(87);
		com.lorsaren.MessageBox.show("无法连接行情服务器，请检查网络设置！");
	}

	private void started(Socket socket, String h, String portText, int p) throws IOException {
		Connection c = new Connection();
		c.socket = socket;
		c.out = new DataOutputStream(socket.getOutputStream());
		c.active = true;
		host = h;
		port = p;
		account.host = h;
		account.port = portText;
		SocketThread st = new SocketThread();
		st.listener = owner;
		st.receiver = new Receiver(socket, st);
		socketThread = st;
		connection = c;
		lastReceive = System.currentTimeMillis();
		AppConfig.setConnected(true);
		st.receiver.start();
		startHeartbeat();
		List<byte[]> waiting;
		synchronized (queued) {
			waiting = new ArrayList<byte[]>(queued);
			queued.clear();
		}
		connecting = false;
		owner.requestMarketStatus();
		for (byte[] data : waiting) {
			send(data);
		}
	}

	/** The servers to try, in order: the chosen one, the others of the reply, the setting. */
	private List<String[]> targets(boolean again) {
		List<String[]> list = new ArrayList<String[]>();
		if (again && account.host.length() > 0) {
			add(list, account.host, account.port);
		}
		add(list, AppConfig.selectedHost, AppConfig.selectedPort);
		QuoteRecord[] records = servers;
		if (records != null) {
			for (QuoteRecord r : records) {
				if (r != null) {
					String p = AppConfig.primaryMode ? r.port : r.altPort;
					if (p == null || "0".equals(p)) {
						p = AppConfig.primaryMode ? r.altPort : r.port;
					}
					add(list, r.host, p);
				}
			}
		}
		add(list, host, String.valueOf(port));
		add(list, backupHost, String.valueOf(backupPort));
		add(list, AppConfig.quoteHost, String.valueOf(AppConfig.quotePort));
		return list;
	}

	private static void add(List<String[]> list, String h, String p) {
		if (h == null || p == null || h.trim().length() == 0 || p.trim().length() == 0) {
			return;
		}
		for (String[] t : list) {
			if (t[0].equals(h.trim()) && t[1].equals(p.trim())) {
				return;
			}
		}
		list.add(new String[] { h.trim(), p.trim() });
	}

	private void closeCurrent() {
		SocketThread st = socketThread;
		socketThread = null;
		if (st != null) {
			st.listener = null;
			st.stop();
		}
		Connection c = connection;
		connection = null;
		if (c != null) {
			closeQuietly(c.socket);
		}
		stopHeartbeat();
	}

	/** The socket of st failed: drop it so the next request reconnects. */
	private void lost(SocketThread st) {
		if (st != null && st != socketThread) {
			return;
		}
		stopHeartbeat();
		Connection c = connection;
		connection = null;
		if (c != null) {
			c.active = false;
			closeQuietly(c.socket);
		}
		if (st != null) {
			st.running = false;
			st.reading = false;
		}
	}

	private void startHeartbeat() {
		synchronized (this) {
			stopHeartbeat();
			heartbeatTimer = new Timer("quote-watchdog", true);
			final SocketThread st = socketThread;
			heartbeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (System.currentTimeMillis() - lastReceive > 3L * WATCH_SECONDS * 1000L) {
						Log.w(TAG, "quote link silent, dropping it");
						lost(st);
					}
				}
			}, WATCH_SECONDS * 1000L, WATCH_SECONDS * 1000L);
		}
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
