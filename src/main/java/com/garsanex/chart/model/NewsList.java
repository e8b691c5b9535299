package com.garsanex.chart.model;

/**
 * A news title list as the news handler hands it to NewsView.
 */
public class NewsList {

	/** time "1970-01-01 00:00:00" means the entry has no publishing time */
	public static final String NO_TIME = "1970-01-01 00:00:00";

	public Item[] items = new Item[0];

	public NewsList() {
	}

	public NewsList(Item[] items) {
		this.items = items;
	}

	public static class Item {
		/** index to request the entry with (InfoIndex) */
		public int index;
		public String title = "";
		/** "yyyy-MM-dd HH:mm:ss" in UTC */
		public String time = NO_TIME;
		/** ChildDataType of the entry */
		public String type = "";
	}
}
