package com.garsanex.model;

/** The configured boards, copied from the stored quote settings. */
public class ColumnList {
	public Column[] columns = new Column[0];

	/** Copies the given boards; a null array leaves the list empty. */
	public void setColumns(Column[] source) {
		if (source == null) {
			columns = new Column[0];
			return;
		}
		columns = new Column[source.length];
		for (int i = 0; i < source.length; i++) {
			columns[i] = new Column();
			columns[i].copyFrom(source[i]);
		}
	}
}
