/*
 * Encodes and decodes the type-59 request: writeTo first serialises every BatchItem into a
 * separate buffer so the header can frame the finished body, and read sizes the item array from
 * the frame length.
 */
package com.garsanex.chart.model;

import com.garsanex.model.Header;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 59: trading-time rule sets. Body: BatchItem × n (20 bytes each).
 */
public class BatchRequest extends com.net.Request {
	public Header header;
	public BatchItem[] items = new BatchItem[0];

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(body);
		for (BatchItem item : items) {
			item.writeTo(w);
		}
		w.flush();
		header.writeFrame(out, body.toByteArray());
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		// Integer division of the body length: a body of 45 bytes gives 45 / 20 = 2 items.
		items = new BatchItem[Math.max(0, h.frameLength() - Header.SIZE) / BatchItem.SIZE];
		for (int i = 0; i < items.length; i++) {
			items[i] = new BatchItem();
			items[i].read(in);
		}
	}
}
