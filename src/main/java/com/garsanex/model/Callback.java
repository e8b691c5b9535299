package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A product's code key: the market (product id) and the code bytes, zero-padded to
 * Protocol.codeLength. On the wire it is the market short followed by the code bytes.
 */
public class Callback {
	public short market;
	public byte[] code = new byte[Protocol.codeLength];

	public Callback() {
	}

	/** Bytes the key takes on the wire. */
	public static int size() {
		return 2 + Protocol.codeLength;
	}

	/**
	 * Copies the market and the code; a null key clears this one. The code array is copied, so
	 * the two keys share nothing.
	 */
	public void copyFrom(Callback other) {
		if (other == null) {
			market = 0;
			code = new byte[Protocol.codeLength];
			return;
		}
		market = other.market;
		code = other.code == null ? new byte[Protocol.codeLength] : other.code.clone();
	}

	/**
	 * True when both keys name the same product: the same market and the same code, trailing
	 * zero bytes and spaces ignored.
	 */
	public boolean matches(Callback other) {
		if (other == null) {
			return false;
		}
		return market == other.market && sameCode(code, other.code);
	}

	/** True when no code is set. */
	public boolean isEmpty() {
		return usedLength(code) == 0;
	}

	/** The code as text (platform charset), without the padding. */
	public String codeText() {
		return code == null ? "" : new String(code, 0, usedLength(code));
	}

	/** Sets the code from text, zero-padded (or cut) to Protocol.codeLength. */
	public void setCodeText(String text) {
		code = new byte[Protocol.codeLength];
		if (text != null) {
			byte[] b = text.getBytes();
			System.arraycopy(b, 0, code, 0, Math.min(b.length, code.length));
		}
	}

	/**
	 * Reads the market and Protocol.codeLength code bytes. Returns false when the stream ends
	 * early; the key then keeps what was read.
	 */
	public boolean read(DataInputStream in) {
		try {
			market = in.readShort();
			code = new byte[Protocol.codeLength];
			in.readFully(code);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(market);
		writeFixed(out, code, Protocol.codeLength);
	}

	/** Writes b zero-padded or cut to length bytes. */
	static void writeFixed(DataOutputStream out, byte[] b, int length) throws IOException {
		int n = b == null ? 0 : Math.min(b.length, length);
		if (n > 0) {
			out.write(b, 0, n);
		}
		for (int i = n; i < length; i++) {
			out.write(0);
		}
	}

	/** Length of b without trailing zero bytes and spaces. */
	static int usedLength(byte[] b) {
		if (b == null) {
			return 0;
		}
		int n = b.length;
		while (n > 0 && (b[n - 1] == 0 || b[n - 1] == ' ')) {
			n--;
		}
		return n;
	}

	static boolean sameCode(byte[] a, byte[] b) {
		int n = usedLength(a);
		if (n != usedLength(b)) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return market + ":" + codeText();
	}
}
