package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Head of the type-150 reply (size() bytes): the product code, the period (index 1..12, 20 or a
 * K-line type code, unsigned short) and the trading date. RawBars follow.
 */
public class KLineHeader {
	public Callback code = new Callback();
	public int period;
	public int date;

	public void read(DataInputStream in) throws IOException {
		code.read(in);
		period = in.readUnsignedShort();
		date = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		code.writeTo(out);
		out.writeShort(period);
		out.writeInt(date);
	}

	public int size() {
		return Protocol.codeLength + 2 + 6;
	}
}
