package com.garsanex.data;

import com.garsanex.cache.CacheEntry;
import com.garsanex.model.KLineData;

/** A row of a cache catalog: the product's key text, its last quote and its cached entry. */
public class CatalogEntry {
	public String key = "";
	public KLineData quote;
	public CacheEntry entry;

	public CatalogEntry() {
	}

	public CatalogEntry(String key, KLineData quote, CacheEntry entry) {
		this.key = key;
		this.quote = quote;
		this.entry = entry;
	}

	/** A copy of the stored quote (an empty quote when none is stored). */
	public KLineData toQuote() {
		KLineData copy = new KLineData();
		if (quote != null) {
			copy.copyFrom(quote);
		}
		return copy;
	}
}
