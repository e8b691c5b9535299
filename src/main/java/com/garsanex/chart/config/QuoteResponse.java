package com.garsanex.chart.config;

import com.garsanex.model.Column;

/**
 * The stored quote settings: the board ids to log in with, the custom groups (favourite
 * blocks), the configured boards (columns), the column groups and the permission codes.
 */
public class QuoteResponse {
	/** A board id to log in with. */
	public static class BlockRef {
		public String id = "0";
	}

	/** A custom group: its name and entries. */
	public static class CustomBlock {
		public String name = "";
		public Entry[] entries = new Entry[0];
	}

	/** A product of a custom group. */
	public static class Entry {
		public String marketId = "0";
		public String symbol = "";
	}

	/** A column group: its id and field values (the first is the board's count). */
	public static class Group {
		public String groupId = "0";
		public Field[] fields = new Field[0];
	}

	public static class Field {
		public String value = "";
	}

	public BlockRef[] blocks;
	public CustomBlock[] customBlocks;
	public Column[] columns;
	public Group[] groups;
	public CodeItem[] settings;
}
