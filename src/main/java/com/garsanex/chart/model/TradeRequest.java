package com.garsanex.chart.model;

import com.garsanex.model.Header;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-152 time-share request: the 15-byte header, then a TrendSettings body.
 */
public class TradeRequest extends com.net.Request {
	public Header header = new Header();
	public TrendSettings body = new TrendSettings();

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		header.writeTo(out);
		body.writeTo(out);
	}
}
