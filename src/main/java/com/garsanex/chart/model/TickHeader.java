package com.garsanex.chart.model;

import com.garsanex.model.Callback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Head of the type-151 reply (code length + 2 + 13 bytes): the product key, previous settlement,
 * previous close, the trading date and one spare byte. TickRecords follow.
 */
public class TickHeader {
	public Callback key = new Callback();
	public float prevSettle;
	public float prevClose;
	public int date;

	public void read(DataInputStream in) throws IOException {
		key.read(in);
		prevSettle = in.readFloat();
		prevClose = in.readFloat();
		date = in.readInt();
		in.readByte();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		key.writeTo(out);
		out.writeFloat(prevSettle);
		out.writeFloat(prevClose);
		out.writeInt(date);
		out.writeByte(0);
	}
}
