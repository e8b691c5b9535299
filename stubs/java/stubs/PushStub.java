package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.client.chart.model.PushPacket;
import com.common.Codec;
import com.garsanex.model.PushHeader;

/**
 * Stand-in for the push server of PushManager's channel, on 127.0.0.1 (the app's
 * serverIp/serverPort setting, default port 18003). It speaks the channel through the app's own
 * PushHeader and PushPacket: it answers a login (3) with 4 and a heartbeat (7) with 8, keeps
 * every frame a client sends (the acks 6 among them) for {@link #await}, and on request pushes a
 * message (5), any raw frame, or a redirect to another address (type 9, JSON {ip, port}).
 */
public final class PushStub {

	public static final int LOGIN = 3;
	public static final int LOGIN_REPLY = 4;
	public static final int MESSAGE = 5;
	public static final int ACK = 6;
	public static final int HEARTBEAT = 7;
	public static final int HEARTBEAT_REPLY = 8;
	public static final int REDIRECT = 9;

	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	/** Frames received from the clients, oldest first. */
	private final BlockingQueue<PushPacket> received = new LinkedBlockingQueue<PushPacket>();

	/** Listens on 127.0.0.1 at the port (0 picks a free one) and starts accepting. */
	public PushStub(int port) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "push-stub");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				}, "push-stub-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				PushPacket p = new PushPacket();
				p.header = new PushHeader();
				p.header.read(in);
				p.body = new byte[Math.max(0, p.header.length - PushHeader.SIZE)];
				in.readFully(p.body);
				received.add(p);
				if (p.header.type == LOGIN) {
					write(s, LOGIN_REPLY, json("result", "ok"));
				} else if (p.header.type == HEARTBEAT) {
					write(s, HEARTBEAT_REPLY, json("result", "ok"));
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Pushes a message (5) to every client, its fields as PushManager reads them. */
	public void sendMessage(int id, String title, String content, String createTime, String infoType) {
		JSONObject json = new JSONObject();
		try {
			json.put("info_id", String.valueOf(id));
			json.put("title", title);
			json.put("content", content);
			json.put("create_time", createTime);
			json.put("info_type", infoType);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		send(MESSAGE, Codec.toBytes(json.toString()));
	}

	/** Tells every client to move to host:port. */
	public void sendRedirect(String host, int port) {
		send(REDIRECT, json("ip", host, "port", String.valueOf(port)));
	}

	/** Sends one frame of any type and body to every client. */
	public void send(int type, byte[] body) {
		for (Socket s : clients) {
			try {
				write(s, type, body);
			} catch (IOException e) {
				clients.remove(s);
			}
		}
	}

	/** The next received frame of the type (earlier frames of other types are dropped), or null. */
	public PushPacket await(int type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			PushPacket p = received.poll(left, TimeUnit.MILLISECONDS);
			if (p != null && p.header.type == type) {
				return p;
			}
		}
		return null;
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static void write(Socket s, int type, byte[] body) throws IOException {
		PushPacket p = new PushPacket();
		p.header = new PushHeader();
		p.header.type = type;
		p.body = body;
		p.header.length = body.length + PushHeader.SIZE;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p.writeTo(new DataOutputStream(bytes));
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write(bytes.toByteArray());
			out.flush();
		}
	}

	private static byte[] json(String... keyValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				json.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return Codec.toBytes(json.toString());
	}
}
