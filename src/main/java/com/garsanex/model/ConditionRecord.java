package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One condition order or price alarm of the lists 54/58, big-endian, SIZE bytes:
 * code[codeLength], market short, name[nameLength] (UTF-16), extra[extraLength], serialNo int,
 * upperPrice, lowerPrice, price float, quantity int, flag byte, kind byte, startTime int (epoch
 * seconds), validDays int, triggerTime int (epoch seconds), triggerFlags short (1 upper price,
 * 2 lower price, 4 current volume, 8 volume, 0x10 open interest, 0x20 amount), status byte
 * (0 unknown, 1 waiting, 2 triggered, 3 expired), 14 reserved bytes.
 */
public class ConditionRecord {

	private static final int RESERVED = 14;

	public byte[] code = new byte[Protocol.codeLength];
	public short market;
	public byte[] name = new byte[Protocol.nameLength];
	public byte[] extra = new byte[Protocol.extraLength];
	public int serialNo;
	public float upperPrice;
	public float lowerPrice;
	public float price;
	public int quantity;
	public byte flag;
	public byte kind;
	public int startTime;
	public int validDays;
	public int triggerTime;
	public short triggerFlags;
	public byte status;

	public ConditionRecord() {
	}

	public void read(DataInputStream in) {
		try {
			code = new byte[Protocol.codeLength];
			in.readFully(code);
			market = in.readShort();
			name = new byte[Protocol.nameLength];
			in.readFully(name);
			extra = new byte[Protocol.extraLength];
			in.readFully(extra);
			serialNo = in.readInt();
			upperPrice = in.readFloat();
			lowerPrice = in.readFloat();
			price = in.readFloat();
			quantity = in.readInt();
			flag = in.readByte();
			kind = in.readByte();
			startTime = in.readInt();
			validDays = in.readInt();
			triggerTime = in.readInt();
			triggerFlags = in.readShort();
			status = in.readByte();
			in.skipBytes(RESERVED);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		writeFixed(out, code, Protocol.codeLength);
		out.writeShort(market);
		writeFixed(out, name, Protocol.nameLength);
		writeFixed(out, extra, Protocol.extraLength);
		out.writeInt(serialNo);
		out.writeFloat(upperPrice);
		out.writeFloat(lowerPrice);
		out.writeFloat(price);
		out.writeInt(quantity);
		out.writeByte(flag);
		out.writeByte(kind);
		out.writeInt(startTime);
		out.writeInt(validDays);
		out.writeInt(triggerTime);
		out.writeShort(triggerFlags);
		out.writeByte(status);
		out.write(new byte[RESERVED]);
	}

	/** Writes b cut or zero-padded to n bytes. */
	static void writeFixed(DataOutputStream out, byte[] b, int n) throws IOException {
		int len = b == null ? 0 : Math.min(b.length, n);
		if (len > 0) {
			out.write(b, 0, len);
		}
		for (int i = len; i < n; i++) {
			out.writeByte(0);
		}
	}
}
