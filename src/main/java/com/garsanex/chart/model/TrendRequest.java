package com.garsanex.chart.model;

import com.garsanex.model.Header;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-151 tick-detail request: the 15-byte header, then a TrendRequestBody.
 */
public class TrendRequest extends com.net.Request {
	public Header header;
	public TrendRequestBody body;

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		body.writeTo(out);
	}
}
