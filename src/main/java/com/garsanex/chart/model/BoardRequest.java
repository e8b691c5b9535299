package com.garsanex.chart.model;

import com.garsanex.model.Header;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-61 board list request: the 15-byte header, then 36 body bytes (length 51): page, market
 * and the push flag as ints, start and limit as longs, direction and option as ints.
 */
public class BoardRequest extends com.net.Request {
	public Header header;
	public int page;
	public int market;
	public byte pushFlag;
	/** First entry wanted. */
	public long start;
	/** Most entries wanted. */
	public long limit;
	public int direction;
	public int option;

	/** Reads the body; the frame reader has already read the header. */
	public void read(DataInputStream in) throws IOException {
		page = in.readInt();
		market = in.readInt();
		pushFlag = (byte) in.readInt();
		start = in.readLong();
		limit = in.readLong();
		direction = in.readInt();
		option = in.readInt();
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		out.writeInt(page);
		out.writeInt(market);
		out.writeInt(pushFlag);
		out.writeLong(start);
		out.writeLong(limit);
		out.writeInt(direction);
		out.writeInt(option);
	}
}
