package com.garsanex.model;

import com.common.Codec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A product's info record: its key (market and code), name and price decimals. On the wire
 * (recordSize() bytes) it is the key, the name (Protocol.nameLength bytes) and the decimals
 * byte. The symbol, exchange and type code come from the code table and are not on the wire.
 */
public class ProductInfo {
	/** The product key; code and contract name the same object. */
	public final Callback key = new Callback();
	public final Callback code = key;
	public final Callback contract = key;

	/** Name bytes as the server or the code table gives them (UTF-16 for the code table). */
	public byte[] name = new byte[0];
	/** The code as shown, e.g. "cu2501". */
	public byte[] symbol = new byte[0];
	public byte[] exchange = new byte[0];
	public byte[] typeCode = new byte[0];
	public byte decimals;

	public ProductInfo() {
	}

	/** Bytes one record takes on the wire. */
	public static int recordSize() {
		return Callback.size() + Protocol.nameLength + 1;
	}

	/** Same as recordSize(). */
	public static int size() {
		return recordSize();
	}

	/**
	 * Reads one record. Returns false when the stream ends early. The symbol becomes the code
	 * without its padding.
	 */
	public boolean read(DataInputStream in) {
		if (!key.read(in)) {
			return false;
		}
		try {
			name = new byte[Protocol.nameLength];
			in.readFully(name);
			decimals = in.readByte();
			symbol = new byte[Callback.usedLength(key.code)];
			System.arraycopy(key.code, 0, symbol, 0, symbol.length);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		key.writeTo(out);
		Callback.writeFixed(out, name, Protocol.nameLength);
		out.writeByte(decimals);
	}

	/** Copies every field; arrays are copied, so the two records share nothing. */
	public void copyFrom(ProductInfo other) {
		if (other == null) {
			return;
		}
		key.copyFrom(other.key);
		name = copy(other.name);
		symbol = copy(other.symbol);
		exchange = copy(other.exchange);
		typeCode = copy(other.typeCode);
		decimals = other.decimals;
	}

	/**
	 * Takes key, name, symbol and decimals from a stored code-table record; a blank symbol
	 * becomes the code.
	 */
	public void copyFrom(StoredRecord record) {
		if (record == null) {
			return;
		}
		key.copyFrom(record.key);
		name = Codec.encode(StoredRecord.decodeName(record.name));
		if (Callback.usedLength(record.symbol) > 0) {
			symbol = copy(record.symbol);
		} else {
			symbol = new byte[Callback.usedLength(key.code)];
			System.arraycopy(key.code, 0, symbol, 0, symbol.length);
		}
		decimals = record.decimals;
	}

	/** True when both records are for the same product (their keys match). */
	public boolean sameAs(ProductInfo other) {
		return other != null && key.matches(other.key);
	}

	private static byte[] copy(byte[] b) {
		return b == null ? new byte[0] : b.clone();
	}
}
