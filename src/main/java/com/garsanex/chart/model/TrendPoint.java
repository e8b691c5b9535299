package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One minute of the type-152 reply, 18 bytes: minute from the trading day's midnight (short),
 * price and average price (floats), volume (int) and value (float).
 */
public class TrendPoint {
	public short minute;
	public float close;
	public float high;
	public long volume;
	public double value;

	public void read(DataInputStream in) throws IOException {
		minute = in.readShort();
		close = in.readFloat();
		high = in.readFloat();
		volume = in.readInt();
		value = in.readFloat();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(minute);
		out.writeFloat(close);
		out.writeFloat(high);
		out.writeInt((int) volume);
		out.writeFloat((float) value);
	}

	public void copyFrom(TrendPoint other) {
		minute = other.minute;
		close = other.close;
		high = other.high;
		volume = other.volume;
		value = other.value;
	}
}
