package com.common;

import java.util.Comparator;

/**
 * Orders server list items by the spelling key of their names (see NameIndex; worked out from
 * the name when the item has none), then by the names themselves; null items and names go last.
 */
public class ServerItemComparator implements Comparator<ServerItem> {

	@Override
	public int compare(ServerItem a, ServerItem b) {
		if (a == b) {
			return 0;
		}
		if (a == null || a.name == null) {
			return b == null || b.name == null ? 0 : 1;
		}
		if (b == null || b.name == null) {
			return -1;
		}
		int c = key(a).compareTo(key(b));
		return c != 0 ? c : a.name.compareTo(b.name);
	}

	private static String key(ServerItem item) {
		return item.spelling != null && item.spelling.length() > 0 ? item.spelling : NameIndex.spelling(item.name);
	}
}
