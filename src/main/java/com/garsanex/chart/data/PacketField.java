package com.garsanex.chart.data;

/**
 * One key/value pair of a PacketBuilder blob.
 */
public class PacketField {
	public String key;
	public String value;

	public PacketField() {
	}

	public PacketField(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
