package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 18-byte head of a condition-order / price-alarm list (replies 54 and 58), big-endian:
 * type short (1 condition orders, 2 price alarms), count int, date int, time int, reserved int.
 */
public class ConditionHeader {

	public static final int SIZE = 18;

	public short type;
	public int count;
	public int date;
	public int time;

	public ConditionHeader() {
	}

	public void read(DataInputStream in) {
		try {
			type = in.readShort();
			count = in.readInt();
			date = in.readInt();
			time = in.readInt();
			in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(type);
		out.writeInt(count);
		out.writeInt(date);
		out.writeInt(time);
		out.writeInt(0);
	}
}
