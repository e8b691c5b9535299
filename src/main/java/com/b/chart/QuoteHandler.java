package com.b.chart;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.common.Codec;
import com.garsanex.chart.model.NewsList;
import com.garsanex.model.Header;
import com.garsanex.parse.TextTable;
import com.lorsaren.MessageBox;
import com.lorsaren.market.update.NewsView;

/**
 * News/info handler of the session (QuoteManager.newsHandler). It sends the info-index (1001)
 * requests of the news pages through the session, reads their replies in state 0x7100, keeps the
 * title lists per info index and hands them to the news view that asked for them (msg 22), or
 * posts an article body (msg 38).
 *
 * A reply body is a text table (TextTable). A 1001 reply with a "Content" value is an
 * article; any other 1001 reply is a page of a title list {InfoIndex, Title, Time, ChildDataType,
 * ListIndex, BeginPos, Total} (ChildDataType "1": the row opens another list). The 1002 reply
 * answers the product query {Code, InfoIndex, Title}: the product's own news list, no row when it
 * has none. The related-news page (3842) shows that list; the product-news page (3843) shows the
 * root list with that list as its header row.
 */
public final class QuoteHandler {

	/** the root news list, InfoIndex 50 (QuoteManager.requestRefresh) */
	public static final int ROOT_INDEX = 50;
	/** items per request */
	public static final int PAGE_SIZE = 20;
	/** the news pages show at most 200 rows */
	public static final int MAX_ITEMS = 200;
	/** the related-news page, which shows the product's own list */
	public static final int RELATED_PAGE = 3842;

	/** time of the last news request (set by QuoteManager when it sends one) */
	public static long lastRequestTime = 0L;

	/** loaded title lists by info index: {List items, Vector pages} */
	private static final HashMap cache = new HashMap();

	private final QuoteManager session;

	/** the rows of the current list (NewsList.Item) */
	public List items = new ArrayList();
	/** screen state (high byte) the handler serves */
	public int mode;
	/** product codes whose news was asked for, and whether their news is loaded */
	public Map requestedKeys = new HashMap();

	private NewsView currentView;
	/** the begin position of every page of the current list, up to MAX_ITEMS rows */
	private Vector pages = new Vector();
	private int currentIndex = ROOT_INDEX;
	private int pendingIndex = -1;
	/** the list a list being opened was opened from, -1 when none */
	private int openedFrom = -1;
	/** the lists to go back to, the last one first */
	private final ArrayList parents = new ArrayList();
	private String content = "";

	private boolean symbolNews;
	private int symbolCode;
	private String symbolTitle = "";
	private String lastTitle = "";

	public QuoteHandler(QuoteManager session) {
		this.session = session;
	}

	/* ---------------------------------------------------------------- views */

	public final NewsView getCurrentView() {
		return currentView;
	}

	public final void setCurrentView(NewsView view) {
		currentView = view;
	}

	public final void markKey(String key, Boolean loaded) {
		if (key != null && !"".equals(key)) {
			requestedKeys.put(key, loaded);
		}
	}

	/**
	 * Hands the list already loaded to the current view: the product's own list on the
	 * related-news page. Returns false when nothing is loaded for it.
	 */
	public final boolean send() {
		if (isRelatedPage()) {
			Object[] cached = symbolNews ? (Object[]) cache.get(Integer.valueOf(symbolCode)) : null;
			if (cached == null) {
				return false;
			}
			currentIndex = symbolCode;
			parents.clear();
			restore(cached);
		}
		if (items.size() == 0) {
			return false;
		}
		deliver();
		return true;
	}

	/** Forgets the view and the request in flight. */
	public final void cancel() {
		currentView = null;
		pendingIndex = -1;
		openedFrom = -1;
	}

	/* ------------------------------------------------------------- requests */

	/**
	 * Opens row {@code position} of the current list; -1 opens the product (symbol) news list,
	 * whose index request NewsView.refreshSymbolTitle has just sent (or found cached).
	 */
	public final boolean requestNews(int position) {
		if (position == -1) {
			lastTitle = symbolTitle;
			pendingIndex = symbolCode;
			openedFrom = isRelatedPage() || currentIndex == symbolCode ? -1 : currentIndex;
			Object[] cached = (Object[]) cache.get(Integer.valueOf(symbolCode));
			if (cached != null) {
				open(symbolCode, cached);
			}
			return true;
		}
		if (position < 0 || position >= items.size()) {
			MessageBox.show(87);
			return false;
		}
		NewsList.Item item = (NewsList.Item) items.get(position);
		pendingIndex = item.index;
		openedFrom = "1".equals(item.type) ? currentIndex : -1;
		return session.sendIndexRequest(false, item.index, 0, PAGE_SIZE);
	}

	/** Requests the next page of the current list. */
	public final boolean loadMore() {
		if (items.size() >= MAX_ITEMS) {
			MessageBox.show(87);
			return false;
		}
		pendingIndex = currentIndex;
		openedFrom = -1;
		return session.sendIndexRequest(false, currentIndex, items.size(), PAGE_SIZE);
	}

	/** Loads the current list again from its first page. */
	public final boolean reload() {
		cache.remove(Integer.valueOf(currentIndex));
		content = "";
		pendingIndex = currentIndex;
		openedFrom = -1;
		return session.sendIndexRequest(false, currentIndex, 0, PAGE_SIZE);
	}

	/**
	 * Back on the news page: closes the open article and shows its list again, or, with no
	 * article open, goes back to the list the current one was opened from.
	 */
	public final void clearNews() {
		if ("".equals(content) && parents.size() > 0) {
			int parent = ((Integer) parents.remove(parents.size() - 1)).intValue();
			Object[] cached = (Object[]) cache.get(Integer.valueOf(parent));
			if (cached != null) {
				currentIndex = parent;
				restore(cached);
			} else {
				pendingIndex = parent;
				openedFrom = -1;
				session.sendIndexRequest(false, parent, 0, PAGE_SIZE);
				return;
			}
		}
		content = "";
		if (items.size() > 0) {
			deliver();
		}
	}

	public final boolean isCached(int index, int count) {
		Object[] cached = (Object[]) cache.get(Integer.valueOf(index));
		return cached != null && ((List) cached[0]).size() > 0;
	}

	public static void clearCache() {
		cache.clear();
	}

	/* --------------------------------------------------------- symbol news */

	public final boolean hasSymbolNews() {
		return symbolNews;
	}

	public final String getSymbolTitle() {
		return symbolTitle;
	}

	public final void setSymbolTitle(String title) {
		symbolTitle = title == null ? "" : title;
	}

	public final String getLastTitle() {
		return lastTitle;
	}

	public final int getSymbolCode() {
		return symbolCode;
	}

	/** The body of the article shown last, "" when none is open. */
	public final String getContent() {
		return content;
	}

	/** The current list as NewsView takes it. */
	public final NewsList getNewsList() {
		NewsList.Item[] array = new NewsList.Item[items.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (NewsList.Item) items.get(i);
		}
		return new NewsList(array);
	}

	public final Vector getPages() {
		return pages;
	}

	/* -------------------------------------------------------------- replies */

	/**
	 * Reads a news reply (1001, or 1002 for the product query) in state 0x7100. Returns false for
	 * other packets.
	 */
	public final boolean handle(DataInputStream in, Header header) {
		if (header == null || (header.command.type != 1001 && header.command.type != 1002)) {
			return false;
		}
		String text;
		try {
			byte[] body = new byte[in.available()];
			in.readFully(body);
			text = Codec.decodeString(body);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		TextTable reply = new TextTable(text);
		int rows = reply.getRowCount();
		if (header.command.type == 1002) {
			readSymbol(reply);
			return true;
		}
		String article = reply.getValue("Content", 0, 0);
		if (rows > 0 && !"".equals(article)) {
			content = article;
			pendingIndex = -1;
			MessageBox.show(content, 38);
			return true;
		}
		int index = rows > 0 ? parseInt(reply.getValue("ListIndex", 0, 0)) : pendingIndex;
		if (index <= 0) {
			index = pendingIndex != -1 ? pendingIndex : ROOT_INDEX;
		}
		int begin = rows > 0 ? parseInt(reply.getValue("BeginPos", 0, 0)) : 0;
		int total = parseInt(reply.getValue("Total", 0, 0));
		if (begin == 0 || index != currentIndex) {
			if (index == ROOT_INDEX || isRelatedPage()) {
				parents.clear();
			} else if (openedFrom != -1 && openedFrom != index) {
				parents.add(Integer.valueOf(openedFrom));
			}
			currentIndex = index;
			items = new ArrayList();
		}
		while (items.size() > begin) {
			items.remove(items.size() - 1);
		}
		for (int i = 0; i < rows && items.size() < MAX_ITEMS; i++) {
			NewsList.Item item = new NewsList.Item();
			item.index = parseInt(reply.getValue("InfoIndex", i, 0));
			item.title = reply.getValue("Title", i, 0);
			String time = reply.getValue("Time", i, 0);
			item.time = "".equals(time) ? NewsList.NO_TIME : time;
			item.type = reply.getValue("ChildDataType", i, 0);
			items.add(item);
		}
		pages = new Vector();
		int shown = Math.min(Math.max(total, items.size()), MAX_ITEMS);
		for (int p = 0; p == 0 || p < shown; p += PAGE_SIZE) {
			pages.add(Integer.valueOf(p));
		}
		// a copy: QuoteManager.requestRefresh clears the current items
		cache.put(Integer.valueOf(currentIndex), new Object[] { new ArrayList(items), pages });
		content = "";
		pendingIndex = -1;
		openedFrom = -1;
		if (items.size() == 0) {
			MessageBox.show(87);
			MessageBox.show("暂无资讯");
			return true;
		}
		deliver();
		return true;
	}

	/**
	 * The product query's reply. On the related-news page the product's list is opened at once,
	 * or, when the product has none, the page is reset to its empty view (msg 898).
	 */
	private void readSymbol(TextTable reply) {
		String code = reply.getValue("Code", 0, 0);
		symbolNews = reply.getRowCount() > 0 && !"".equals(code);
		if (!symbolNews) {
			symbolTitle = "";
			if (isRelatedPage()) {
				MessageBox.show(898);
				MessageBox.show("该商品暂无资讯");
			}
			return;
		}
		symbolCode = parseInt(reply.getValue("InfoIndex", 0, 0));
		symbolTitle = reply.getValue("Title", 0, 0);
		markKey(code, Boolean.TRUE);
		if (isRelatedPage()) {
			lastTitle = symbolTitle;
			pendingIndex = symbolCode;
			openedFrom = -1;
			Object[] cached = (Object[]) cache.get(Integer.valueOf(symbolCode));
			if (cached != null) {
				open(symbolCode, cached);
			} else {
				session.sendIndexRequest(false, symbolCode, 0, PAGE_SIZE);
			}
		}
	}

	private boolean isRelatedPage() {
		return currentView != null && currentView.getPageType() == RELATED_PAGE;
	}

	/** Shows a cached list as if its first page had just arrived. */
	private void open(int index, Object[] cached) {
		if (index != currentIndex) {
			if (openedFrom != -1) {
				parents.add(Integer.valueOf(openedFrom));
			} else if (isRelatedPage()) {
				parents.clear();
			}
		}
		currentIndex = index;
		restore(cached);
		content = "";
		pendingIndex = -1;
		openedFrom = -1;
		deliver();
	}

	private void restore(Object[] cached) {
		items = new ArrayList((List) cached[0]);
		pages = (Vector) cached[1];
	}

	private void deliver() {
		if (currentView != null) {
			currentView.setNewsData(getNewsList(), pages);
		}
		MessageBox.show(22);
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
