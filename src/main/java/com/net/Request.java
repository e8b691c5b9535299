package com.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An outgoing message: each request writes its own header and body, big-endian, to the stream
 * that the connection then sends as one frame.
 */
public abstract class Request {

	public abstract void writeTo(DataOutputStream out) throws IOException;
}
