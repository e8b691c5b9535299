package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 32-byte header of a push-server frame (PushManager channel), big-endian:
 * length int (header + body), type int, then 24 reserved bytes (zero).
 * Types: 3 login, 4 login reply, 5 message, 6 ack, 7 heartbeat, 8 heartbeat reply;
 * any other type carries a JSON {ip, port} redirect.
 */
public class PushHeader {

	public static final int SIZE = 32;
	private static final int RESERVED = SIZE - 8;

	public int length;
	public int type;

	public PushHeader() {
	}

	public void read(DataInputStream in) throws IOException {
		length = in.readInt();
		type = in.readInt();
		in.skipBytes(RESERVED);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(length);
		out.writeInt(type);
		out.write(new byte[RESERVED]);
	}
}
