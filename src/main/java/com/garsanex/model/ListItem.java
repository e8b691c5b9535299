package com.garsanex.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One product of a type-153 snapshot (protocol 2 and below). Self-sized:
 *
 * <pre>
 * ushort   size        this record's bytes, size field included
 * Callback code        codeLength + 2
 * 4 bytes × fieldCount values, in the order of {@link #FIELDS} (prices float, volumes int)
 * </pre>
 *
 * fieldCount comes from the ListHeader; values past it keep their defaults. The head of the
 * item (size, code) is reached as info or header (the same object).
 */
public class ListItem {
	/** Order of the values on the wire. */
	public static final String[] FIELDS = { "lastPrice", "open", "high", "low", "preClose", "preSettle",
			"volume", "lastVolume", "openInterest", "bidPrice", "bidVolume", "askPrice", "askVolume" };

	public static class Head {
		/** Other name: length. */
		public int size;
		public int length;
		public Callback code = new Callback();
		/** The product record of the item when it is known; not on the wire. */
		public ProductInfo name;
	}

	public Head info = new Head();
	public Head header = info;

	/** How many values the item carried. */
	public int fieldCount;
	/** The product the snapshot was read for (the read's third argument). */
	public ProductInfo product;

	public float lastPrice;
	public float open;
	public float high;
	public float low;
	public float preClose;
	public float preSettle;
	public int volume;
	public int lastVolume;
	public int openInterest;
	public float bidPrice;
	public int bidVolume;
	public float askPrice;
	public int askVolume;

	/** Reads one item; a stream that ends inside it throws UncheckedIOException. */
	public void read(DataInputStream in, int format, ProductInfo ref) {
		product = ref;
		header = info;
		try {
			info.size = info.length = in.readUnsignedShort();
			DataInputStream r = Protocol.sizedBody(in, info.size);
			fieldCount = 0;
			try {
				info.code.read(r);
				for (int i = 0; i < format && i < FIELDS.length; i++) {
					set(i, r);
					fieldCount++;
				}
			} catch (EOFException shortRecord) {
				// a shorter item leaves the remaining values at their defaults
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void set(int i, DataInputStream r) throws IOException {
		switch (i) {
		case 0: lastPrice = r.readFloat(); break;
		case 1: open = r.readFloat(); break;
		case 2: high = r.readFloat(); break;
		case 3: low = r.readFloat(); break;
		case 4: preClose = r.readFloat(); break;
		case 5: preSettle = r.readFloat(); break;
		case 6: volume = r.readInt(); break;
		case 7: lastVolume = r.readInt(); break;
		case 8: openInterest = r.readInt(); break;
		case 9: bidPrice = r.readFloat(); break;
		case 10: bidVolume = r.readInt(); break;
		case 11: askPrice = r.readFloat(); break;
		default: askVolume = r.readInt(); break;
		}
	}

	private void put(int i, DataOutputStream w) throws IOException {
		switch (i) {
		case 0: w.writeFloat(lastPrice); break;
		case 1: w.writeFloat(open); break;
		case 2: w.writeFloat(high); break;
		case 3: w.writeFloat(low); break;
		case 4: w.writeFloat(preClose); break;
		case 5: w.writeFloat(preSettle); break;
		case 6: w.writeInt(volume); break;
		case 7: w.writeInt(lastVolume); break;
		case 8: w.writeInt(openInterest); break;
		case 9: w.writeFloat(bidPrice); break;
		case 10: w.writeInt(bidVolume); break;
		case 11: w.writeFloat(askPrice); break;
		default: w.writeInt(askVolume); break;
		}
	}

	/** Writes the item with format values (the ListHeader's count) and its size computed. */
	public void writeTo(DataOutputStream out, int format) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(bytes);
		info.code.writeTo(w);
		for (int i = 0; i < format && i < FIELDS.length; i++) {
			put(i, w);
		}
		w.flush();
		info.size = info.length = Protocol.writeSized(out, bytes);
	}
}
