package com.garsanex.chart.model;

import com.garsanex.model.Header;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 50: the trading-time record of one product. Body: short productId, 17 bytes in all;
 * the reply is one KeyRecord.
 */
public class LookupRequest extends com.net.Request {
	public Header header;
	public short productId;

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.setLength(Header.SIZE + 2);
		header.writeTo(out);
		out.writeShort(productId);
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		productId = in.readShort();
	}
}
