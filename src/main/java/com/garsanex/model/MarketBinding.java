package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A market binding: market and kind (shorts), code, name and extra bytes (Protocol's
 * codeLength, nameLength and extraLength).
 */
public class MarketBinding {
	public short market;
	public short kind;
	public byte[] code = new byte[Protocol.codeLength];
	public byte[] name = new byte[Protocol.nameLength];
	public byte[] extra = new byte[Protocol.extraLength];

	/** Bytes one binding takes on the wire. */
	public static int size() {
		return 4 + Protocol.codeLength + Protocol.nameLength + Protocol.extraLength;
	}

	public void read(DataInputStream in) throws IOException {
		market = in.readShort();
		kind = in.readShort();
		in.readFully(code);
		in.readFully(name);
		in.readFully(extra);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(market);
		out.writeShort(kind);
		Callback.writeFixed(out, code, Protocol.codeLength);
		Callback.writeFixed(out, name, Protocol.nameLength);
		Callback.writeFixed(out, extra, Protocol.extraLength);
	}
}
