/*
 * Plain holder of one push message; PushStore.save turns it into a JSON object, writing each null
 * text field as an empty string.
 */
package com.garsanex.model;

/**
 * One pushed message: kind 1 system message, 2 news.
 */
public class PushMessage {

	public int kind;
	public int id;
	public String title;
	public String content;
	public String createTime;
	public String infoType;

	public PushMessage() {
	}

	/**
	 * Stores the arguments as given, nulls included.
	 */
	public PushMessage(int kind, int id, String title, String content, String createTime, String infoType) {
		this.kind = kind;
		this.id = id;
		this.title = title;
		this.content = content;
		this.createTime = createTime;
		this.infoType = infoType;
	}
}
