package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 15-byte header in front of every frame on the quote link, big-endian:
 *
 * <pre>
 *  0  int    length       whole frame, these 15 bytes included
 *  4  ushort type         message type
 *  6  ushort requestType  sub-code (a reply echoes the request's)
 *  8  int    sessionId
 * 12  byte   flags        high nibble set: body compressed; low nibble set: body encrypted
 * 13  byte   version      protocol version
 * 14  byte   reserved (0)
 * </pre>
 *
 * The command part is one {@link RequestHeader} that the callers reach under the names info,
 * command, request, head and meta. They all start as the same object; when a caller puts a new
 * RequestHeader under one name, that one is written (see {@link #sub()}). Reading points every
 * name at the object read.
 */
public class Header {
	public static final int SIZE = 15;

	/** Whole frame length. Other names on replies: dataLength, packetSize, packetLength. */
	public int length;
	public int dataLength;
	public int packetSize;
	public int packetLength;

	/** Other name: flag. */
	public int flags;
	public int flag;

	/** Protocol version carried by the frame; new headers carry the current one. */
	public int protocolVersion = Protocol.version;

	private RequestHeader base = new RequestHeader();
	public RequestHeader info = base;
	public RequestHeader command = base;
	public RequestHeader request = base;
	public RequestHeader head = base;
	public RequestHeader meta = base;

	public int version() {
		return protocolVersion;
	}

	/** The command part to write: the one a caller replaced under some name, else the shared one. */
	public RequestHeader sub() {
		RequestHeader[] names = { info, command, request, head, meta };
		for (RequestHeader r : names) {
			if (r != null && r != base) {
				return r;
			}
		}
		return base;
	}

	/** The frame length to write: length, else the first non-zero other name. */
	public int frameLength() {
		if (length != 0) {
			return length;
		}
		if (dataLength != 0) {
			return dataLength;
		}
		return packetSize != 0 ? packetSize : packetLength;
	}

	public void setLength(int value) {
		length = dataLength = packetSize = packetLength = value;
	}

	public void read(DataInputStream in) throws IOException {
		setLength(in.readInt());
		int type = in.readUnsignedShort();
		int subCode = in.readUnsignedShort();
		int session = in.readInt();
		flags = flag = in.readUnsignedByte();
		protocolVersion = in.readUnsignedByte();
		in.readUnsignedByte();
		base = new RequestHeader();
		base.set(type, subCode, session);
		info = command = request = head = meta = base;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		RequestHeader r = sub();
		out.writeInt(frameLength());
		out.writeShort(r.messageType());
		out.writeShort(r.subCode());
		out.writeInt(r.session());
		out.writeByte(flags != 0 ? flags : flag);
		out.writeByte(protocolVersion);
		out.writeByte(0);
	}

	/** Sets the length to 15 + body.length, then writes this header and the body. */
	public void writeFrame(DataOutputStream out, byte[] body) throws IOException {
		setLength(SIZE + body.length);
		writeTo(out);
		out.write(body);
	}
}
