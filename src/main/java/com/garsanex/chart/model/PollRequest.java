package com.garsanex.chart.model;

import com.garsanex.model.Header;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 1: keep-alive poll. Body: int requestId (the session id). 19 bytes in all; the reply is
 * one int.
 */
public class PollRequest extends com.net.Request {
	public Header header;
	public int requestId;

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.setLength(Header.SIZE + 4);
		header.writeTo(out);
		out.writeInt(requestId);
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		requestId = in.readInt();
	}
}
