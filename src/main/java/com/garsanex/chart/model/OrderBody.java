package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-52 board/sort page request, 9 bytes: the board {short code, byte market}, then
 * offset, count, flag and version.
 */
public class OrderBody {
	public final CodeItem target = new CodeItem();
	public short offset;
	public short count;
	public byte flag;
	/** Protocol version of the body, 53. */
	public byte version;

	public void read(DataInputStream in) throws IOException {
		target.code = in.readShort();
		target.market = in.readByte();
		offset = in.readShort();
		count = in.readShort();
		flag = in.readByte();
		version = in.readByte();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(target.code);
		out.writeByte(target.market);
		out.writeShort(offset);
		out.writeShort(count);
		out.writeByte(flag);
		out.writeByte(version);
	}
}
