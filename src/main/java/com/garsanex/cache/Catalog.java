package com.garsanex.cache;

import java.util.Vector;

import com.garsanex.data.CatalogEntry;
import com.garsanex.model.KLineData;

/** The cached rows of one market, each a CatalogEntry found by its key text (the code). */
public class Catalog {
	public short market;
	public Vector rows = new Vector();

	public Catalog() {
	}

	public Catalog(short market) {
		this.market = market;
	}

	/** The row with this key, or null. */
	public CatalogEntry findRow(String key) {
		for (int i = 0; i < rows.size(); i++) {
			CatalogEntry row = (CatalogEntry) rows.elementAt(i);
			if (row.key.equals(key)) {
				return row;
			}
		}
		return null;
	}

	/** The cached entry of the row with this key, or null. */
	public CacheEntry getEntry(String key) {
		CatalogEntry row = findRow(key);
		return row == null ? null : row.entry;
	}

	/** The quote of the row with this key, or null. */
	public KLineData getQuote(String key) {
		CatalogEntry row = findRow(key);
		return row == null ? null : row.quote;
	}

	/** Stores a row, replacing the one with the same key; a null value keeps the old one. */
	public void put(String key, KLineData quote, CacheEntry entry) {
		CatalogEntry row = findRow(key);
		if (row == null) {
			row = new CatalogEntry(key, null, null);
			rows.addElement(row);
		}
		if (quote != null) {
			row.quote = new KLineData();
			row.quote.copyFrom(quote);
		}
		if (entry != null) {
			row.entry = entry;
		}
	}

	/** Removes the row with this key; returns whether there was one. */
	public boolean removeEntry(String key) {
		CatalogEntry row = findRow(key);
		if (row == null) {
			return false;
		}
		rows.removeElement(row);
		return true;
	}
}
