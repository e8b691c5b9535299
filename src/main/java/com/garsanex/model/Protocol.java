package com.garsanex.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sizes of the fixed-width fields on the quote link and the protocol version agreed in the
 * handshake. Version 2 and below use fixed-size update records; above 2 the records are
 * self-sized (DeltaPacket).
 */
public class Protocol {
	/** Client id, token and custom group name in the login body. */
	public static final int idLength = 32;
	/** Product code bytes; a code key (Callback) is codeLength + 2 bytes on the wire. */
	public static final int codeLength = 16;
	public static final int keyLength = codeLength;
	public static final int KEY_LENGTH = codeLength;
	public static final int CODE_LENGTH = codeLength;
	/** Product name bytes (UTF-16). */
	public static final int nameLength = 32;
	public static final int extraLength = 8;
	public static final int textLength = 64;
	/** Name bytes of one price-level (type 57) record. */
	public static final int priceLevelSize = 12;
	/** Payload bytes of one column packet in the login reply. */
	public static final int PAYLOAD_LENGTH = 64;

	public static int version = 1;

	public static void setVersion(int value) {
		version = value;
	}

	/** The rest of a self-sized record whose ushort size (the size field included) was just read. */
	public static DataInputStream sizedBody(DataInputStream in, int size) throws IOException {
		byte[] rest = new byte[Math.max(0, size - 2)];
		in.readFully(rest);
		return new DataInputStream(new ByteArrayInputStream(rest));
	}

	/** Writes a self-sized record: its ushort size (the size field included), then body. Returns the size. */
	public static int writeSized(DataOutputStream out, ByteArrayOutputStream body) throws IOException {
		int size = body.size() + 2;
		out.writeShort(size);
		body.writeTo(out);
		return size;
	}
}
