package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.garsanex.model.Protocol;

/**
 * A price rule of the type-57 reply, Protocol.priceLevelSize + 8 bytes: the product class name
 * (priceLevelSize bytes), market (short), priceUnit (float) and tickSize (short).
 */
public class PriceLevel {
	public byte[] name = new byte[Protocol.priceLevelSize];
	public short market;
	public float priceUnit;
	public short tickSize;

	/** Reads one level; returns false when the stream ends early. */
	public boolean read(DataInputStream in) {
		try {
			name = new byte[Protocol.priceLevelSize];
			in.readFully(name);
			market = in.readShort();
			priceUnit = in.readFloat();
			tickSize = in.readShort();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		int n = name == null ? 0 : Math.min(name.length, Protocol.priceLevelSize);
		if (n > 0) {
			out.write(name, 0, n);
		}
		for (int i = n; i < Protocol.priceLevelSize; i++) {
			out.write(0);
		}
		out.writeShort(market);
		out.writeFloat(priceUnit);
		out.writeShort(tickSize);
	}
}
