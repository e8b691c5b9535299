package com.garsanex.data.model;

import com.garsanex.model.Callback;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One code of a type-202 push (un)subscribe: Callback target (codeLength + 2), byte flag,
 * one reserved byte.
 */
public class SubscribeItem {
	public Callback target = new Callback();
	public byte flag;

	public void read(DataInputStream in) throws IOException {
		target.read(in);
		flag = in.readByte();
		in.readByte();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		target.writeTo(out);
		out.writeByte(flag);
		out.writeByte(0);
	}
}
