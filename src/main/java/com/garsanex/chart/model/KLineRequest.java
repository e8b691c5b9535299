package com.garsanex.chart.model;

import com.garsanex.model.Header;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-150 K-line request: the 15-byte header, then a KLineRequestBody.
 */
public class KLineRequest extends com.net.Request {
	public Header header;
	public KLineRequestBody body;

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		body.writeTo(out);
	}
}
