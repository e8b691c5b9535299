package com.garsanex.chart.model;

import com.garsanex.model.Callback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-151 tick request (key length + 2 + 10 bytes): product, mode, the session end
 * minute, how many ticks, the trading date and the request type.
 */
public class TrendRequestBody {
	public Callback product;
	public byte mode;
	public short endTime;
	public short count;
	public int date;
	public byte requestType;

	public void read(DataInputStream in) throws IOException {
		if (product == null) {
			product = new Callback();
		}
		product.read(in);
		mode = in.readByte();
		endTime = in.readShort();
		count = in.readShort();
		date = in.readInt();
		requestType = in.readByte();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		if (product == null) {
			product = new Callback();
		}
		product.writeTo(out);
		out.writeByte(mode);
		out.writeShort(endTime);
		out.writeShort(count);
		out.writeInt(date);
		out.writeByte(requestType);
	}
}
