/*
 * Writes a push frame to a stream: the header goes first, then the body bytes, with a new header
 * or an empty body filled in when either is missing.
 */
package com.client.chart.model;

import java.io.DataOutputStream;
import java.io.IOException;

import com.garsanex.model.PushHeader;
import com.net.Request;

/**
 * A push-server frame: the 32-byte PushHeader, then the body bytes.
 */
public class PushPacket extends Request {

	public PushHeader header;
	public byte[] body;

	public PushPacket() {
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		// The defaults are stored in the fields, so later writes send the same header and body
		// objects.
		if (header == null) {
			header = new PushHeader();
		}
		if (body == null) {
			body = new byte[0];
		}
		header.writeTo(out);
		out.write(body);
	}
}
