package com.lorsaren.trade;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One order of the trade link (a record of TradeFrame).
 *
 * Wire layout, big-endian:
 *
 * <pre>
 * int  id          given by the trade server; 0 in a new order
 * UTF  code        product code
 * UTF  name        product name
 * byte direction   BUY 0, SELL 1
 * UTF  price       as the user typed it
 * int  amount      hands
 * byte status      OPEN 0 (已报), CANCELLED 1 (已撤)
 * UTF  time        "HH:mm:ss" the server took it
 * </pre>
 */
public class TradeOrder {
	public static final byte BUY = 0;
	public static final byte SELL = 1;
	public static final byte OPEN = 0;
	public static final byte CANCELLED = 1;

	public int id;
	public String code = "";
	public String name = "";
	public byte direction = BUY;
	public String price = "";
	public int amount;
	public byte status = OPEN;
	public String time = "";

	public void read(DataInputStream in) throws IOException {
		id = in.readInt();
		code = in.readUTF();
		name = in.readUTF();
		direction = in.readByte();
		price = in.readUTF();
		amount = in.readInt();
		status = in.readByte();
		time = in.readUTF();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeUTF(code);
		out.writeUTF(name);
		out.writeByte(direction);
		out.writeUTF(price);
		out.writeInt(amount);
		out.writeByte(status);
		out.writeUTF(time);
	}

	public String directionText() {
		return direction == SELL ? "卖出" : "买入";
	}

	public String statusText() {
		return status == CANCELLED ? "已撤" : "已报";
	}
}
