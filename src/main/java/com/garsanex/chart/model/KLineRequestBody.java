package com.garsanex.chart.model;

import com.garsanex.model.Callback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-150 K-line request (code length + 2 + 12 bytes): code, period index (count:
 * 1..12, 20), offset, version, request form (period), then two ints (date, calcType) as the
 * sender fills them.
 */
public class KLineRequestBody {
	public Callback code;
	public byte count;
	public byte offset;
	public byte version;
	public byte period;
	public int date;
	public int calcType;

	public void read(DataInputStream in) throws IOException {
		if (code == null) {
			code = new Callback();
		}
		code.read(in);
		count = in.readByte();
		offset = in.readByte();
		version = in.readByte();
		period = in.readByte();
		date = in.readInt();
		calcType = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		if (code == null) {
			code = new Callback();
		}
		code.writeTo(out);
		out.writeByte(count);
		out.writeByte(offset);
		out.writeByte(version);
		out.writeByte(period);
		out.writeInt(date);
		out.writeInt(calcType);
	}
}
