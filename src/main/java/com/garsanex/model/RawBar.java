package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A bar as the type-150/156 replies carry it, 28 bytes: time (int), open, high, low, close
 * (floats), volume and open interest (ints).
 */
public class RawBar {
	public int time;
	public float open;
	public float high;
	public float low;
	public float close;
	public long volume;
	public long position;

	public void read(DataInputStream in) throws IOException {
		time = in.readInt();
		open = in.readFloat();
		high = in.readFloat();
		low = in.readFloat();
		close = in.readFloat();
		volume = in.readInt();
		position = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(time);
		out.writeFloat(open);
		out.writeFloat(high);
		out.writeFloat(low);
		out.writeFloat(close);
		out.writeInt((int) volume);
		out.writeInt((int) position);
	}
}
