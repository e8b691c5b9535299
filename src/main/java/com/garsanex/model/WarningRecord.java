package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.net.Request;

/**
 * Type 551: a price-warning record (header, then codeLength + nameLength + 33 bytes, big-endian):
 * code[codeLength], content[nameLength] (the name, UTF-16), six float thresholds param (upper
 * price), option (lower price), extra (current volume), remark (volume), note (open interest),
 * detail (amount), label short (which thresholds are set: 1, 2, 4, 8, 0x10, 0x20 as above),
 * tag int (valid days), count byte (kind), reserve[2].
 * The server answers with the stored record (RecordList).
 */
public class WarningRecord extends Request {

	public static final int RESERVE_LENGTH = 2;

	public Header header;
	public byte[] code = new byte[Protocol.codeLength];
	public byte[] content = new byte[Protocol.nameLength];
	public float param;
	public float option;
	public float extra;
	public float remark;
	public float note;
	public float detail;
	public short label;
	public int tag;
	public byte count;
	public byte[] reserve = new byte[RESERVE_LENGTH];

	public WarningRecord() {
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		writeBody(out);
	}

	protected void writeHead(DataOutputStream out) throws IOException {
		ConditionRecord.writeFixed(out, code, Protocol.codeLength);
	}

	protected void readHead(DataInputStream in) throws IOException {
		code = new byte[Protocol.codeLength];
		in.readFully(code);
	}

	/** The record without the frame header. */
	public void writeBody(DataOutputStream out) throws IOException {
		writeHead(out);
		ConditionRecord.writeFixed(out, content, Protocol.nameLength);
		out.writeFloat(param);
		out.writeFloat(option);
		out.writeFloat(extra);
		out.writeFloat(remark);
		out.writeFloat(note);
		out.writeFloat(detail);
		out.writeShort(label);
		out.writeInt(tag);
		out.writeByte(count);
		ConditionRecord.writeFixed(out, reserve, RESERVE_LENGTH);
	}

	/** Reads the record without the frame header. */
	public void read(DataInputStream in) throws IOException {
		readHead(in);
		content = new byte[Protocol.nameLength];
		in.readFully(content);
		param = in.readFloat();
		option = in.readFloat();
		extra = in.readFloat();
		remark = in.readFloat();
		note = in.readFloat();
		detail = in.readFloat();
		label = in.readShort();
		tag = in.readInt();
		count = in.readByte();
		reserve = new byte[RESERVE_LENGTH];
		in.readFully(reserve);
	}
}
