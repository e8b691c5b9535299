package com.garsanex.chart.model;

import com.garsanex.model.OrderItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body of the type-200 reply: the subscribed codes echoed back, ushort count then count ×
 * OrderItem (code, count).
 */
public class AlertList {
	public OrderItem[] items = new OrderItem[0];

	/** Reads the list; an empty body gives an empty list, a body cut short the items before the cut. */
	public static AlertList read(DataInputStream in) {
		AlertList list = new AlertList();
		try {
			if (in.available() < 2) {
				return list;
			}
			list.items = new OrderItem[in.readUnsignedShort()];
			for (int i = 0; i < list.items.length; i++) {
				list.items[i] = new OrderItem();
				list.items[i].read(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(items.length);
		for (OrderItem item : items) {
			item.writeTo(out);
		}
	}
}
