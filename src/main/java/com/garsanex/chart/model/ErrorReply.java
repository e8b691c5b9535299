package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of a type-300 error reply: short command (the request's type), byte errorCode,
 * short length, then length message bytes. The header's sub-code echoes the request's.
 */
public class ErrorReply {
	public short command;
	public byte errorCode;
	public short length;
	public byte[] message = new byte[0];

	public void read(DataInputStream in) throws IOException {
		command = in.readShort();
		errorCode = in.readByte();
		length = in.readShort();
		message = new byte[Math.max(0, length)];
		in.readFully(message);
	}

	/** Writes the body; length is taken from message. */
	public void writeTo(DataOutputStream out) throws IOException {
		length = (short) message.length;
		out.writeShort(command);
		out.writeByte(errorCode);
		out.writeShort(length);
		out.write(message);
	}
}
