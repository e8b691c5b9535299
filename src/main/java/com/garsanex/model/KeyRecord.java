package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A product's or market's trading-time record: the body of the type-50 reply and each product
 * record of the login reply.
 *
 * Wire layout, big-endian:
 *
 * <pre>
 * short marketId
 * byte  type
 * byte  decimals
 * short handSize
 * short dayStartOffset    minutes
 * byte  sessionCount      (unsigned), then sessionCount x { short start, short end } in minutes
 * short dateCount         (unsigned), then dateCount x int tradeDate
 * </pre>
 */
public class KeyRecord {
	/**
	 * Minutes from the trading day's midnight; end is exclusive. Night sessions held on the
	 * evening before are negative.
	 */
	public static class Session {
		public short start;
		public short end;
	}

	/** The id ProductRegistry.find and the type-50 request take. */
	public short marketId;
	/** The market type, e.g. 20 for products without price warnings (see QuoteManager.isIndexMarket). */
	public byte type;
	public byte decimals;
	/** Units in one hand (lot). */
	public short handSize;
	public byte sessionCount;
	public Session[] sessions;
	/** The same as sessionCount and sessions; every method here keeps them equal. */
	public byte segmentCount;
	public Session[] segments;
	/** The trading days, ascending, each as DateTimeValue.set takes it. */
	public int[] tradeDates;
	/** Minutes from midnight at which the trading day starts; negative for the evening before. */
	public int dayStartOffset;

	public void read(DataInputStream in) throws IOException {
		marketId = in.readShort();
		type = in.readByte();
		decimals = in.readByte();
		handSize = in.readShort();
		dayStartOffset = in.readShort();
		Session[] read = new Session[in.readUnsignedByte()];
		for (int i = 0; i < read.length; i++) {
			read[i] = new Session();
			read[i].start = in.readShort();
			read[i].end = in.readShort();
		}
		setSessions(read);
		tradeDates = new int[in.readUnsignedShort()];
		for (int i = 0; i < tradeDates.length; i++) {
			tradeDates[i] = in.readInt();
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(marketId);
		out.writeByte(type);
		out.writeByte(decimals);
		out.writeShort(handSize);
		out.writeShort(dayStartOffset);
		int count = sessions == null ? 0 : sessions.length;
		out.writeByte(count);
		for (int i = 0; i < count; i++) {
			out.writeShort(sessions[i].start);
			out.writeShort(sessions[i].end);
		}
		int dates = tradeDates == null ? 0 : tradeDates.length;
		out.writeShort(dates);
		for (int i = 0; i < dates; i++) {
			out.writeInt(tradeDates[i]);
		}
	}

	/**
	 * Copies every field; the arrays are copied too, so the two records share nothing.
	 */
	public void copyFrom(KeyRecord other) {
		marketId = other.marketId;
		type = other.type;
		decimals = other.decimals;
		handSize = other.handSize;
		dayStartOffset = other.dayStartOffset;
		tradeDates = other.tradeDates == null ? null : other.tradeDates.clone();
		setSessions(copy(other.sessions));
		sessionCount = other.sessionCount;
		segmentCount = sessionCount;
	}

	/**
	 * Takes the sessions of a trading-time rule and keeps this record's id, type, day start and
	 * trade dates. A null rule, or one without sessions, changes nothing.
	 */
	public void applyRule(KeyRecord rule) {
		if (rule == null || rule.sessions == null || rule.sessions.length == 0)
			return;
		setSessions(copy(rule.sessions));
	}

	/**
	 * Keeps the sessions whose bit is set in mask, bit 0 for the first session, and drops the
	 * others. A mask that keeps none changes nothing, since a trading day needs a session.
	 */
	public void setMask(int mask) {
		if (sessions == null)
			return;
		int kept = 0;
		for (int i = 0; i < sessions.length && i < 32; i++) {
			if ((mask & (1 << i)) != 0)
				kept++;
		}
		if (kept == 0)
			return;
		Session[] masked = new Session[kept];
		int n = 0;
		for (int i = 0; i < sessions.length && i < 32; i++) {
			if ((mask & (1 << i)) != 0)
				masked[n++] = sessions[i];
		}
		setSessions(masked);
	}

	private void setSessions(Session[] list) {
		sessions = list;
		segments = list;
		sessionCount = (byte) (list == null ? 0 : list.length);
		segmentCount = sessionCount;
	}

	private static Session[] copy(Session[] list) {
		if (list == null)
			return null;
		Session[] result = new Session[list.length];
		for (int i = 0; i < list.length; i++) {
			result[i] = new Session();
			result[i].start = list[i].start;
			result[i].end = list[i].end;
		}
		return result;
	}
}
