package com.garsanex.chart.model;

import com.garsanex.model.Callback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-152 time-share request (code length + 2 + 10 bytes); TrendManager keeps the
 * last one sent to read the reply. start and end are minutes from the trading day's midnight.
 */
public class TrendSettings {
	public Callback code = new Callback();
	public byte version;
	/** Trading date, in the seconds form DateTimeValue.toDate gives. */
	public int date;
	/** 0 takes the points from start on; 1 and 2 walk the enabled minutes up or down from start. */
	public byte kind;
	public short start;
	public short end;

	public void read(DataInputStream in) throws IOException {
		code.read(in);
		version = in.readByte();
		date = in.readInt();
		kind = in.readByte();
		start = in.readShort();
		end = in.readShort();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		code.writeTo(out);
		out.writeByte(version);
		out.writeInt(date);
		out.writeByte(kind);
		out.writeShort(start);
		out.writeShort(end);
	}
}
