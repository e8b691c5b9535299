package com.b.chart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.client.chart.model.PushPacket;
import com.common.AppConfig;
import com.garsanex.model.PushHeader;

/**
 * The push-server socket of PushManager. connect() (first called when the PushManager creates
 * it) opens it in the background on AppConfig.serverIp/serverPort, logs in (frame type 3 with
 * PushManager's login body) and reads frames through the manager's PushGate until the link drops.
 */
public final class PushServer {

	public static final int LOGIN = 3;
	private static final int CONNECT_TIMEOUT = 10000;

	private final PushManager manager;
	public Socket socket = null;
	private OutputStream output;
	private Thread readerThread;
	private boolean connecting = false;

	/** Starts connecting at once; the link comes up in the background. */
	public PushServer(PushManager manager) {
		this.manager = manager;
		connect();
	}

	/**
	 * Opens the socket in a background thread unless it is open or opening. Nothing happens while
	 * no push host is configured.
	 */
	public void connect() {
		final String host;
		final int port;
		synchronized (this) {
			if (socket != null || connecting) {
				return;
			}
			host = AppConfig.serverIp;
			port = parsePort(AppConfig.serverPort);
			if (host == null || host.length() == 0 || port <= 0) {
				return;
			}
			connecting = true;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				open(host, port);
			}
		}, "push-connect");
		t.setDaemon(true);
		t.start();
	}

	private void open(String host, int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			synchronized (this) {
				socket = s;
				output = s.getOutputStream();
				connecting = false;
			}
		} catch (IOException e) {
			System.out.println("PushServer: connect failed " + host + ":" + port + " " + e);
			try {
				s.close();
			} catch (IOException e2) {
			}
			synchronized (this) {
				connecting = false;
			}
			return;
		}
		final Socket current = s;
		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(current);
			}
		}, "push-reader");
		readerThread.setDaemon(true);
		readerThread.start();
		send(buildLogin());
	}

	private byte[] buildLogin() {
		PushPacket login = new PushPacket();
		login.header = new PushHeader();
		login.header.type = LOGIN;
		login.body = PushManager.buildLoginPacket();
		if (login.body == null) {
			login.body = new byte[0];
		}
		login.header.length = login.body.length + PushHeader.SIZE;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			login.writeTo(new DataOutputStream(bos));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	private void readLoop(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				manager.pushGate.readFrame(in);
			}
		} catch (IOException e) {
			System.out.println("PushServer: link closed " + e);
		} finally {
			synchronized (this) {
				if (socket == s) {
					close();
				}
			}
		}
	}

	/**
	 * Writes one whole frame. Returns false (and drops the link) when the socket is closed or the
	 * write fails.
	 */
	public synchronized boolean send(byte[] data) {
		if (socket == null || output == null || data == null) {
			return false;
		}
		try {
			output.write(data);
			output.flush();
			return true;
		} catch (IOException e) {
			System.out.println("PushServer: send failed " + e);
			close();
			return false;
		}
	}

	/** Drops the link and opens it again (AppConfig may name a new host). */
	public void reconnect() {
		synchronized (this) {
			close();
		}
		connect();
	}

	private void close() {
		manager.stopHeartbeat();
		manager.registered = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
		output = null;
	}

	private static int parsePort(String port) {
		try {
			return Integer.parseInt(port.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
