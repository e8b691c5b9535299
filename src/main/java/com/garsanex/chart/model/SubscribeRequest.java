package com.garsanex.chart.model;

import com.garsanex.model.Callback;
import com.garsanex.model.Header;
import com.garsanex.model.Protocol;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 153: live quotes for one or two codes; the sub-code carries the screen state. Body:
 * byte option.type (53 or 49), byte option.count, then the codes, Callback × n
 * (codeLength + 2 each) as many as the length holds.
 */
public class SubscribeRequest extends com.net.Request {
	public static class Option {
		public byte type;
		public byte count;
	}

	public Header header;
	public Option option = new Option();
	public Callback[] codes = new Callback[0];

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(body);
		w.writeByte(option.type);
		w.writeByte(option.count);
		for (Callback code : codes) {
			code.writeTo(w);
		}
		w.flush();
		header.writeFrame(out, body.toByteArray());
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		option.type = in.readByte();
		option.count = in.readByte();
		codes = new Callback[Math.max(0, h.frameLength() - Header.SIZE - 2) / (Protocol.codeLength + 2)];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = new Callback();
			codes[i].read(in);
		}
	}
}
