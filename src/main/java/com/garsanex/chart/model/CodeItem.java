package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One code of a type-52/53 request: {byte market, short code}, 3 bytes on the wire.
 */
public class CodeItem {
	public byte market;
	public short code;

	public void read(DataInputStream in) throws IOException {
		market = in.readByte();
		code = in.readShort();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(market);
		out.writeShort(code);
	}
}
