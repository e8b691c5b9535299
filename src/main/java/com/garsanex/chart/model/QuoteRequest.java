package com.garsanex.chart.model;

import com.garsanex.model.Header;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-53 list page request: the 15-byte header, then a QuoteRequestBody.
 */
public class QuoteRequest extends com.net.Request {
	public Header header;
	public QuoteRequestBody body;

	/** Reads the body; the frame reader has already read the header. */
	public void read(DataInputStream in) throws IOException {
		body = new QuoteRequestBody();
		body.read(in);
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		body.writeTo(out);
	}
}
