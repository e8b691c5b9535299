package com.garsanex.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One self-sized quote record of protocol versions above 2 (replies 51, 153, 154/222 and
 * pushes 250):
 *
 * <pre>
 * ushort size          this record's bytes, size field included
 * ProductInfo info     ProductInfo.recordSize() bytes: the product
 * int    time          hhmmss of the last trade
 * float  lastPrice, open, high, low, preClose, preSettle
 * int    volume, lastVolume, openInterest
 * byte   depth
 * depth × { float bidPrice; int bidVolume; float askPrice; int askVolume }
 * </pre>
 *
 * Bytes past these fields (up to size) are skipped. The callers name the size "length" too,
 * and the product "product" and "quote" (the same object).
 */
public class DeltaPacket {
	public int size;
	public int length;
	public ProductInfo info = new ProductInfo();
	public ProductInfo product = info;
	public ProductInfo quote = info;

	public int time;
	public float lastPrice;
	public float open;
	public float high;
	public float low;
	public float preClose;
	public float preSettle;
	public int volume;
	public int lastVolume;
	public int openInterest;
	public int depth;
	public float[] bidPrices = new float[0];
	public int[] bidVolumes = new int[0];
	public float[] askPrices = new float[0];
	public int[] askVolumes = new int[0];

	/** Reads one record; a stream that ends inside it throws UncheckedIOException. */
	public void read(DataInputStream in) {
		try {
			size = length = in.readUnsignedShort();
			DataInputStream r = Protocol.sizedBody(in, size);
			info.read(r);
			product = quote = info;
			try {
				time = r.readInt();
				lastPrice = r.readFloat();
				open = r.readFloat();
				high = r.readFloat();
				low = r.readFloat();
				preClose = r.readFloat();
				preSettle = r.readFloat();
				volume = r.readInt();
				lastVolume = r.readInt();
				openInterest = r.readInt();
				depth = r.readUnsignedByte();
				bidPrices = new float[depth];
				bidVolumes = new int[depth];
				askPrices = new float[depth];
				askVolumes = new int[depth];
				for (int i = 0; i < depth; i++) {
					bidPrices[i] = r.readFloat();
					bidVolumes[i] = r.readInt();
					askPrices[i] = r.readFloat();
					askVolumes[i] = r.readInt();
				}
			} catch (EOFException shortRecord) {
				// a shorter record leaves the remaining fields at their defaults
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the record with its size computed from the fields; depth is bidPrices.length. */
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(bytes);
		info.writeTo(w);
		w.writeInt(time);
		w.writeFloat(lastPrice);
		w.writeFloat(open);
		w.writeFloat(high);
		w.writeFloat(low);
		w.writeFloat(preClose);
		w.writeFloat(preSettle);
		w.writeInt(volume);
		w.writeInt(lastVolume);
		w.writeInt(openInterest);
		depth = bidPrices.length;
		w.writeByte(depth);
		for (int i = 0; i < depth; i++) {
			w.writeFloat(bidPrices[i]);
			w.writeInt(i < bidVolumes.length ? bidVolumes[i] : 0);
			w.writeFloat(i < askPrices.length ? askPrices[i] : 0f);
			w.writeInt(i < askVolumes.length ? askVolumes[i] : 0);
		}
		w.flush();
		size = length = Protocol.writeSized(out, bytes);
	}
}
