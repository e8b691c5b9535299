package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A trading-time rule set: id, version and its items (sessions by day code). On the wire: id
 * (int), version (long), count (byte), then count items (GroupItem), so 13 bytes plus
 * count * (14 + 4 * valueCount).
 */
public class ColumnSet {
	public int id;
	public long version;
	public int count;
	public GroupItem[] items = new GroupItem[0];

	/** Reads one set; returns false when the stream ends early. */
	public boolean read(DataInputStream in) {
		try {
			id = in.readInt();
			version = in.readLong();
			count = in.readUnsignedByte();
			items = new GroupItem[count];
			for (int i = 0; i < count; i++) {
				items[i] = new GroupItem();
				items[i].read(in);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		int n = items == null ? 0 : items.length;
		out.writeInt(id);
		out.writeLong(version);
		out.writeByte(n);
		for (int i = 0; i < n; i++) {
			items[i].writeTo(out);
		}
	}

	/**
	 * Narrows a session mask: bit i stays set only while item i is in force (its close lies
	 * after its open). With no items the mask is returned unchanged.
	 */
	public int apply(int mask) {
		if (items == null || items.length == 0) {
			return mask;
		}
		int allowed = 0;
		for (int i = 0; i < items.length && i < 32; i++) {
			if (items[i] != null && items[i].close > items[i].open) {
				allowed |= 1 << i;
			}
		}
		return mask & allowed;
	}

	/**
	 * The sessions this set gives for a day code: the items of that type, or of type 0 (every
	 * day), as a KeyRecord whose marketId is the set's id. Null when no item applies.
	 */
	public KeyRecord select(int dayCode) {
		if (items == null) {
			return null;
		}
		int n = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && (items[i].type == dayCode || items[i].type == 0)) {
				n++;
			}
		}
		if (n == 0) {
			return null;
		}
		KeyRecord record = new KeyRecord();
		record.marketId = (short) id;
		record.sessions = new KeyRecord.Session[n];
		int k = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && (items[i].type == dayCode || items[i].type == 0)) {
				KeyRecord.Session s = new KeyRecord.Session();
				s.start = (short) items[i].open;
				s.end = (short) items[i].close;
				record.sessions[k++] = s;
			}
		}
		record.sessionCount = (byte) n;
		record.segments = record.sessions;
		record.segmentCount = record.sessionCount;
		return record;
	}
}
