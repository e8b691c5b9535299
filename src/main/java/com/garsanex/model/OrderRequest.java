package com.garsanex.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 200: subscribe codes. Body: the items, each OrderItem (codeLength + 4 bytes), as many as
 * the length holds.
 */
public class OrderRequest extends com.net.Request {
	public Header header;
	public OrderItem[] items = new OrderItem[0];

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(body);
		for (OrderItem item : items) {
			item.writeTo(w);
		}
		w.flush();
		header.writeFrame(out, body.toByteArray());
	}

	/** Takes a header already read and reads the items of its body. */
	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		int n = Math.max(0, h.frameLength() - Header.SIZE) / (Protocol.codeLength + 4);
		items = new OrderItem[n];
		for (int i = 0; i < n; i++) {
			items[i] = new OrderItem();
			items[i].read(in);
		}
	}
}
