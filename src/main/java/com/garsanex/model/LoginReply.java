package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The body of the type-2 login reply:
 *
 * <pre>
 * int    value
 * int    sessionId                       session id for every later request
 * ushort productCount, KeyRecord × productCount
 * ushort packetCount,  Packet × packetCount   (flags byte + PAYLOAD_LENGTH bytes, one column each)
 * </pre>
 */
public class LoginReply {
	public int value;
	public int sessionId;
	public KeyRecord[] products = new KeyRecord[0];
	public Packet[] packets = new Packet[0];

	public void read(DataInputStream in) {
		try {
			value = in.readInt();
			sessionId = in.readInt();
			products = new KeyRecord[in.readUnsignedShort()];
			for (int i = 0; i < products.length; i++) {
				products[i] = new KeyRecord();
				products[i].read(in);
			}
			packets = new Packet[in.readUnsignedShort()];
			for (int i = 0; i < packets.length; i++) {
				packets[i] = new Packet();
				packets[i].read(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the packets part: count, then flags byte and payload of each. */
	public static void writePackets(DataOutputStream out, Packet[] list) throws IOException {
		int n = list == null ? 0 : list.length;
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			out.writeByte(list[i].flags);
			byte[] p = new byte[Protocol.PAYLOAD_LENGTH];
			System.arraycopy(list[i].payload, 0, p, 0, Math.min(p.length, list[i].payload.length));
			out.write(p);
		}
	}

	/** Makes a column packet from its flags and payload bytes (cut or zero-padded to PAYLOAD_LENGTH). */
	public static Packet packet(int flags, byte[] payload) {
		Packet p = new Packet();
		p.flags = (byte) flags;
		System.arraycopy(payload, 0, p.payload, 0, Math.min(payload.length, p.payload.length));
		return p;
	}
}
