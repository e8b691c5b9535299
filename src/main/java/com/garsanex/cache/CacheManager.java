package com.garsanex.cache;

import com.b.chart.QuoteManager;
import com.garsanex.model.Callback;
import com.garsanex.model.KLineData;
import com.garsanex.model.ProductInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The local quote cache, kept in memory for the life of the process:
 * <ul>
 * <li>time-share: per market a Catalog whose rows (keyed by code) hold the last quote
 * (putKLine) and the series (putEntry); every stored row is listed in pending as
 * "market|code" until it is removed;</li>
 * <li>K-line: the last quote per product in the K-line catalogs (catalogs) and the series per
 * product and chart type (saveQuote/saveEntry, loadQuote/loadEntry);</li>
 * <li>list pages: the rows' quotes (store) and each page's codes (storePage, slices), found
 * again with find(), getQuote() and getOrderInfo().</li>
 * </ul>
 */
public class CacheManager {
	private static final String SEPARATOR = "|";

	public static final CacheManager instance = new CacheManager();

	/** The K-line catalogs, one per market. */
	public final Vector catalogs = new Vector();
	/** "market|code" of every cached time-share row. */
	public final Vector pending = new Vector();
	/** The same list as pending. */
	public final Vector catalogKeys = pending;
	/** List pages cached by list id, sort type and page. */
	public final Slices slices = new Slices();

	private final Map<Short, Catalog> trendCatalogs = new HashMap<Short, Catalog>();
	private final Map<String, CacheEntry> klineEntries = new HashMap<String, CacheEntry>();
	private final Map<String, KLineData> rowQuotes = new HashMap<String, KLineData>();
	private final Map<String, ProductInfo> rowInfos = new HashMap<String, ProductInfo>();
	private final Map<String, CacheEntry> pages = new HashMap<String, CacheEntry>();

	/** The page cache as the unsorted lists' pager keeps it. */
	public class Slices {
		/** Keeps a page of a sorted list: its codes and layout. */
		public void save(int listId, int sortType, Callback[] codes, int pageIndex, int pageSize, int screenRows) {
			CacheEntry entry = new CacheEntry();
			int start = pageIndex * pageSize;
			int shown = codes == null ? 0 : Math.min(codes.length, Math.max(screenRows, 0));
			entry.setPage(copy(codes), pageIndex, pageSize, start, start + shown - 1);
			synchronized (CacheManager.this) {
				pages.put(pageKey(listId, pageIndex), entry);
				pages.put(pageKey(listId, pageIndex) + SEPARATOR + sortType, entry);
			}
		}
	}

	protected CacheManager() {
	}

	// ---------------------------------------------------------------- time-share

	/** The cached last quote of a product, or null. */
	public synchronized KLineData getKLine(Callback key) {
		Catalog c = key == null ? null : getCatalog(key.market, false);
		return c == null ? null : c.getQuote(key.codeText());
	}

	/** The cached time-share series of a product, or null. */
	public synchronized CacheEntry getEntry(Callback key) {
		Catalog c = key == null ? null : getCatalog(key.market, false);
		return c == null ? null : c.getEntry(key.codeText());
	}

	/** Drops a product's cached time-share. */
	public synchronized void remove(Callback key) {
		if (key == null) {
			return;
		}
		Catalog c = getCatalog(key.market, false);
		if (c != null) {
			c.removeEntry(key.codeText());
		}
		pending.removeElement(record(key));
	}

	/** Keeps a copy of a product's last quote. */
	public synchronized void putKLine(ProductInfo ref, KLineData quote) {
		if (ref == null || quote == null) {
			return;
		}
		getCatalog(ref.key.market, true).put(ref.key.codeText(), quote, null);
		note(ref.key);
	}

	/** Keeps a product's time-share series. */
	public synchronized void putEntry(ProductInfo ref, CacheEntry entry) {
		if (ref == null || entry == null) {
			return;
		}
		getCatalog(ref.key.market, true).put(ref.key.codeText(), null, entry);
		note(ref.key);
	}

	/** A market's time-share catalog; create makes it when missing, otherwise null is returned. */
	public synchronized Catalog getCatalog(short market, boolean create) {
		Catalog c = trendCatalogs.get(market);
		if (c == null && create) {
			c = new Catalog(market);
			trendCatalogs.put(market, c);
		}
		return c;
	}

	/** Same as getCatalog. */
	public Catalog findCatalog(short market, boolean create) {
		return getCatalog(market, create);
	}

	/** Splits a "market|code" record into {market, code}; null for anything else. */
	public static String[] splitRecord(String record) {
		if (record == null) {
			return null;
		}
		int at = record.indexOf(SEPARATOR);
		if (at <= 0) {
			return null;
		}
		return new String[] { record.substring(0, at), record.substring(at + 1) };
	}

	/** Same as splitRecord. */
	public static String[] splitKey(String record) {
		return splitRecord(record);
	}

	// ---------------------------------------------------------------- K-line

	/** The cached last quote of a product for the K-line, or null. */
	public static KLineData loadQuote(Callback code) {
		if (code == null) {
			return null;
		}
		synchronized (instance) {
			Catalog c = instance.klineCatalog(code.market, false);
			return c == null ? null : c.getQuote(code.codeText());
		}
	}

	/** The cached K-line series of a product for a chart type (0x89xx state), or null. */
	public static CacheEntry loadEntry(Callback code, int type) {
		if (code == null) {
			return null;
		}
		synchronized (instance) {
			return instance.klineEntries.get(record(code) + SEPARATOR + type);
		}
	}

	/** Keeps a copy of a product's last quote for the K-line. */
	public static void saveQuote(ProductInfo info, KLineData quote) {
		if (info == null || quote == null) {
			return;
		}
		synchronized (instance) {
			instance.klineCatalog(info.key.market, true).put(info.key.codeText(), quote, null);
		}
	}

	/** Keeps a product's K-line series under the chart type now shown (QuoteManager.state). */
	public static void saveEntry(ProductInfo info, CacheEntry entry) {
		if (info == null || entry == null) {
			return;
		}
		QuoteManager manager = QuoteManager.instance;
		int type = manager != null ? manager.state : 35072;
		synchronized (instance) {
			instance.klineEntries.put(record(info.key) + SEPARATOR + type, entry);
		}
	}

	// ---------------------------------------------------------------- list pages

	/** Keeps a copy of a list row: its product record and quote. */
	public synchronized void store(ProductInfo row, KLineData quote) {
		if (row == null) {
			return;
		}
		String key = record(row.key);
		ProductInfo info = new ProductInfo();
		info.copyFrom(row);
		rowInfos.put(key, info);
		if (quote != null) {
			KLineData copy = new KLineData();
			copy.copyFrom(quote);
			rowQuotes.put(key, copy);
		}
	}

	/** Keeps a page of a paged list: its codes and layout. */
	public synchronized void storePage(int listId, Callback[] codes, int pageIndex, int pageSize, int startRow, int endRow) {
		CacheEntry entry = new CacheEntry();
		entry.setPage(copy(codes), pageIndex, pageSize, startRow, endRow);
		pages.put(pageKey(listId, pageIndex), entry);
	}

	/**
	 * The last page kept for a list and page index, or null. days and barOffset are the
	 * pager's other request values; the page is found by list and index alone.
	 */
	public synchronized CacheEntry find(short listId, int pageIndex, int days, byte barOffset) {
		return pages.get(pageKey(listId, pageIndex));
	}

	/** A copy of a list row's cached quote, or null. */
	public synchronized KLineData getQuote(Callback code) {
		KLineData q = code == null ? null : rowQuotes.get(record(code));
		if (q == null) {
			return null;
		}
		KLineData copy = new KLineData();
		copy.copyFrom(q);
		return copy;
	}

	/** A copy of a list row's cached product record, or null. */
	public synchronized ProductInfo getOrderInfo(Callback code) {
		ProductInfo info = code == null ? null : rowInfos.get(record(code));
		if (info == null) {
			return null;
		}
		ProductInfo copy = new ProductInfo();
		copy.copyFrom(info);
		return copy;
	}

	/** Drops everything. */
	public synchronized void clear() {
		catalogs.removeAllElements();
		pending.removeAllElements();
		trendCatalogs.clear();
		klineEntries.clear();
		rowQuotes.clear();
		rowInfos.clear();
		pages.clear();
	}

	// ---------------------------------------------------------------- internals

	private Catalog klineCatalog(short market, boolean create) {
		for (int i = 0; i < catalogs.size(); i++) {
			Catalog c = (Catalog) catalogs.elementAt(i);
			if (c.market == market) {
				return c;
			}
		}
		if (!create) {
			return null;
		}
		Catalog c = new Catalog(market);
		catalogs.addElement(c);
		return c;
	}

	private void note(Callback key) {
		String r = record(key);
		if (!pending.contains(r)) {
			pending.addElement(r);
		}
	}

	private static String record(Callback key) {
		return key.market + SEPARATOR + key.codeText();
	}

	private static String pageKey(int listId, int pageIndex) {
		return listId + SEPARATOR + pageIndex;
	}

	private static Callback[] copy(Callback[] codes) {
		if (codes == null) {
			return null;
		}
		Callback[] out = new Callback[codes.length];
		for (int i = 0; i < codes.length; i++) {
			out[i] = new Callback();
			out[i].copyFrom(codes[i]);
		}
		return out;
	}
}
