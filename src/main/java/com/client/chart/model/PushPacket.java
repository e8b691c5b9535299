package com.client.chart.model;

import java.io.DataOutputStream;
import java.io.IOException;

import com.garsanex.model.PacketHeader;
import com.net.Request;

/**
 * A push-server frame: the 32-byte PacketHeader, then the body bytes.
 */
public class PushPacket extends Request {

	public PacketHeader header;
	public byte[] body;

	public PushPacket() {
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		if (header == null) {
			header = new PacketHeader();
		}
		if (body == null) {
			body = new byte[0];
		}
		header.writeTo(out);
		out.write(body);
	}
}
