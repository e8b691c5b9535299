package com.lorsaren.market;

/**
 * Where the quote view navigates back to: mode is the page kind (499 the saved start page, 4122
 * the main page, 28672 favourites, 34816 a block list), newsType the news page last opened (3842
 * related news, 3843 product news). needsRefresh asks for a fresh request when the view returns.
 */
public class NavState {
	private int mode = 0;
	private int newsType = 0;
	public boolean needsRefresh = false;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getNewsType() {
		return newsType;
	}

	public void setNewsType(int newsType) {
		this.newsType = newsType;
	}
}
