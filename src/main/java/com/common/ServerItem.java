package com.common;

/**
 * A quote server in the searchable server list: name, host, port and the name's pinyin keys
 * (initials, spelling, first letter).
 */
public class ServerItem {
	public String name = "";
	public String host = "";
	public String port = "";
	public String initials = "";
	public String spelling = "";
	public String firstLetter = "";

	public ServerItem() {
	}

	public ServerItem(String name, String host, String port, String initials, String spelling, String firstLetter) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.initials = initials;
		this.spelling = spelling;
		this.firstLetter = firstLetter;
	}

	public void copyFrom(ServerItem other) {
		if (other == null) {
			return;
		}
		name = other.name;
		host = other.host;
		port = other.port;
		initials = other.initials;
		spelling = other.spelling;
		firstLetter = other.firstLetter;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
