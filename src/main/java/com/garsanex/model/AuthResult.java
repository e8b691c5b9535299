package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Head of an auth-server reply, SIZE bytes: result (0 failed, 1 auth data, 2 token set,
 * 4 password changed, 7 status, 50 server message), flags (low nibble set: the body is
 * encrypted), compress (low nibble set: the body is compressed), orgLen (body length before
 * compression) and bodyLength.
 */
public class AuthResult {
	public static final int SIZE = 11;

	public byte result;
	public byte flags;
	public byte compress;
	public int orgLen;
	public int bodyLength;

	public void read(DataInputStream in) throws IOException {
		result = in.readByte();
		flags = in.readByte();
		compress = in.readByte();
		orgLen = in.readInt();
		bodyLength = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(result);
		out.writeByte(flags);
		out.writeByte(compress);
		out.writeInt(orgLen);
		out.writeInt(bodyLength);
	}
}
