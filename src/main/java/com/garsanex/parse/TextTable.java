package com.garsanex.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text tables of the info requests and replies (types 1001, 1002). Fields are
 * separated by U+0001:
 *
 * <pre>
 * columnCount | 0 | 0 | name1 … nameN | row 0 values … | row 1 values … |   (| = U+0001)
 * </pre>
 *
 * The two fields after the column count are 0 in what the client sends. A trailing empty field
 * ends the text.
 */
public class TextTable {
	public static final char SEPARATOR = '\u0001';

	private String[] names = new String[0];
	private final List<String[]> rows = new ArrayList<String[]>();

	public TextTable(String text) {
		List<String> f = split(text == null ? "" : text);
		int n = 0;
		try {
			n = f.isEmpty() ? 0 : Integer.parseInt(f.get(0).trim());
		} catch (NumberFormatException e) {
			n = 0;
		}
		if (n <= 0 || f.size() < 3 + n) {
			return;
		}
		names = f.subList(3, 3 + n).toArray(new String[n]);
		int end = f.size();
		while (end > 3 + n && f.get(end - 1).length() == 0) {
			end--;
		}
		for (int start = 3 + n; start < end; start += n) {
			String[] row = new String[n];
			for (int c = 0; c < n; c++) {
				row[c] = start + c < end ? f.get(start + c) : "";
			}
			rows.add(row);
		}
	}

	/**
	 * The value of column key in the given row; occurrence picks among columns of the same name
	 * (0 = the first). Returns "" when there is no such value.
	 */
	public String getValue(String key, int row, int occurrence) {
		if (row < 0 || row >= rows.size()) {
			return "";
		}
		int seen = 0;
		for (int c = 0; c < names.length; c++) {
			if (names[c].equals(key)) {
				if (seen == occurrence) {
					return rows.get(row)[c];
				}
				seen++;
			}
		}
		return "";
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Writes a table in the same form. */
	public static String build(String[] columns, String[]... values) {
		StringBuilder b = new StringBuilder();
		b.append(columns.length).append(SEPARATOR).append('0').append(SEPARATOR).append('0').append(SEPARATOR);
		for (String c : columns) {
			b.append(c).append(SEPARATOR);
		}
		for (String[] row : values) {
			for (int c = 0; c < columns.length; c++) {
				b.append(c < row.length && row[c] != null ? row[c] : "").append(SEPARATOR);
			}
		}
		b.append(SEPARATOR);
		return b.toString();
	}

	private static List<String> split(String text) {
		List<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == SEPARATOR) {
				out.add(text.substring(start, i));
				start = i + 1;
			}
		}
		if (start < text.length()) {
			out.add(text.substring(start));
		}
		return out;
	}
}
