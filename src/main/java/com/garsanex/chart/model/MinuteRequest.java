package com.garsanex.chart.model;

import com.garsanex.model.Callback;
import com.garsanex.model.Header;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-156 N-minute K-line request: the 15-byte header, then code (code length + 2), version,
 * minute mode (market), minutes (typeCode), a spare byte, period and two ints (nameCode, format)
 * as the sender fills them; 14 bytes after the code.
 */
public class MinuteRequest extends com.net.Request {
	public Header header;
	public Callback code;
	public byte version;
	public byte market;
	public short typeCode;
	public byte reserved;
	public byte period;
	public int nameCode;
	public int format;

	/** Reads the body that follows the header. */
	public void read(DataInputStream in) throws IOException {
		if (code == null) {
			code = new Callback();
		}
		code.read(in);
		version = in.readByte();
		market = in.readByte();
		typeCode = in.readShort();
		reserved = in.readByte();
		period = in.readByte();
		nameCode = in.readInt();
		format = in.readInt();
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		if (code == null) {
			code = new Callback();
		}
		code.writeTo(out);
		out.writeByte(version);
		out.writeByte(market);
		out.writeShort(typeCode);
		out.writeByte(reserved);
		out.writeByte(period);
		out.writeInt(nameCode);
		out.writeInt(format);
	}
}
