package com.garsanex.chart.model;

import com.garsanex.model.Callback;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One item of the type-251 push: the product code (code length + 2 bytes) and a 19-byte tick.
 */
public class TickPacket {
	public Callback key = new Callback();
	public TickRecord tick = new TickRecord();

	public void writeTo(DataOutputStream out) throws IOException {
		key.writeTo(out);
		tick.writeTo(out);
	}
}
