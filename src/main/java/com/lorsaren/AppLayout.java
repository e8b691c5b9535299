package com.lorsaren;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.common.TextStyle;
import com.lorsaren.jinriqihuo.R;

/**
 * Screen metrics and page sizes shared by the views. init() fills them from the display when the
 * main screen opens; computePages() derives the row counts from the font and the free height.
 * The defaults below only serve until init() has run.
 */
public final class AppLayout {
	/** Display density (pixels per dp). */
	public static float density = 1.0F;
	/** Default text size in pixels. */
	public static int fontSize = 16;
	/** Width of one digit and height of one text line of the quote views, in pixels. */
	public static int fontWidth = 8;
	public static int fontHeight = 20;
	/** Width of the screen and height of the window below the system status bar. */
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	/** System status bar above the window. */
	public static int statusBarHeight = 0;
	/** The app's own title bar (R.dimen.customTitleHeight). */
	public static int titleBarHeight = 0;
	/** The tab bar at the bottom of the main screen. */
	public static int tabBarHeight = 0;
	/** Any further bar below the views; the main screen has none. */
	public static int bottomBarHeight = 0;
	/** Rows of one list page. */
	public static int pageSize = 10;
	/** Factor of the page counter in a page request offset. */
	public static int pageStride = 1;
	/** Rows asked for in one list page request. */
	public static int rowCount = 10;
	/** List rows that fit on the screen, and the least rows for which list pages are cached. */
	public static int screenRows = 10;
	public static int minRows = 5;
	/** Rows of the tick-detail grid, and the most ticks kept for it. */
	public static int visibleRows = 10;
	public static int maxTicks = 10;

	private AppLayout() {
	}

	public static void init(Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		density = dm.density;
		screenWidth = dm.widthPixels;
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : (int) (24.0F * density);
		screenHeight = dm.heightPixels - statusBarHeight;
		titleBarHeight = res.getDimensionPixelSize(R.dimen.customTitleHeight);
		tabBarHeight = res.getDimensionPixelSize(R.dimen.tabBarHeight);
		bottomBarHeight = 0;
		fontSize = (int) (16.0F * density);
		TextStyle style = new TextStyle(null, fontSize);
		fontWidth = style.charWidth();
		fontHeight = style.lineHeight();
		computePages();
	}

	/**
	 * A row is 1.6 font heights high and the first row of a list is its header. For example a
	 * free height of 640 px with fontHeight 20 gives 640 / 32 - 1 = 19 rows a page.
	 */
	public static void computePages() {
		int rowHeight = Math.max(1, (int) (fontHeight * 1.6F));
		int freeHeight = screenHeight - bottomBarHeight - titleBarHeight - tabBarHeight;
		screenRows = Math.max(1, freeHeight / rowHeight - 1);
		pageSize = screenRows;
		rowCount = pageSize;
		visibleRows = screenRows;
		maxTicks = pageSize;
	}

	/**
	 * Width in pixels of the text in the default font size.
	 */
	public static int measureText(String text) {
		return new TextStyle(null, fontSize).textWidth(text);
	}
}
