package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The 2-byte head of a type-153 snapshot (protocol 2 and below): how many value fields each
 * ListItem carries. The callers name it format and fieldCount.
 */
public class ListHeader {
	public int format;
	public int fieldCount;

	public void read(DataInputStream in) {
		try {
			format = fieldCount = in.readUnsignedShort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(format != 0 ? format : fieldCount);
	}
}
