package com.garsanex.chart.model;

import com.garsanex.model.Callback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Head of the type-152 reply (key length + 2 + 13 bytes): the product key, the two base prices,
 * the trading date and one spare byte. TrendPoints follow.
 */
public class TrendHeader {
	public Callback key = new Callback();
	/** Previous close. */
	public float prevClose;
	/** Previous settlement. */
	public float prevSettle;
	public int date;

	public void read(DataInputStream in) throws IOException {
		key.read(in);
		prevClose = in.readFloat();
		prevSettle = in.readFloat();
		date = in.readInt();
		in.readByte();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		key.writeTo(out);
		out.writeFloat(prevClose);
		out.writeFloat(prevSettle);
		out.writeInt(date);
		out.writeByte(0);
	}
}
