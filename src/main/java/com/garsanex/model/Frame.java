package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame whose body is raw bytes (types 54, 600–605, 1001, 1002): the header, then the body.
 *
 * The body starts as codeLength zero bytes (the type-54 code lookup fills it in place). The
 * callers name it body, payload or data; all three start as that array, and the one a caller
 * replaces is written (see {@link #content()}).
 */
public class Frame extends com.net.Request {
	public Header header;

	private byte[] initial = new byte[Protocol.codeLength];
	public byte[] body = initial;
	public byte[] payload = initial;
	public byte[] data = initial;

	public byte[] content() {
		byte[][] names = { body, payload, data };
		for (byte[] b : names) {
			if (b != null && b != initial) {
				return b;
			}
		}
		return initial;
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeFrame(out, content());
	}

	/** Takes a header already read and reads its body (length - 15 bytes). */
	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		byte[] b = new byte[Math.max(0, h.frameLength() - Header.SIZE)];
		in.readFully(b);
		initial = b;
		body = payload = data = b;
	}
}
