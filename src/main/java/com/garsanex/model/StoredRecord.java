package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One record of the stored product code table, SIZE (35) bytes: the key (market short and
 * Protocol.codeLength code bytes), the name (UTF-16BE, NAME_LENGTH bytes), the symbol (the
 * bytes left, possibly none), then one decimals byte.
 */
public class StoredRecord {
	public static final int SIZE = 35;
	public static final int NAME_LENGTH = 12;

	public Callback key = new Callback();
	public byte[] name = new byte[NAME_LENGTH];
	public byte[] symbol = new byte[symbolLength()];
	public byte decimals;

	/** Bytes left for the symbol once key, name and decimals are counted. */
	public static int symbolLength() {
		return Math.max(0, SIZE - Callback.size() - NAME_LENGTH - 1);
	}

	/** The name as text: UTF-16BE without the zero padding. */
	public static String decodeName(byte[] name) {
		if (name == null) {
			return "";
		}
		int n = name.length & ~1;
		while (n >= 2 && name[n - 1] == 0 && name[n - 2] == 0) {
			n -= 2;
		}
		try {
			return new String(name, 0, n, "UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** The symbol as text (platform charset) without the zero padding. */
	public static String decodeSymbol(byte[] symbol) {
		return symbol == null ? "" : new String(symbol, 0, Callback.usedLength(symbol)).trim();
	}

	public boolean read(DataInputStream in) {
		if (!key.read(in)) {
			return false;
		}
		try {
			in.readFully(name);
			in.readFully(symbol);
			decimals = in.readByte();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		key.writeTo(out);
		Callback.writeFixed(out, name, NAME_LENGTH);
		Callback.writeFixed(out, symbol, symbolLength());
		out.writeByte(decimals);
	}
}
