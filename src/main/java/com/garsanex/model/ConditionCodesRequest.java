package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.net.Request;

/**
 * Type 51: subscribes the codes of the condition-order / alarm list, so their decimals come back
 * (header, then n × {code[codeLength], market short}).
 */
public class ConditionCodesRequest extends Request {

	public Header header;
	public RequestItem[] items;

	public ConditionCodesRequest(int count) {
		items = new RequestItem[count];
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		for (int i = 0; i < items.length; i++) {
			RequestItem item = items[i] != null ? items[i] : new RequestItem();
			ConditionRecord.writeFixed(out, item.code, Protocol.codeLength);
			out.writeShort(item.market);
		}
	}

	/** Reads the codes after the frame header h: as many as the frame's length holds. */
	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		int n = Math.max(0, h.frameLength() - Header.SIZE) / (Protocol.codeLength + 2);
		items = new RequestItem[n];
		for (int i = 0; i < n; i++) {
			items[i] = new RequestItem();
			in.readFully(items[i].code);
			items[i].market = in.readShort();
		}
	}
}
