package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One product of a custom group in the login body: market id and symbol (codeLength bytes). */
public class BlockItem {
	public short marketId;
	public byte[] symbol = new byte[Protocol.codeLength];

	public void read(DataInputStream in) throws IOException {
		marketId = in.readShort();
		symbol = new byte[Protocol.codeLength];
		in.readFully(symbol);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(marketId);
		Callback.writeFixed(out, symbol, Protocol.codeLength);
	}
}
