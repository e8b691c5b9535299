package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Type-351 logout acknowledgement. The frame carries no body.
 */
public class LogoutAck {

	public void read(DataInputStream in) {
	}

	public void writeTo(DataOutputStream out) {
	}
}
