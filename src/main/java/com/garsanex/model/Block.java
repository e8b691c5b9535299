package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A custom group in the login body: name (idLength bytes), item count (byte), items. itemTotal
 * is the item count as an int, for the length sum; it is not sent.
 */
public class Block {
	public byte[] name = new byte[Protocol.idLength];
	public byte itemCount;
	public int itemTotal;
	public BlockItem[] items = new BlockItem[0];

	public void read(DataInputStream in) throws IOException {
		name = new byte[Protocol.idLength];
		in.readFully(name);
		itemCount = in.readByte();
		itemTotal = itemCount & 0xff;
		items = new BlockItem[itemTotal];
		for (int i = 0; i < itemTotal; i++) {
			items[i] = new BlockItem();
			items[i].read(in);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Callback.writeFixed(out, name, Protocol.idLength);
		int n = items == null ? 0 : items.length;
		out.writeByte(n);
		for (int i = 0; i < n; i++) {
			items[i].writeTo(out);
		}
	}
}
