package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 553: a WarningRecord with its representation (type short) after the code,
 * codeLength + nameLength + 35 bytes.
 */
public class ExtendedWarningRecord extends WarningRecord {

	public short type;

	public ExtendedWarningRecord() {
	}

	@Override
	protected void writeHead(DataOutputStream out) throws IOException {
		super.writeHead(out);
		out.writeShort(type);
	}

	@Override
	protected void readHead(DataInputStream in) throws IOException {
		super.readHead(in);
		type = in.readShort();
	}
}
