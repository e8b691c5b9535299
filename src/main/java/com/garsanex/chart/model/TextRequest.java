package com.garsanex.chart.model;

import com.garsanex.model.Header;
import com.garsanex.model.Protocol;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A text request. Type 58 (condition/alarm query): short type, then the text zero-padded to
 * codeLength + textLength + extraLength bytes. Type 60 (market list, JSON): the text alone.
 * The text is sent in the default charset.
 */
public class TextRequest extends com.net.Request {
	public static final int QUERY = 58;

	public Header header;
	public short type;
	public String text = "";

	public static int queryTextLength() {
		return Protocol.codeLength + Protocol.textLength + Protocol.extraLength;
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		byte[] t = text == null ? new byte[0] : text.getBytes();
		byte[] body;
		if (header.sub().messageType() == QUERY) {
			body = new byte[2 + queryTextLength()];
			body[0] = (byte) (type >> 8);
			body[1] = (byte) type;
			System.arraycopy(t, 0, body, 2, Math.min(t.length, queryTextLength()));
		} else {
			body = t;
		}
		header.writeFrame(out, body);
	}

	public void read(Header h, DataInputStream in) throws IOException {
		header = h;
		int n = Math.max(0, h.frameLength() - Header.SIZE);
		if (h.sub().messageType() == QUERY && n >= 2) {
			type = in.readShort();
			n -= 2;
		}
		byte[] t = new byte[n];
		in.readFully(t);
		int end = t.length;
		while (end > 0 && t[end - 1] == 0) {
			end--;
		}
		text = new String(t, 0, end);
	}
}
