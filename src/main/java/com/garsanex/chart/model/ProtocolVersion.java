package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-4 handshake reply: short value (the header carries the protocol version).
 */
public class ProtocolVersion {
	public short value;

	public void read(DataInputStream in) throws IOException {
		value = in.readShort();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(value);
	}
}
