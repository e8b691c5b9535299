package com.garsanex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The products' trading-time records (KeyRecord) by id (marketId): the list from the login
 * reply, records added by the type-50 reply, and the schedule versions seen per product and
 * per market, by which QuoteManager notices a changed schedule.
 */
public class ProductRegistry {
	private static ProductRegistry instance;

	private KeyRecord[] products = new KeyRecord[0];
	private final Map<Integer, KeyRecord> byId = new HashMap<Integer, KeyRecord>();
	private final Map<String, Long> versions = new HashMap<String, Long>();
	private final Map<Integer, Long> dates = new HashMap<Integer, Long>();

	protected ProductRegistry() {
	}

	public static synchronized ProductRegistry getInstance() {
		if (instance == null) {
			instance = new ProductRegistry();
		}
		return instance;
	}

	/** Same as getInstance(). */
	public static ProductRegistry get() {
		return getInstance();
	}

	/** Takes the login reply's records; rebuild() makes them findable. */
	public synchronized void setProducts(KeyRecord[] list) {
		products = list == null ? new KeyRecord[0] : list.clone();
	}

	/** The records held, in order. */
	public synchronized KeyRecord[] getProducts() {
		return products.clone();
	}

	/** Indexes the records by id; a later record with the same id wins. */
	public synchronized void rebuild() {
		byId.clear();
		for (KeyRecord r : products) {
			if (r != null) {
				byId.put((int) r.marketId, r);
			}
		}
	}

	/** Adds a record, replacing the one with the same id. */
	public synchronized void add(KeyRecord record) {
		if (record == null) {
			return;
		}
		KeyRecord copy = new KeyRecord();
		copy.copyFrom(record);
		for (int i = 0; i < products.length; i++) {
			if (products[i] != null && products[i].marketId == copy.marketId) {
				products[i] = copy;
				byId.put((int) copy.marketId, copy);
				return;
			}
		}
		KeyRecord[] grown = new KeyRecord[products.length + 1];
		System.arraycopy(products, 0, grown, 0, products.length);
		grown[products.length] = copy;
		products = grown;
		byId.put((int) copy.marketId, copy);
	}

	/** The record of a product id, or null. Callers copy it before changing it. */
	public synchronized KeyRecord find(int id) {
		return byId.get(id);
	}

	/** Same as find(int). */
	public KeyRecord getProduct(int id) {
		return find(id);
	}

	/** The schedule version last seen for a product; 0 when none. */
	public synchronized long getVersion(Callback product) {
		Long v = product == null ? null : versions.get(product.toString());
		return v == null ? 0L : v.longValue();
	}

	public synchronized void setVersion(Callback product, long version) {
		if (product != null) {
			versions.put(product.toString(), version);
		}
	}

	/** The trading date last seen for a market; 0 when none. */
	public synchronized long getDate(int market) {
		Long v = dates.get(market);
		return v == null ? 0L : v.longValue();
	}

	public synchronized void setDate(int market, long date) {
		dates.put(market, date);
	}

	/**
	 * The minute of the index-th trading minute (0-based) counted from baseIndex through the
	 * record's sessions, e.g. sessions 540..690 and 810..900 with baseIndex 540 give 545 for
	 * index 5 and 815 for index 155. Past the last session it gives the last session's final
	 * minute; with no sessions, baseIndex + index.
	 */
	public static int findStartMinute(int baseIndex, int index, KeyRecord record) {
		if (index < 0) {
			return baseIndex;
		}
		if (record == null || record.sessions == null || record.sessions.length == 0) {
			return baseIndex + index;
		}
		int remaining = index;
		int last = baseIndex;
		int count = record.sessionCount > 0 ? Math.min(record.sessionCount & 0xff, record.sessions.length)
				: record.sessions.length;
		for (int i = 0; i < count; i++) {
			KeyRecord.Session s = record.sessions[i];
			if (s == null) {
				continue;
			}
			int start = Math.max(s.start, baseIndex);
			if (s.end <= start) {
				continue;
			}
			int length = s.end - start;
			if (remaining < length) {
				return start + remaining;
			}
			remaining -= length;
			last = s.end - 1;
		}
		return last;
	}
}
