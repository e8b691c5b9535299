package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One trade, 19 bytes: time (int, epoch seconds as DateTimeValue.setTime takes them), price
 * (float), volume (int), open interest (int), direction (byte: 1 sell, 2 buy) and two spare
 * bytes.
 */
public class TickRecord {
	public int time;
	public float price;
	public long volume;
	public long openInterest;
	public byte direction;

	public boolean read(DataInputStream in) {
		try {
			time = in.readInt();
			price = in.readFloat();
			volume = in.readInt();
			openInterest = in.readInt();
			direction = in.readByte();
			in.readShort();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(time);
		out.writeFloat(price);
		out.writeInt((int) volume);
		out.writeInt((int) openInterest);
		out.writeByte(direction);
		out.writeShort(0);
	}

	public void copyFrom(TickRecord other) {
		time = other.time;
		price = other.price;
		volume = other.volume;
		openInterest = other.openInterest;
		direction = other.direction;
	}
}
