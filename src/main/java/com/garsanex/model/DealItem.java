package com.garsanex.model;

/**
 * One message of a message list (type 601 reply, PacketBuilder.items).
 */
public class DealItem {

	public String id;
	public String title = "";
	public String time = "";
	public String content = "";

	public DealItem() {
	}
}
