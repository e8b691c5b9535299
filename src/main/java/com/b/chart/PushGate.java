package com.b.chart;

import java.io.DataInputStream;
import java.io.IOException;

import com.garsanex.model.PushHeader;

/**
 * Inbound side of the push channel: reads one frame (PushHeader + body) from the push socket and
 * hands it to PushManager.handlePacket.
 */
public final class PushGate {

	/** a body larger than this is taken as a broken stream */
	private static final int MAX_BODY = 1 << 20;

	private final PushManager manager;

	public PushGate(PushManager manager) {
		this.manager = manager;
	}

	/**
	 * Reads one frame and dispatches it. Throws at the end of the stream or on a bad length.
	 */
	public void readFrame(DataInputStream in) throws IOException {
		PushHeader header = new PushHeader();
		header.read(in);
		int size = header.length - PushHeader.SIZE;
		if (size < 0 || size > MAX_BODY) {
			throw new IOException("bad push frame length " + header.length);
		}
		byte[] body = new byte[size];
		in.readFully(body);
		manager.handlePacket(body, header);
	}
}
