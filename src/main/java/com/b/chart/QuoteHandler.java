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
import com.garsanex.parse.ResponseParser;
import com.lorsaren.MessageBox;
import com.lorsaren.market.update.NewsView;

/**
 * News/info handler of the session (QuoteManager.alertHandler). It sends the info-index (1001)
 * requests of the news pages through the session, reads their replies in state 0x7100, keeps the
 * title lists per info index and hands them to the news view that asked for them (msg 22), or
 * posts an article body (msg 38).
 *
 * A reply body is a ResponseParser text table. A reply with a "Content" value is an article; one
 * with a "Code" value answers the product (symbol) news query {Code, InfoIndex, Title}; any other
 * reply lists titles {InfoIndex, Title, Time, ChildDataType}.
 */
public final class QuoteHandler {

	/** the root news list, InfoIndex 50 (QuoteManager.requestRefresh) */
	public static final int ROOT_INDEX = 50;
	/** items per request */
	public static final int PAGE_SIZE = 20;
	/** the news pages show at most 200 rows */
	public static final int MAX_ITEMS = 200;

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
	private Vector pages = new Vector();
	private int currentIndex = ROOT_INDEX;
	private int pendingIndex = -1;
	private boolean appending;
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
	 * Hands the list already loaded to the current view. Returns false when nothing is loaded.
	 */
	public final boolean send() {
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
		appending = false;
	}

	/* ------------------------------------------------------------- requests */

	/**
	 * Opens row {@code position} of the current list; -1 opens the product (symbol) news list,
	 * whose index request NewsView.refreshSymbolTitle has just sent (or found cached).
	 */
	public final boolean requestNews(int position) {
		if (position == -1) {
			lastTitle = symbolTitle;
			currentIndex = symbolCode;
			appending = false;
			Object[] cached = (Object[]) cache.get(Integer.valueOf(symbolCode));
			if (cached != null) {
				restore(cached);
				deliver();
				pendingIndex = -1;
			} else {
				pendingIndex = symbolCode;
			}
			return true;
		}
		if (position < 0 || position >= items.size()) {
			MessageBox.show(87);
			return false;
		}
		NewsList.Item item = (NewsList.Item) items.get(position);
		pendingIndex = item.index;
		appending = false;
		return session.sendIndexRequest(false, item.index, 0, PAGE_SIZE);
	}

	/** Requests the next page of the current list. */
	public final boolean loadMore() {
		if (items.size() >= MAX_ITEMS) {
			MessageBox.show(87);
			return false;
		}
		pendingIndex = currentIndex;
		appending = true;
		return session.sendIndexRequest(false, currentIndex, items.size(), PAGE_SIZE);
	}

	/** Loads the current list again from its first page. */
	public final boolean reload() {
		cache.remove(Integer.valueOf(currentIndex));
		pendingIndex = currentIndex;
		appending = false;
		return session.sendIndexRequest(false, currentIndex, 0, PAGE_SIZE);
	}

	/** Closes the open article and shows the list again. */
	public final void clearNews() {
		content = "";
		if (items.size() > 0) {
			MessageBox.show(22);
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
	 * Reads a news reply (type 1001) in state 0x7100. Returns false for other packets.
	 */
	public final boolean handle(DataInputStream in, Header header) {
		if (header == null || header.command.type != 1001) {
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
		ResponseParser reply = new ResponseParser(text);
		int rows = reply.getRowCount();
		String article = reply.getValue("Content", 0, 0);
		if (rows > 0 && !"".equals(article)) {
			content = article;
			pendingIndex = -1;
			MessageBox.show(content, 38);
			return true;
		}
		String code = reply.getValue("Code", 0, 0);
		if (rows > 0 && !"".equals(code)) {
			symbolNews = true;
			symbolCode = parseInt(reply.getValue("InfoIndex", 0, 0));
			symbolTitle = reply.getValue("Title", 0, 0);
			markKey(code, Boolean.TRUE);
			return true;
		}
		int index = pendingIndex != -1 ? pendingIndex : ROOT_INDEX;
		if (!appending || index != currentIndex) {
			items = new ArrayList();
			pages = new Vector();
		}
		currentIndex = index;
		for (int i = 0; i < rows && items.size() < MAX_ITEMS; i++) {
			NewsList.Item item = new NewsList.Item();
			item.index = parseInt(reply.getValue("InfoIndex", i, 0));
			item.title = reply.getValue("Title", i, 0);
			String time = reply.getValue("Time", i, 0);
			item.time = "".equals(time) ? NewsList.NO_TIME : time;
			item.type = reply.getValue("ChildDataType", i, 0);
			items.add(item);
		}
		pages.add(Integer.valueOf(rows));
		cache.put(Integer.valueOf(currentIndex), new Object[] { items, pages });
		pendingIndex = -1;
		appending = false;
		if (items.size() == 0) {
			MessageBox.show(87);
			MessageBox.show("暂无资讯");
			return true;
		}
		deliver();
		return true;
	}

	private void restore(Object[] cached) {
		items = (List) cached[0];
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
