package com.garsanex.data.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.garsanex.model.Header;
import com.net.Request;

/**
 * Type 550: deletes the condition order / alarm with the given id (header, id short, 4 reserved
 * bytes); length 21.
 */
public class RemoveRequest extends Request {

	public Header header;
	public short id;

	public RemoveRequest() {
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		out.writeShort(id);
		out.writeInt(0);
	}

	/** Reads the body after the frame header h. */
	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		id = in.readShort();
		in.readInt();
	}
}
