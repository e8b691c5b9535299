package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-53 list page request: 13 fixed bytes, then itemCount codes of 3 bytes each
 * (the sender's length is itemCount * 3 + 13 + 15).
 */
public class QuoteRequestBody {
	/** Sort/format id of the page (1..23). */
	public byte format;
	/** Sort direction or period id. */
	public byte period;
	/** First row wanted. */
	public short offset;
	/** Rows wanted. */
	public short count;
	public byte flag;
	/** Protocol version of the body, 53. */
	public short version;
	public int itemCount;
	public CodeItem[] items;

	public void read(DataInputStream in) throws IOException {
		format = in.readByte();
		period = in.readByte();
		offset = in.readShort();
		count = in.readShort();
		flag = in.readByte();
		version = in.readShort();
		itemCount = in.readInt();
		items = new CodeItem[Math.max(itemCount, 0)];
		for (int i = 0; i < items.length; i++) {
			items[i] = new CodeItem();
			items[i].read(in);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(format);
		out.writeByte(period);
		out.writeShort(offset);
		out.writeShort(count);
		out.writeByte(flag);
		out.writeShort(version);
		out.writeInt(itemCount);
		for (int i = 0; i < itemCount; i++) {
			items[i].writeTo(out);
		}
	}
}
