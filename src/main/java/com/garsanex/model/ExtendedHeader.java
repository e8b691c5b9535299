package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Head of the type-156 reply (code length + 2 + 9 bytes): the product code, minute mode, bar
 * length in minutes, a spare byte, the request form (period) and the trading date. RawBars follow.
 */
public class ExtendedHeader {
	public Callback code = new Callback();
	public byte minuteMode;
	public short minutes;
	public byte period;
	public int date;

	public void read(DataInputStream in) throws IOException {
		code.read(in);
		minuteMode = in.readByte();
		minutes = in.readShort();
		in.readByte();
		period = in.readByte();
		date = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		code.writeTo(out);
		out.writeByte(minuteMode);
		out.writeShort(minutes);
		out.writeByte(0);
		out.writeByte(period);
		out.writeInt(date);
	}
}
