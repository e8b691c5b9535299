package com.b.chart;

import com.common.AppConfig;
import com.garsanex.chart.model.CodeItem;
import com.garsanex.chart.model.QuoteRequest;
import com.garsanex.chart.model.QuoteRequestBody;
import com.garsanex.model.Callback;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.ProductInfo;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Paging and sort state of the favourites list (state 0x7000) and the board lists (0x8800), and
 * the reader of their page replies (52 board page, 53 list page).
 *
 * A page reply is a PageHeader {short total, short start, short count} followed by count
 * self-sized DeltaPacket records, one per row.
 */
public class PagingState {

	/** The code under which the favourites list is requested and shown. */
	public static final int FAVOURITES = 8888;

	/**
	 * Head of a page reply: rows in the whole list, index of the first row sent, rows sent.
	 */
	public static class PageHeader {
		public short total;
		public short start;
		public short count;

		public void read(DataInputStream in) throws IOException {
			total = in.readShort();
			start = in.readShort();
			count = in.readShort();
		}

		public void writeTo(DataOutputStream out) throws IOException {
			out.writeShort(total);
			out.writeShort(start);
			out.writeShort(count);
		}
	}

	/**
	 * The list shown: its id and sort type (the keys under which a page is cached) and the codes
	 * loaded from the cache.
	 */
	public class PageView {
		public int listId;
		public int sortType;
		public Callback[] codes;

		/** Takes the codes of a page served from the cache; mode 1 subscribes them at once. */
		public void loadCodes(Callback[] ids, int mode) {
			codes = ids;
			if (mode == 1 && ids != null && ids.length > 0 && AppConfig.connected) {
				owner.sendSubscribe(ids, 9);
			}
		}
	}

	public final QuoteManager owner;
	public final PageView view = new PageView();

	/** Rows of the page shown. */
	public KLineData[] quotes;
	/** The records the rows were read from. */
	public DeltaPacket[] records;
	/** One copy per row, kept for the local cache. */
	public KLineData[] snapshots;
	public KLineData selection;
	/** Anything kept with a page served from the cache. */
	public Object cachedInfo;

	/** 0 favourites, 1 board, 2 code search. */
	public int mode;
	public int requestMode;
	public int displayMode;
	public int pageMode;
	/** The list the charts were opened from: 0 board, 1 favourites. */
	public int viewMode;
	/** 0 favourites, 1 board, 3 options table. */
	public int listType = 1;
	/** Market type of the list; FAVOURITES for the favourites list. */
	public int marketType;

	public int pageIndex;
	public int pageNo = 1;
	public int pageSize;
	public int pageRows;
	public int rowOffset;
	public int startRow;
	public int endRow = -1;
	/** Rows in the whole list, as the last reply said. */
	public int total;
	public int scrollOffset;
	public int scrollFlag;
	/** Page requests sent and not yet answered. */
	public int pendingCount;

	/** 1-based selected row within the page. */
	public int selectedRow = 1;
	public int cursorOffset;

	public int sortField;
	public int sortOrder;
	public int sortColumn;
	public int sortDirection;
	public int chartType = -2;
	public int periodIndex;
	public int days;
	public byte barOffset;
	public short stockCode;
	public byte precision;
	public byte priceType;

	public int version;
	public int pagedVersion = -1;
	public int cachedVersion = -1;

	public boolean paged;
	public boolean locked;
	public boolean hasMore;
	public boolean hasRange;
	public boolean sorting;
	public boolean requestPending;
	public boolean refreshNeeded;
	public boolean refreshPending;
	public boolean needsRedraw;
	public boolean loaded;
	public boolean filtered;
	public boolean autoRefresh = true;
	public boolean busy;
	public boolean historyMode;
	public boolean searchMode;
	public boolean customBlock;
	public boolean secondMode;
	public boolean useCache;
	public boolean skipCache;
	public boolean loadedFromCache;
	public boolean forceRequest;

	private short loadedCode = Short.MIN_VALUE;
	private byte loadedMarket;
	private int loadedPeriod;
	private int loadedPage = -1;
	private int loadedOffset;

	public PagingState(QuoteManager owner) {
		this.owner = owner;
		layoutRows();
	}

	/** Rows of the page shown. */
	public int getCount() {
		return quotes == null ? 0 : quotes.length;
	}

	/** The product record of each row. */
	public ProductInfo[] getRows() {
		if (quotes == null) {
			return null;
		}
		ProductInfo[] rows = new ProductInfo[quotes.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = quotes[i] == null ? null : quotes[i].info;
		}
		return rows;
	}

	/**
	 * Reads a page reply (52, 53 or 61). The rows replace the page shown; the selection is kept
	 * inside the new page. Other frames are left alone.
	 */
	public boolean parse(DataInputStream in, Header hdr) {
		if (hdr != null && (hdr.command.type == 250 || hdr.command.type == 153)) {
			return applyLive(in);
		}
		if (hdr != null && hdr.command.type != 52 && hdr.command.type != 53 && hdr.command.type != 61) {
			return false;
		}
		try {
			PageHeader head = new PageHeader();
			head.read(in);
			int count = Math.max(head.count, 0);
			DeltaPacket[] read = new DeltaPacket[count];
			KLineData[] rows = new KLineData[count];
			for (int i = 0; i < count; i++) {
				read[i] = new DeltaPacket();
				read[i].read(in);
				rows[i] = new KLineData();
				rows[i].readFrom(read[i]);
			}
			records = read;
			quotes = rows;
			snapshots = new KLineData[count];
			for (int i = 0; i < count; i++) {
				snapshots[i] = new KLineData();
				snapshots[i].copyFrom(rows[i]);
			}
			total = head.total;
			startRow = head.start;
			endRow = head.start + count - 1;
			hasMore = endRow + 1 < total;
			paged = total > count;
			if (mode == 0) {
				listType = 0;
				viewMode = 1;
				hasRange = false;
			} else {
				listType = 1;
				viewMode = 0;
				hasRange = hdr != null && hdr.command.type == 53;
			}
			loadedCode = stockCode;
			loadedMarket = owner.byteField;
			loadedPeriod = periodIndex;
			loadedPage = pageIndex;
			loadedOffset = rowOffset;
			view.listId = stockCode;
			view.sortType = chartType;
			version++;
			loaded = true;
			loadedFromCache = false;
			refreshNeeded = false;
			busy = false;
			requestPending = false;
			sorting = false;
			if (pendingCount > 0) {
				pendingCount--;
			}
			keepSelection();
			needsRedraw = true;
			MessageBox.show(87);
			MessageBox.show(6);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			busy = false;
			return false;
		}
	}

	/**
	 * A live push (250, or the 153 snapshot): self-sized records up to the end of the body, each
	 * applied to the rows of its product. The page itself stays.
	 */
	public boolean applyLive(DataInputStream in) {
		KLineData[] rows = quotes;
		boolean changed = false;
		try {
			while (in.available() > 0) {
				DeltaPacket delta = new DeltaPacket();
				delta.read(in);
				if (delta.size <= 0) {
					break;
				}
				for (int i = 0; rows != null && i < rows.length; i++) {
					if (rows[i] != null && rows[i].info.sameAs(delta.info)) {
						rows[i].applyDelta(delta);
						changed = true;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			return changed;
		}
		if (changed) {
			needsRedraw = true;
			MessageBox.show(6);
		}
		return true;
	}

	/** The server dropped the page request (157): nothing is waited for any more. */
	public boolean parseCancel(DataInputStream in, Header hdr) {
		busy = false;
		requestPending = false;
		sorting = false;
		if (pendingCount > 0) {
			pendingCount--;
		}
		MessageBox.show(87);
		return true;
	}

	/**
	 * Shows the favourites page pageIndex from the queue at once, then asks the server for fresh
	 * quotes of that page. Returns false only when the request could not be sent.
	 */
	public boolean show(Vector queue) {
		mode = 0;
		setCode(FAVOURITES);
		buildPage(queue);
		MessageBox.show(6);
		if (getCount() == 0) {
			return true;
		}
		return requestFavourites();
	}

	/** Shows the favourites page pageIndex from the queue again, without a request. */
	public void update(Vector queue) {
		buildPage(queue);
		MessageBox.show(6);
	}

	/** The rows were replaced from outside (the local cache): the page counts as loaded. */
	public void update() {
		if (quotes != null) {
			snapshots = new KLineData[quotes.length];
			for (int i = 0; i < quotes.length; i++) {
				snapshots[i] = new KLineData();
				snapshots[i].copyFrom(quotes[i]);
			}
		}
		loaded = true;
		busy = false;
		version++;
		keepSelection();
		needsRedraw = true;
		MessageBox.show(6);
	}

	/** Drops the rows so the next show starts afresh. */
	public void reload() {
		clearData();
		clearSelection();
		refreshNeeded = true;
	}

	/** The stored product data changed: cached pages are no longer valid. */
	public void reset() {
		snapshots = null;
		pagedVersion = -1;
		cachedVersion = -1;
		refreshNeeded = true;
	}

	public void clear(boolean all) {
		clearData();
		if (all) {
			clearSelection();
			resetPaging();
			scrollOffset = 0;
		}
	}

	public void clearData() {
		quotes = null;
		records = null;
		snapshots = null;
		total = 0;
		hasMore = false;
		loaded = false;
	}

	public void clearSelection() {
		selection = null;
		selectedRow = 1;
		cursorOffset = 0;
	}

	/** Selects a 1-based row of the page. */
	public void select(int row) {
		selectedRow = row;
		selection = null;
		if (quotes != null && row >= 1 && row <= quotes.length && quotes[row - 1] != null) {
			selection = new KLineData();
			selection.copyFrom(quotes[row - 1]);
		}
	}

	public void setCode(int code) {
		marketType = code;
	}

	public void setPrecision(byte value) {
		precision = value;
	}

	public void setPriceType(byte value) {
		priceType = value;
	}

	/** Nothing is waited for any more; the page position stays. */
	public void resetPaging() {
		busy = false;
		requestPending = false;
		sorting = false;
		pendingCount = 0;
	}

	/** Back to the first row of the page; the page is to be requested again. */
	public void resetPage() {
		clearSelection();
		scrollOffset = 0;
		refreshNeeded = true;
	}

	/** A new sort or board starts on its first page. */
	public void resetSort() {
		pageIndex = 0;
		pageNo = 1;
		rowOffset = 0;
		scrollOffset = 0;
		pendingCount = 0;
		clearSelection();
		loaded = false;
	}

	/** Takes the page size from the screen layout and works out the rows of the page. */
	public void layoutRows() {
		int rows = AppLayout.pageSize > 0 ? AppLayout.pageSize : 10;
		pageSize = rows;
		pageRows = rows;
		pageNo = pageIndex + 1;
		startRow = pageIndex * rows + rowOffset;
		endRow = startRow + rows - 1;
	}

	public void refresh() {
		needsRedraw = true;
		MessageBox.show(6);
	}

	/** Shows the list of the given code afresh. */
	public void refresh(int code) {
		setCode(code);
		refreshNeeded = true;
		refresh();
	}

	/** With true the rows no longer fit the columns and are dropped. */
	public void refresh(boolean dropRows) {
		if (dropRows) {
			clearData();
		}
		refreshNeeded = true;
		needsRedraw = true;
	}

	public void endSort(boolean drop) {
		sorting = false;
		requestPending = false;
		if (drop) {
			busy = false;
		}
	}

	/** Stops waiting for the current page; with true its rows are dropped too. */
	public void stop(boolean drop) {
		busy = false;
		requestPending = false;
		sorting = false;
		if (drop) {
			clearData();
		}
	}

	/** A page request is about to go out. */
	public void prepare() {
		busy = true;
		pendingCount++;
	}

	/** The page shown is to be requested again. */
	public void restore() {
		refreshNeeded = true;
		busy = false;
	}

	/** True when this page of this list is loaded and still fresh, so no request is needed. */
	public boolean hasData(short code, byte market, int period) {
		return loaded && !refreshNeeded && quotes != null && loadedCode == code
				&& loadedMarket == market && loadedPeriod == period && loadedPage == pageIndex
				&& loadedOffset == rowOffset;
	}

	private void buildPage(Vector queue) {
		layoutRows();
		int size = queue == null ? 0 : queue.size();
		if (pageIndex * pageSize >= size) {
			pageIndex = Math.max(0, (size - 1) / pageSize);
		}
		pageNo = pageIndex + 1;
		int from = Math.min(pageIndex * pageSize, size);
		int to = Math.min(from + pageSize, size);
		KLineData[] rows = new KLineData[to - from];
		for (int i = from; i < to; i++) {
			KLineData item = (KLineData) queue.elementAt(i);
			KLineData row = new KLineData();
			row.copyFrom(item);
			if (quotes != null) {
				for (KLineData shown : quotes) {
					if (shown != null && shown.info.sameAs(item.info)) {
						row.copyFrom(shown);
						break;
					}
				}
			}
			rows[i - from] = row;
		}
		quotes = rows;
		records = null;
		total = size;
		startRow = from;
		endRow = to - 1;
		hasMore = to < size;
		paged = size > pageSize;
		listType = 0;
		viewMode = 1;
		hasRange = false;
		keepSelection();
		needsRedraw = true;
	}

	private boolean requestFavourites() {
		QuoteRequest request = new QuoteRequest();
		request.header = new Header();
		request.body = new QuoteRequestBody();
		request.body.format = (byte) sortField;
		request.body.period = (byte) sortOrder;
		request.body.offset = (short) startRow;
		request.body.count = (short) pageSize;
		request.body.flag = 1;
		request.body.version = 53;
		request.body.itemCount = 1;
		request.body.items = new CodeItem[] { new CodeItem() };
		request.body.items[0].market = 0;
		request.body.items[0].code = (short) FAVOURITES;
		request.header.length = request.body.itemCount * 3 + 13 + 15;
		request.header.info.type = 53;
		request.header.info.sessionId = owner.sessionId;
		busy = AppConfig.connected;
		return owner.sendDataRequest(request);
	}

	private void keepSelection() {
		int count = getCount();
		if (selectedRow > count) {
			selectedRow = Math.max(count, 1);
		}
		if (selectedRow < 1) {
			selectedRow = 1;
		}
	}
}
