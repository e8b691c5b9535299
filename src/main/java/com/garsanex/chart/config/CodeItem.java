package com.garsanex.chart.config;

/** A permission code granted by the server (e.g. "01", "010"). */
public class CodeItem {
	public String code = "";

	public CodeItem() {
	}

	public CodeItem(String code) {
		this.code = code;
	}
}
