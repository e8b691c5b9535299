package com.garsanex.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 154: quotes for a batch of code texts. Body: n × { byte type; code[codeLength] } where
 * the code is text, zero-padded. The callers name the items entries too (the same array), and
 * an item's type "flag" and its code "bytes".
 */
public class QuotePacket extends com.net.Request {
	public static class Item {
		public byte type;
		public byte flag;
		public byte[] code = new byte[Protocol.codeLength];
		public byte[] bytes = code;

		byte kind() {
			return type != 0 ? type : flag;
		}

		byte[] text() {
			return bytes != code && bytes != null ? bytes : code;
		}
	}

	public Header header;
	public Item[] items;
	public Item[] entries;

	public QuotePacket(int n) {
		items = new Item[Math.max(0, n)];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item();
		}
		entries = items;
	}

	public int bodyLength() {
		return items.length * (1 + Protocol.codeLength);
	}

	public int size() {
		return bodyLength();
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(body);
		for (Item item : items) {
			w.writeByte(item.kind());
			byte[] padded = new byte[Protocol.codeLength];
			byte[] t = item.text();
			System.arraycopy(t, 0, padded, 0, Math.min(t.length, padded.length));
			w.write(padded);
		}
		w.flush();
		header.writeFrame(out, body.toByteArray());
	}

	/** Takes a header already read and reads the items of its body. */
	public static QuotePacket read(Header h, DataInputStream in) throws IOException {
		QuotePacket p = new QuotePacket(Math.max(0, h.frameLength() - Header.SIZE) / (1 + Protocol.codeLength));
		p.header = h;
		for (Item item : p.items) {
			item.type = item.flag = in.readByte();
			in.readFully(item.code);
		}
		return p;
	}
}
