package com.garsanex.model;

/**
 * The command part of a quote-frame header: message type, sub-code and session id.
 *
 * The callers use several names for each of the three values. Reading a header fills every
 * name; writing takes the first non-zero name of each group (see {@link #messageType()},
 * {@link #subCode()}, {@link #session()}).
 */
public class RequestHeader {
	/** Message type. Other names: command, function, cmd, messageId, id. */
	public int type;
	public int command;
	public int function;
	public int cmd;
	public int messageId;
	public int id;

	/**
	 * Sub-code; a reply echoes the request's. Other names: param, subFunction, subType, subtype,
	 * subCmd, code, flag.
	 */
	public int requestType;
	public int param;
	public int subFunction;
	public int subType;
	public int subtype;
	public int subCmd;
	public int code;
	public int flag;

	/** Session id from the login reply. Other names: session, serial. */
	public int sessionId;
	public int session;
	public int serial;

	public int messageType() {
		return first(type, command, function, cmd, messageId, id);
	}

	public int subCode() {
		return first(requestType, param, subFunction, subType, subtype, subCmd, code, flag);
	}

	public int session() {
		return first(sessionId, session, serial);
	}

	/** Sets the three values under every name. */
	public void set(int messageType, int subCode, int sessionValue) {
		type = command = function = cmd = messageId = id = messageType;
		requestType = param = subFunction = subType = subtype = subCmd = code = flag = subCode;
		sessionId = session = serial = sessionValue;
	}

	private static int first(int... values) {
		for (int v : values) {
			if (v != 0) {
				return v;
			}
		}
		return 0;
	}
}
