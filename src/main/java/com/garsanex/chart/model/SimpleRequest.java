package com.garsanex.chart.model;

import com.garsanex.model.Header;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request that is all header (types 4, 56, 57): the header, then one int value, 19 bytes in
 * all. The callers leave the value 0.
 */
public class SimpleRequest extends com.net.Request {
	public Header header;
	public int value;

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.setLength(Header.SIZE + 4);
		header.writeTo(out);
		out.writeInt(value);
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		value = in.readInt();
	}
}
