package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item of a rule set (ColumnSet): a session of type type (the day code it applies to, 0 for
 * every day) from open to close (minutes from the trading day's start), with valueCount
 * key/value pairs. On the wire: type, groupId, valueCount (shorts), open, close (ints), then the
 * pairs; 14 + 4 * valueCount bytes. groupId and name also serve as a market's sub-market.
 */
public class GroupItem {
	public short type;
	public int open;
	public int close;
	public short groupId;
	public short valueCount;
	public Trade[] trades = new Trade[0];
	public byte[] name = new byte[0];

	public void read(DataInputStream in) throws IOException {
		type = in.readShort();
		groupId = in.readShort();
		valueCount = in.readShort();
		open = in.readInt();
		close = in.readInt();
		int n = Math.max(0, valueCount);
		trades = new Trade[n];
		for (int i = 0; i < n; i++) {
			trades[i] = new Trade();
			trades[i].key = in.readShort();
			trades[i].value = in.readShort();
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		int n = trades == null ? 0 : trades.length;
		out.writeShort(type);
		out.writeShort(groupId);
		out.writeShort(n);
		out.writeInt(open);
		out.writeInt(close);
		for (int i = 0; i < n; i++) {
			out.writeShort(trades[i].key);
			out.writeShort(trades[i].value);
		}
	}
}
