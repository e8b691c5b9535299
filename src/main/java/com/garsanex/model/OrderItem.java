package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One code of a type-200 subscribe: Callback code (codeLength + 2), ushort count.
 */
public class OrderItem {
	public Callback code = new Callback();
	public short count;

	public void read(DataInputStream in) throws IOException {
		code.read(in);
		count = in.readShort();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		code.writeTo(out);
		out.writeShort(count);
	}
}
