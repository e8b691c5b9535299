package com.garsanex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.util.HitRect;

/**
 * A table of text cells drawn on a Canvas. Row 0 is the header and column 0 the fixed first
 * column; the other rows scroll vertically by pixels and the other columns horizontally by whole
 * columns. Cell bounds are in table coordinates, before any scrolling.
 */
public class CellGrid {
	public static final int ALIGN_CENTER = 0;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;

	/** What a cell shows and how. */
	public static class Label {
		String text = "";
		int textColor = Color.WHITE;
		int background = Color.BLACK;
		int align = ALIGN_CENTER;
		Paint.Style style = Paint.Style.FILL;
		boolean bold;
		boolean clickable;
		boolean expandable;
		boolean expanded;
		boolean flash;

		public void setText(String text) {
			this.text = text == null ? "" : text;
		}

		public String getText() {
			return text;
		}

		public void setTextColor(int color) {
			this.textColor = color;
		}

		/** ALIGN_CENTER, ALIGN_LEFT or ALIGN_RIGHT. */
		public void setAlign(int align) {
			this.align = align;
		}

		public void setBackground(int color) {
			this.background = color;
		}

		public void setBackgroundColor(int color) {
			setBackground(color);
		}

		public void setStyle(Paint.Style style) {
			this.style = style == null ? Paint.Style.FILL : style;
		}

		public void setBold(boolean bold) {
			this.bold = bold;
		}

		/** Marks a header cell that reacts to a tap; it is drawn underlined. */
		public void markClickable() {
			this.clickable = true;
		}

		public void setExpandable(boolean expandable) {
			this.expandable = expandable;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		/** Highlights the cell at the next draw only. */
		public void setFlash(boolean flash) {
			this.flash = flash;
		}
	}

	/** One cell: its label and its place in the table. */
	public static class Cell {
		public final Label label = new Label();
		float x;
		float y;
		float width;
		float height;

		public HitRect getBounds() {
			return new HitRect(x, y, width, height);
		}
	}

	private static final int GRID_COLOR = 0xFF303030;
	private static final int FLASH_COLOR = 0xFF505000;

	public Cell[][] cells;
	/** Whether the table takes touches; the owner decides what that means. */
	public boolean enabled = true;
	/** Whether the owner may resize the columns to the data. */
	public boolean autoSize = true;

	private final int rowCount;
	private final int columnCount;
	private final int[] columnWidths;
	private final int rowHeight;
	private final int headerHeight;
	private final int width;
	private final int height;
	private final int top;
	private final int fontSize;
	private final int visibleColumns;
	private int scrollY;
	private int firstColumn;
	private float pendingX;

	/**
	 * @param rows           rows including the header row
	 * @param columns        columns including the fixed first column
	 * @param widths         width of each column
	 * @param rowHeight      height of a data row
	 * @param firstWidth     width of the fixed first column
	 * @param headerHeight   height of the header row
	 * @param width          width of the area the table is drawn in
	 * @param height         height of that area
	 * @param screenWidth    screen width; the area is limited to it
	 * @param screenHeight   screen height; the area is limited to it
	 * @param top            y of the table inside the area
	 * @param fontSize       text size in pixels
	 * @param visibleColumns columns shown at once, the fixed one included
	 */
	public CellGrid(int rows, int columns, int[] widths, int rowHeight, int firstWidth, int headerHeight,
			int width, int height, int screenWidth, int screenHeight, int top, int fontSize, int visibleColumns) {
		this.rowCount = Math.max(rows, 1);
		this.columnCount = Math.max(columns, 1);
		this.columnWidths = new int[this.columnCount];
		for (int c = 0; c < this.columnCount; c++) {
			int w = widths != null && c < widths.length ? widths[c] : (widths != null && widths.length > 0
					? widths[widths.length - 1] : 0);
			this.columnWidths[c] = Math.max(w, 0);
		}
		if (firstWidth > 0) {
			this.columnWidths[0] = firstWidth;
		}
		this.rowHeight = Math.max(rowHeight, 1);
		this.headerHeight = headerHeight > 0 ? headerHeight : this.rowHeight;
		this.width = screenWidth > 0 ? Math.min(width, screenWidth) : width;
		this.height = screenHeight > 0 ? Math.min(height, screenHeight) : height;
		this.top = top;
		this.fontSize = fontSize;
		this.visibleColumns = visibleColumns > 0 ? Math.min(visibleColumns, this.columnCount) : this.columnCount;

		cells = new Cell[this.rowCount][this.columnCount];
		for (int r = 0; r < this.rowCount; r++) {
			float y = top + (r == 0 ? 0 : this.headerHeight + (r - 1) * this.rowHeight);
			float x = 0;
			for (int c = 0; c < this.columnCount; c++) {
				Cell cell = new Cell();
				cell.x = x;
				cell.y = y;
				cell.width = this.columnWidths[c];
				cell.height = r == 0 ? this.headerHeight : this.rowHeight;
				cells[r][c] = cell;
				x += this.columnWidths[c];
			}
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	/** Columns after the fixed one that are scrolled off to the left. */
	public int getFirstColumn() {
		return firstColumn;
	}

	/** Pixels the columns are scrolled to the left: the widths of the columns scrolled off. */
	public int getScrollX() {
		int x = 0;
		for (int c = 1; c <= firstColumn && c < columnCount; c++) {
			x += columnWidths[c];
		}
		return x;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int y) {
		scrollY = Math.max(0, Math.min(y, maxScrollY()));
	}

	/** Screen y of a row's top edge, with the vertical scroll applied (the header does not scroll). */
	public int getRowTop(int row) {
		if (row <= 0) {
			return top;
		}
		return top + headerHeight + (row - 1) * rowHeight - scrollY;
	}

	/**
	 * Scrolls by amount pixels. Directions are the D-pad key codes: 19 and 20 move the rows
	 * (amount added to the vertical scroll), 21 and 22 the columns (one column per column width of
	 * movement).
	 */
	public void scroll(byte direction, float amount) {
		switch (direction) {
		case 19:
		case 20:
			setScrollY(scrollY + (int) amount);
			break;
		case 21:
		case 22:
			pendingX += amount;
			int maxFirst = Math.max(0, columnCount - visibleColumns);
			while (pendingX > 0 && firstColumn < maxFirst && pendingX >= columnWidths[firstColumn + 1]) {
				pendingX -= columnWidths[firstColumn + 1];
				firstColumn++;
			}
			while (pendingX < 0 && firstColumn > 0 && -pendingX >= columnWidths[firstColumn]) {
				pendingX += columnWidths[firstColumn];
				firstColumn--;
			}
			if ((pendingX > 0 && firstColumn >= maxFirst) || (pendingX < 0 && firstColumn <= 0)) {
				pendingX = 0;
			}
			break;
		default:
			break;
		}
	}

	private int maxScrollY() {
		int content = (rowCount - 1) * rowHeight;
		int room = height - headerHeight;
		return Math.max(0, content - room);
	}

	/**
	 * Draws the table with its top-left corner at (offsetX, offsetY); null offsets count as 0.
	 */
	public void draw(Canvas canvas, Paint paint, Number offsetX, Number offsetY) {
		if (canvas == null || paint == null) {
			return;
		}
		float ox = offsetX == null ? 0 : offsetX.floatValue();
		float oy = offsetY == null ? 0 : offsetY.floatValue();

		float oldSize = paint.getTextSize();
		Paint.Style oldStyle = paint.getStyle();
		boolean oldFake = paint.isFakeBoldText();
		if (fontSize > 0) {
			paint.setTextSize(fontSize);
		}

		canvas.save();
		canvas.clipRect(ox, oy, ox + width, oy + top + height);

		float bodyTop = oy + top + headerHeight;
		float bodyBottom = oy + top + height;
		for (int r = 1; r < rowCount; r++) {
			float y = bodyTop + (r - 1) * rowHeight - scrollY;
			if (y + rowHeight <= bodyTop || y >= bodyBottom) {
				continue;
			}
			canvas.save();
			canvas.clipRect(ox, bodyTop, ox + width, bodyBottom);
			drawRow(canvas, paint, r, ox, y);
			canvas.restore();
		}
		drawRow(canvas, paint, 0, ox, oy + top);

		canvas.restore();
		paint.setTextSize(oldSize);
		paint.setStyle(oldStyle);
		paint.setFakeBoldText(oldFake);
	}

	private void drawRow(Canvas canvas, Paint paint, int row, float ox, float y) {
		float h = row == 0 ? headerHeight : rowHeight;
		drawCell(canvas, paint, cells[row][0], ox, y, columnWidths[0], h);
		float x = ox + columnWidths[0];
		canvas.save();
		canvas.clipRect(x, y, ox + width, y + h);
		for (int c = 1 + firstColumn; c < columnCount && x < ox + width; c++) {
			drawCell(canvas, paint, cells[row][c], x, y, columnWidths[c], h);
			x += columnWidths[c];
		}
		canvas.restore();
	}

	private void drawCell(Canvas canvas, Paint paint, Cell cell, float x, float y, float w, float h) {
		if (cell == null || w <= 0) {
			return;
		}
		Label label = cell.label;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(label.flash ? FLASH_COLOR : label.background);
		canvas.drawRect(x, y, x + w, y + h, paint);
		label.flash = false;

		paint.setColor(GRID_COLOR);
		canvas.drawLine(x, y + h - 1, x + w, y + h - 1, paint);

		String text = label.text;
		if (label.expandable) {
			text = (label.expanded ? "-" : "+") + text;
		}
		if (text.length() == 0) {
			return;
		}
		paint.setColor(label.textColor);
		paint.setStyle(label.style);
		paint.setFakeBoldText(label.bold);
		float textWidth = paint.measureText(text);
		float tx;
		switch (label.align) {
		case ALIGN_LEFT:
			tx = x + 2;
			break;
		case ALIGN_RIGHT:
			tx = x + w - textWidth - 2;
			break;
		default:
			tx = x + (w - textWidth) / 2;
			break;
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		float ty = y + (h - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		canvas.drawText(text, tx, ty, paint);
		if (label.clickable) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawLine(tx, ty + 2, tx + textWidth, ty + 2, paint);
		}
		paint.setFakeBoldText(false);
	}
}
