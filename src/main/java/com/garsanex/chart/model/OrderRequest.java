package com.garsanex.chart.model;

import com.garsanex.model.Header;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-52 board/sort page request: the 15-byte header, then an OrderBody (length 24).
 */
public class OrderRequest extends com.net.Request {
	public Header header;
	public OrderBody body;

	/** Reads the body; the frame reader has already read the header. */
	public void read(DataInputStream in) throws IOException {
		body = new OrderBody();
		body.read(in);
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		body.writeTo(out);
	}
}
