/*
 * Encodes and decodes the type-202 subscription frame; writeTo buffers the items for the header to
 * frame, and read counts items from the header's frame length.
 */
package com.garsanex.data.model;

import com.garsanex.model.Header;
import com.garsanex.model.Protocol;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 202: subscribe or unsubscribe quote pushes. Body: SubscribeItem × n (codeLength + 4
 * bytes each).
 */
public class SubscribeRequest extends com.net.Request {
	public Header header;
	public SubscribeItem[] items = new SubscribeItem[0];

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		// The items are buffered first so that writeFrame receives the complete body.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(body);
		for (SubscribeItem item : items) {
			item.writeTo(w);
		}
		w.flush();
		header.writeFrame(out, body.toByteArray());
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		// Only whole items are read: a remainder shorter than one item is skipped, and a frame
		// length below the header size gives zero items.
		items = new SubscribeItem[Math.max(0, h.frameLength() - Header.SIZE) / (Protocol.CODE_LENGTH + 4)];
		for (int i = 0; i < items.length; i++) {
			items[i] = new SubscribeItem();
			items[i].read(in);
		}
	}
}
