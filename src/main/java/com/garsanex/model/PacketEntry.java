package com.garsanex.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One live update of a type-250 push while the protocol version is 2 or below. Self-sized:
 *
 * <pre>
 * ushort size          this record's bytes, size field included
 * Callback key         codeLength + 2
 * int    time          hhmmss of the last trade
 * float  lastPrice, open, high, low
 * int    volume, lastVolume, openInterest
 * float  bidPrice; int bidVolume; float askPrice; int askVolume
 * </pre>
 *
 * Bytes past these fields (up to size) are skipped. The callers name the size "length" too,
 * and the key "code" and "target" (the same object).
 */
public class PacketEntry {
	public int size;
	public int length;
	public Callback key = new Callback();
	public Callback code = key;
	public Callback target = key;

	public int time;
	public float lastPrice;
	public float open;
	public float high;
	public float low;
	public int volume;
	public int lastVolume;
	public int openInterest;
	public float bidPrice;
	public int bidVolume;
	public float askPrice;
	public int askVolume;

	/** Reads one record; a stream that ends inside it throws UncheckedIOException. */
	public void read(DataInputStream in) {
		try {
			size = length = in.readUnsignedShort();
			DataInputStream r = Protocol.sizedBody(in, size);
			try {
				key.read(r);
				code = target = key;
				time = r.readInt();
				lastPrice = r.readFloat();
				open = r.readFloat();
				high = r.readFloat();
				low = r.readFloat();
				volume = r.readInt();
				lastVolume = r.readInt();
				openInterest = r.readInt();
				bidPrice = r.readFloat();
				bidVolume = r.readInt();
				askPrice = r.readFloat();
				askVolume = r.readInt();
			} catch (EOFException shortRecord) {
				// a shorter record leaves the remaining fields at their defaults
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the record with its size computed from the fields. */
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(bytes);
		key.writeTo(w);
		w.writeInt(time);
		w.writeFloat(lastPrice);
		w.writeFloat(open);
		w.writeFloat(high);
		w.writeFloat(low);
		w.writeInt(volume);
		w.writeInt(lastVolume);
		w.writeInt(openInterest);
		w.writeFloat(bidPrice);
		w.writeInt(bidVolume);
		w.writeFloat(askPrice);
		w.writeInt(askVolume);
		w.flush();
		size = length = Protocol.writeSized(out, bytes);
	}
}
