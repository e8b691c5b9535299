package com.garsanex.data.model;

import com.garsanex.model.Header;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-400 favourites upload: the 15-byte header, then int length, two reserved zero bytes, the
 * encoded favourites text and a closing zero byte. length counts the text and the closing byte,
 * so the header length is length + 6 + 15.
 */
public class ListSaveRequest extends com.net.Request {
	public Header header;
	public int length;
	public byte[] data;

	/** Reads the body; the frame reader has already read the header. */
	public void read(DataInputStream in) throws IOException {
		length = in.readInt();
		in.readShort();
		data = new byte[Math.max(length - 1, 0)];
		in.readFully(data);
		if (length > 0) {
			in.readByte();
		}
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		out.writeInt(length);
		out.writeShort(0);
		out.write(data, 0, length - 1);
		out.writeByte(0);
	}
}
