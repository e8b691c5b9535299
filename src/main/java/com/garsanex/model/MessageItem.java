package com.garsanex.model;

/**
 * One message of a message list (type 601 reply, PacketBuilder.items).
 */
public class MessageItem {

	public String id;
	public String title = "";
	public String time = "";
	public String content = "";

	public MessageItem() {
	}
}
