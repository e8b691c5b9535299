package com.garsanex.model;

import java.util.LinkedList;

/**
 * A message category of the type-605 list: key (info type) and title, with the messages
 * (MessageItem) received for it and the total count the server reported.
 */
public class AlertEntry {

	public String key = "";
	public String title = "";
	public LinkedList messages = new LinkedList();
	public int count;

	public AlertEntry() {
	}
}
