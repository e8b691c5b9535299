package com.lorsaren.market;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.b.chart.ColumnDefs;
import com.b.chart.PagingState;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.model.KLineData;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;

/**
 * The favourites list (state 0x7000) and the board lists (0x8800), drawn by JViewQuote on its
 * canvas. The rows are the page in session.heartbeatHandler; this class draws them with a header
 * of column titles, keeps the selection there, scrolls rows and columns, pages and sorts.
 *
 * The first column (the name) stays put; the others scroll sideways. A tap selects a row, a tap
 * on the selected row opens its time-share chart, a tap on a header title of a board sorts by
 * that column, and a long press on the selected row shows the float toolbar.
 */
public class StockListView {

	private static final int COLOR_BACKGROUND = 0xff000000;
	private static final int COLOR_HEADER = 0xff00ffff;
	private static final int COLOR_NAME = 0xffffff00;
	private static final int COLOR_TEXT = 0xffffffff;
	private static final int COLOR_UP = 0xffff0000;
	private static final int COLOR_DOWN = 0xff00ff00;
	private static final int COLOR_SELECTED = 0xff414141;
	private static final int COLOR_LINE = 0xff333333;

	/** Columns of a list when none are configured. */
	static final byte[] LIST_TYPES = { 0, 1, 2, 15, 3, 4, 14, 8, 20, 10, 11, 12, 31 };

	public QuoteManager session;
	/** Set when the selection was at the first row and an up move was asked for. */
	public boolean atTop;

	private final JViewQuote view;
	private int rowHeight = 40;
	private int columnWidth = 120;
	private int visibleRows = 1;
	private int visibleColumns = 1;
	private int topRow;
	private int firstColumn;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragged;

	public StockListView(QuoteManager session, JViewQuote view) {
		this.session = session;
		this.view = view;
	}

	private PagingState paging() {
		return session.heartbeatHandler;
	}

	private boolean isFavourites() {
		return (session.state & 0xFF00) == 28672;
	}

	private KLineData[] rows() {
		PagingState paging = paging();
		return paging == null ? null : paging.quotes;
	}

	private int rowCount() {
		KLineData[] rows = rows();
		return rows == null ? 0 : rows.length;
	}

	private int selectedRow() {
		PagingState paging = paging();
		return paging == null ? 1 : paging.selectedRow;
	}

	static byte[] columnTypes() {
		byte[] types = AppConfig.getInstance().listColumns.types;
		return types != null && types.length > 0 ? types : LIST_TYPES;
	}

	/** Sizes rows and columns to the view and the paint's text size. */
	private void layout(Paint paint) {
		int fontHeight = AppLayout.fontHeight > 0 ? AppLayout.fontHeight : (int) (paint.getTextSize() * 1.2F);
		rowHeight = Math.max((int) (fontHeight * 1.6F), 20);
		int width = view.getWidth() > 0 ? view.getWidth() : AppLayout.screenWidth;
		int height = view.getHeight() > 0 ? view.getHeight()
				: AppLayout.screenHeight - AppLayout.titleBarHeight - AppLayout.tabBarHeight - AppLayout.bottomBarHeight;
		visibleRows = Math.max(height / rowHeight - 1, 1);
		int columns = columnTypes().length;
		int fit = view.pageCount > 0 ? view.pageCount : Math.max(width / Math.max(fontHeight * 5, 1), 3);
		visibleColumns = Math.max(Math.min(fit, columns), 1);
		columnWidth = Math.max(width / visibleColumns, 1);
		int maxFirst = Math.max(columns - visibleColumns, 0);
		if (firstColumn > maxFirst) {
			firstColumn = maxFirst;
		}
	}

	public void draw(Canvas canvas, Paint paint) {
		PagingState paging = paging();
		if (paging == null) {
			return;
		}
		layout(paint);
		if (paging.scrollFlag == 1) {
			// The page before was opened from its end, so the last row is selected.
			paging.scrollFlag = 0;
			select(Math.max(rowCount(), 1));
		}
		int color = paint.getColor();
		Paint.Align align = paint.getTextAlign();
		Paint.Style style = paint.getStyle();

		canvas.drawColor(COLOR_BACKGROUND);
		byte[] types = columnTypes();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float textOffset = (rowHeight - metrics.ascent - metrics.descent) / 2F;

		paint.setColor(COLOR_HEADER);
		for (int c = 0; c < visibleColumns; c++) {
			int index = columnIndex(c);
			if (index >= types.length) {
				break;
			}
			String title = types[index] >= 0 && types[index] < ColumnDefs.titles.length ? ColumnDefs.titles[types[index]] : "";
			drawCell(canvas, paint, title, c, textOffset, types[index] == 0);
		}
		paint.setColor(COLOR_LINE);
		canvas.drawLine(0, rowHeight - 1, columnWidth * visibleColumns, rowHeight - 1, paint);

		KLineData[] rows = rows();
		int count = rows == null ? 0 : rows.length;
		int selected = paging.selectedRow - 1;
		for (int r = topRow; r < count && r < topRow + visibleRows; r++) {
			float top = (r - topRow + 1) * rowHeight;
			if (r == selected) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(COLOR_SELECTED);
				canvas.drawRect(0, top, columnWidth * visibleColumns, top + rowHeight, paint);
			}
			KLineData row = rows[r];
			if (row != null) {
				for (int c = 0; c < visibleColumns; c++) {
					int index = columnIndex(c);
					if (index >= types.length) {
						break;
					}
					paint.setColor(cellColor(row, types[index]));
					drawCell(canvas, paint, cellText(row, types[index]), c, top + textOffset, types[index] == 0);
				}
			}
			paint.setColor(COLOR_LINE);
			canvas.drawLine(0, top + rowHeight - 1, columnWidth * visibleColumns, top + rowHeight - 1, paint);
		}

		paint.setColor(color);
		paint.setTextAlign(align);
		paint.setStyle(style);
	}

	/** Column 0 stays; the others start at firstColumn + 1. */
	private int columnIndex(int shown) {
		return shown == 0 ? 0 : shown + firstColumn;
	}

	private void drawCell(Canvas canvas, Paint paint, String text, int column, float baseline, boolean left) {
		float x = column * columnWidth;
		if (left) {
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(text, x + 4, baseline, paint);
		} else {
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(text, x + columnWidth - 4, baseline, paint);
		}
	}

	/** Previous settlement, or the previous close when there is none. */
	private static float reference(KLineData q) {
		return q.preSettle != 0F ? q.preSettle : q.preClosePrice;
	}

	private static String price(float value, byte digits) {
		return value == 0F ? " -" : Codec.formatNumber(value, digits);
	}

	private static String cellText(KLineData q, int type) {
		byte digits = q.info.decimals;
		float ref = reference(q);
		switch (type) {
		case 0:
			return Codec.bytesToString(q.info.name).trim();
		case 1:
			return price(q.lastPrice, digits);
		case 2:
			return q.lastPrice == 0F || ref == 0F ? " -" : Codec.format(q.lastPrice - ref, digits);
		case 3:
			return q.bidLevels != 0 && q.bids[0] != null ? price(q.bids[0].price, digits) : " -";
		case 4:
			return q.askLevels != 0 && q.asks[0] != null ? price(q.asks[0].price, digits) : " -";
		case 5:
			return q.bidLevels != 0 && q.bids[0] != null ? String.valueOf(q.bids[0].volume) : " -";
		case 6:
			return q.askLevels != 0 && q.asks[0] != null ? String.valueOf(q.asks[0].volume) : " -";
		case 7:
			return String.valueOf(q.currentVolume);
		case 8:
			return String.valueOf(q.openInterest);
		case 9:
			return price(q.averagePrice, digits);
		case 10:
			return price(q.openPrice, digits);
		case 11:
			return price(q.highPrice, digits);
		case 12:
			return price(q.lowPrice, digits);
		case 13:
			return price(q.preClosePrice, digits);
		case 14:
			return String.valueOf(q.volume);
		case 15:
			return q.lastPrice == 0F || ref == 0F ? " -"
					: Codec.format((q.lastPrice - ref) * 100F / ref, 2) + "%";
		case 16:
			return q.info.code.codeText().trim();
		case 18:
			return q.highPrice == 0F || ref == 0F ? " -"
					: Codec.formatNumber((q.highPrice - q.lowPrice) * 100F / ref, 2) + "%";
		case 20:
			return String.valueOf(q.openInterest - q.preOpenInterest);
		case 31:
			return price(q.preSettle, digits);
		case 32:
			return price(q.strikePrice, digits);
		case 33:
			return q.optionType == 2 ? "购" : q.optionType == 1 ? "沽" : " -";
		case 45:
			return price(q.upperLimit, digits);
		case 46:
			return price(q.lowerLimit, digits);
		case 47:
			return price(q.settlePrice, digits);
		case 48:
			return String.valueOf(q.preOpenInterest);
		default:
			return " -";
		}
	}

	/** Prices are red above the reference and green below it. */
	private static int cellColor(KLineData q, int type) {
		float value;
		switch (type) {
		case 0:
			return COLOR_NAME;
		case 1:
		case 2:
		case 15:
			value = q.lastPrice;
			break;
		case 3:
			value = q.bidLevels != 0 && q.bids[0] != null ? q.bids[0].price : 0F;
			break;
		case 4:
			value = q.askLevels != 0 && q.asks[0] != null ? q.asks[0].price : 0F;
			break;
		case 9:
			value = q.averagePrice;
			break;
		case 10:
			value = q.openPrice;
			break;
		case 11:
			value = q.highPrice;
			break;
		case 12:
			value = q.lowPrice;
			break;
		case 33:
			return q.optionType == 2 ? COLOR_UP : COLOR_DOWN;
		default:
			return COLOR_TEXT;
		}
		float ref = reference(q);
		if (value == 0F || ref == 0F || value == ref) {
			return COLOR_TEXT;
		}
		return value > ref ? COLOR_UP : COLOR_DOWN;
	}

	/** Back to the top of the page, first row selected. */
	public void reset() {
		topRow = 0;
		firstColumn = 0;
		atTop = false;
		if (paging() != null) {
			paging().clearSelection();
		}
	}

	/** Asks for the page shown again. */
	public void reloadAll() {
		if (isFavourites()) {
			session.refreshList(true);
			return;
		}
		paging().restore();
		session.requestCurrentPage();
		MessageBox.show(86);
	}

	private void select(int row) {
		paging().select(row);
		if (row - 1 < topRow) {
			topRow = Math.max(row - 1, 0);
		} else if (row - 1 >= topRow + visibleRows) {
			topRow = row - visibleRows;
		}
	}

	public void moveUp() {
		atTop = false;
		int row = selectedRow();
		if (row > 1) {
			select(row - 1);
		} else {
			atTop = true;
			if (isFavourites()) {
				previousPage();
			}
		}
	}

	public void moveDown() {
		atTop = false;
		int row = selectedRow();
		if (row < rowCount()) {
			select(row + 1);
		} else {
			nextPage();
		}
	}

	public void moveLeft() {
		if (firstColumn > 0) {
			firstColumn--;
		}
	}

	public void moveRight() {
		if (firstColumn < columnTypes().length - visibleColumns) {
			firstColumn++;
		}
	}

	/** Opens the page after the one shown, when there is one. */
	public void nextPage() {
		if (paging().hasMore) {
			loadPage(paging().pageIndex + 1);
		}
	}

	/** Opens the page before the one shown, when there is one; its last row gets selected. */
	public void previousPage() {
		if (paging().pageIndex > 0) {
			loadPage(paging().pageIndex - 1);
			paging().scrollFlag = 1;
		}
	}

	private void loadPage(int index) {
		PagingState paging = paging();
		paging.pageIndex = index;
		paging.clearSelection();
		paging.refreshNeeded = true;
		topRow = 0;
		if (isFavourites()) {
			session.refreshList(false);
			return;
		}
		int size = paging.pageSize;
		if (paging.hasRange) {
			session.sendQuoteRequest(session.byteField, (short) session.requestCode, (byte) paging.sortField,
					(byte) paging.sortOrder, index * size, size);
		} else {
			session.sendOrderRequest(session.lastCode, session.byteField, index * size, size);
		}
		MessageBox.show(86);
	}

	/** Sorts a board by the column of a header title. */
	private void sortBy(int type) {
		int format = ColumnDefs.sortFormatOf(type);
		if (format <= 0 || isFavourites()) {
			return;
		}
		PagingState paging = paging();
		paging.sortOrder = paging.sortField == format ? 1 - paging.sortOrder : 0;
		paging.sortField = format;
		paging.hasRange = true;
		paging.listType = 1;
		paging.resetSort();
		topRow = 0;
		session.sendQuoteRequest(session.byteField, (short) session.requestCode, (byte) format,
				(byte) paging.sortOrder, 0, paging.pageSize);
		MessageBox.show(86);
	}

	public void onTouchDown(float x, float y) {
		downX = x;
		downY = y;
		lastX = x;
		lastY = y;
		dragged = false;
	}

	public void onTouchMove(float x, float y) {
		if (Math.abs(x - downX) > 10F || Math.abs(y - downY) > 10F) {
			dragged = true;
		}
		if (!dragged) {
			return;
		}
		float dy = y - lastY;
		if (Math.abs(dy) >= rowHeight) {
			int steps = (int) (dy / rowHeight);
			int maxTop = Math.max(rowCount() - visibleRows, 0);
			topRow = Math.max(Math.min(topRow - steps, maxTop), 0);
			lastY += steps * rowHeight;
		}
		float dx = x - lastX;
		if (Math.abs(dx) >= columnWidth) {
			int steps = (int) (dx / columnWidth);
			int maxFirst = Math.max(columnTypes().length - visibleColumns, 0);
			firstColumn = Math.max(Math.min(firstColumn - steps, maxFirst), 0);
			lastX += steps * columnWidth;
		}
	}

	public void onTouchUp(float x, float y) {
		if (dragged) {
			dragged = false;
			// A long pull past either end of the page turns the page.
			float pulled = downY - y;
			if (pulled > rowHeight * 3 && topRow + visibleRows >= rowCount()) {
				nextPage();
			} else if (-pulled > rowHeight * 3 && topRow == 0) {
				previousPage();
			}
			return;
		}
		int line = (int) (y / rowHeight);
		if (line == 0) {
			int shown = (int) (x / columnWidth);
			int index = columnIndex(shown);
			byte[] types = columnTypes();
			if (shown < visibleColumns && index < types.length) {
				sortBy(types[index]);
			}
			return;
		}
		int row = topRow + line;
		if (row > rowCount()) {
			return;
		}
		if (row == selectedRow()) {
			// The centre key opens the selected product's time-share chart.
			view.dispatchKey(23);
		} else {
			select(row);
		}
	}

	/** Long press: selects the row under y, or shows the float toolbar on the selected row. */
	public void selectRowAt(float y) {
		int line = (int) (y / rowHeight);
		if (line == 0) {
			return;
		}
		int row = topRow + line;
		if (row > rowCount()) {
			return;
		}
		if (row == selectedRow()) {
			view.showFloatWindow();
		} else {
			select(row);
			view.postRedraw();
		}
	}

	/** Top of the selected row; in portrait the status bar is added, as the float toolbar needs. */
	public float getSelectedRowY() {
		float y = (selectedRow() - topRow) * rowHeight;
		if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			y += AppLayout.statusBarHeight;
		}
		return y;
	}
}
