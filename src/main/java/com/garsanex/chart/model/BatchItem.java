package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One item of a type-59 request, 20 bytes: int code (0 = every rule set), 16 reserved bytes.
 */
public class BatchItem {
	public static final int SIZE = 20;

	public int code;
	public byte[] reserved = new byte[16];

	public void read(DataInputStream in) throws IOException {
		code = in.readInt();
		in.readFully(reserved);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(code);
		byte[] r = new byte[16];
		System.arraycopy(reserved, 0, r, 0, Math.min(16, reserved.length));
		out.write(r);
	}
}
