package com.lorsaren.trade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of the trade link between TradeSession and the trade server, the same layout both
 * ways. Big-endian:
 *
 * <pre>
 * int   length      bytes that follow (at most MAX_LENGTH)
 * short command     LOGIN 1, ORDER 2, CANCEL 3, LIST 4, LOGOUT 5
 * short result      replies: OK 0, REFUSED 1, NOT_LOGGED_IN 2; 0 in requests
 * UTF   session     the key of the login reply; "" before the login
 * UTF   account     login: the fund account; login reply: the account holder's name
 * UTF   password    login only
 * UTF   message     replies: the text to show
 * UTF   functions   login reply: the granted trade functions, comma separated (701 condition orders)
 * int   orderId     cancel: the order to cancel
 * short count, then count x TradeOrder   order: the order to place; replies: the orders concerned
 * </pre>
 *
 * One request and its reply per connection.
 */
public class TradeFrame {
	public static final int LOGIN = 1;
	public static final int ORDER = 2;
	public static final int CANCEL = 3;
	public static final int LIST = 4;
	public static final int LOGOUT = 5;

	public static final int OK = 0;
	public static final int REFUSED = 1;
	public static final int NOT_LOGGED_IN = 2;
	/** Not on the wire: the link failed before a reply came. */
	public static final int FAILED = -1;

	public static final int MAX_LENGTH = 1 << 20;

	public int command;
	public int result = OK;
	public String session = "";
	public String account = "";
	public String password = "";
	public String message = "";
	public String functions = "";
	public int orderId;
	public TradeOrder[] orders = new TradeOrder[0];

	public TradeFrame() {
	}

	public TradeFrame(int command) {
		this.command = command;
	}

	public boolean ok() {
		return result == OK;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		body.writeShort(command);
		body.writeShort(result);
		body.writeUTF(session);
		body.writeUTF(account);
		body.writeUTF(password);
		body.writeUTF(message);
		body.writeUTF(functions);
		body.writeInt(orderId);
		body.writeShort(orders.length);
		for (int i = 0; i < orders.length; i++) {
			orders[i].writeTo(body);
		}
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
	}

	public static TradeFrame read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > MAX_LENGTH) {
			throw new IOException("bad trade frame length " + length);
		}
		byte[] buffer = new byte[length];
		in.readFully(buffer);
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(buffer));
		TradeFrame f = new TradeFrame();
		f.command = body.readShort();
		f.result = body.readShort();
		f.session = body.readUTF();
		f.account = body.readUTF();
		f.password = body.readUTF();
		f.message = body.readUTF();
		f.functions = body.readUTF();
		f.orderId = body.readInt();
		f.orders = new TradeOrder[body.readUnsignedShort()];
		for (int i = 0; i < f.orders.length; i++) {
			f.orders[i] = new TradeOrder();
			f.orders[i].read(body);
		}
		return f;
	}
}
