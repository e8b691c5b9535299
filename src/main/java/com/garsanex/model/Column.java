package com.garsanex.model;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A board (market block) of the quote lists: type (1 a board by code, 2 a custom group,
 * otherwise a market), code, marketCode, name, and the group, order and count it is sorted and
 * shown by.
 */
public class Column {
	public int type;
	public short code;
	public short marketCode;
	public String name = "";
	public short group;
	public short order;
	public short count;

	public void copyFrom(Column other) {
		if (other == null) {
			return;
		}
		type = other.type;
		code = other.code;
		marketCode = other.marketCode;
		name = other.name;
		group = other.group;
		order = other.order;
		count = other.count;
	}

	/**
	 * Takes a board from a login-reply packet: the type is the packet's flags byte; the payload
	 * holds code, marketCode, group, order and count (shorts) and then the name (UTF-8, zero
	 * padded). A short payload leaves the remaining fields as they are.
	 */
	public void copyFrom(Packet packet) {
		if (packet == null) {
			return;
		}
		type = packet.flags;
		byte[] payload = packet.payload;
		if (payload == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		try {
			code = in.readShort();
			marketCode = in.readShort();
			group = in.readShort();
			order = in.readShort();
			count = in.readShort();
			int start = 10;
			int n = Callback.usedLength(payload) - start;
			name = n > 0 ? new String(payload, start, n, "UTF-8").trim() : "";
		} catch (UnsupportedEncodingException e) {
			name = "";
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
