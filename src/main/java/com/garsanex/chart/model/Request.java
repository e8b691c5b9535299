package com.garsanex.chart.model;

import com.garsanex.model.Body;
import com.garsanex.model.Header;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 2: the login on the quote link, the header then the login Body.
 */
public class Request extends com.net.Request {
	public Header header;
	public Body body;

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(bytes);
		body.writeTo(w);
		w.flush();
		header.writeFrame(out, bytes.toByteArray());
	}
}
