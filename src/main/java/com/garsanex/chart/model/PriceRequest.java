package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.garsanex.model.Header;
import com.net.Request;

/**
 * Type 552: price / alarm request (header, status short, count short, 16 reserved bytes,
 * count × code short); length 15 + 20 + 2·count.
 */
public class PriceRequest extends Request {

	private static final int RESERVED = 16;

	public Header header;
	public short status;
	public short count;
	public short[] codes = new short[0];

	public PriceRequest() {
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		out.writeShort(status);
		out.writeShort(count);
		out.write(new byte[RESERVED]);
		for (int i = 0; i < count; i++) {
			out.writeShort(codes != null && i < codes.length ? codes[i] : 0);
		}
	}

	/** Reads the body after the frame header h. */
	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		status = in.readShort();
		count = in.readShort();
		in.readFully(new byte[RESERVED]);
		codes = new short[Math.max(0, count)];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = in.readShort();
		}
	}
}
