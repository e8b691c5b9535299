package com.garsanex.model;

/** A key/value pair of a rule item (GroupItem.trades); 4 bytes on the wire. */
public class Trade {
	public short key;
	public short value;
}
