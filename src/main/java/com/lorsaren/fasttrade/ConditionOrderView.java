package com.lorsaren.fasttrade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;

/**
 * Scrollable table of condition orders: a header row, then one row per order. A drag scrolls it
 * on the axis it starts on (ConditionOrderPollTask follows the finger every 150 ms); on release
 * ConditionOrderTickTask snaps the table to whole rows and columns over five 100 ms ticks. A tap
 * selects a row.
 */
public class ConditionOrderView extends View {

	public static final String[] TITLES = { "代码", "名称", "上限价", "下限价", "条件", "类型", "有效期",
			"数量", "编号", "委托价" };

	private static final int COLOR_BACKGROUND = 0xff000000;
	private static final int COLOR_HEADER = 0xff202020;
	private static final int COLOR_SELECTED = 0xff414141;
	private static final int COLOR_TITLE = Color.CYAN;
	private static final int COLOR_TEXT = 0xfffffff9;
	private static final int COLOR_GRID = 0xff303030;

	/** true while a finger is down: the drag tracker scrolls only then */
	boolean running;
	/** the cell offsets the snap animation works on */
	Scroller scroller;
	/** 1 horizontal, 2 vertical, 0 not fixed yet */
	int scrollMode;
	/** the horizontal snap goes to the next column boundary (else back to the previous one) */
	boolean snapForward;
	/** {row height, column width} */
	int[] cellSize;
	/** horizontal scroll in pixels, 0 .. maxOffsetX() */
	int offsetX;
	/** vertical offset in pixels inside the top row, animated back to 0 after a drag */
	int offsetY;
	/** tick of the snap animation, 0..4 */
	int step;

	private String[][] rows = new String[0][];
	private int topRow;
	private int selectedRow = -1;
	private boolean inputEnabled = true;
	private boolean dragging;
	private boolean moved;
	private float downX;
	private float downY;
	private float touchX;
	private float touchY;
	private float lastX;
	private float lastY;
	private int dragOffsetY;
	private Timer trackTimer;
	private Timer snapTimer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ConditionOrderView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		cellSize = new int[] { (int) (36 * density), (int) (90 * density) };
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, context
				.getResources().getDisplayMetrics()));
		scroller = new Scroller();
	}

	/* ---------------------------------------------------------------- data */

	/** Shows the given rows (one String[] per order, columns as TITLES). */
	public void setRows(String[][] data) {
		rows = data == null ? new String[0][] : data;
		topRow = 0;
		offsetX = 0;
		offsetY = 0;
		if (selectedRow >= rows.length) {
			selectedRow = -1;
		}
		refresh();
	}

	/** Drops all rows and the selection. */
	public void clear() {
		stopTimers();
		rows = new String[0][];
		topRow = 0;
		selectedRow = -1;
		offsetX = 0;
		offsetY = 0;
		step = 0;
		scrollMode = 0;
		inputEnabled = true;
		refresh();
	}

	/** The selected row, or null. */
	public String[] getSelectedRow() {
		if (selectedRow < 0 || selectedRow >= rows.length) {
			return null;
		}
		return rows[selectedRow];
	}

	/** Redraws on the UI thread (the scroll timers call it from their own thread). */
	public void refresh() {
		handler.post(new ConditionOrderRefresher(this));
	}

	/** Ends the snap animation: stops its timer and leaves the table on whole cells. */
	public void finishScroll() {
		synchronized (this) {
			if (snapTimer != null) {
				snapTimer.cancel();
				snapTimer = null;
			}
		}
		offsetY = 0;
		offsetX = Math.max(0, Math.min(offsetX, maxOffsetX()));
		refresh();
	}

	/* ------------------------------------------------- timer-task accessors */

	/** Clears the moved flag (drag tracker). */
	static void clearMoved(ConditionOrderView view) {
		view.moved = false;
	}

	/**
	 * Scrolls by the finger's movement since the previous tick (drag tracker). The movement before
	 * the drag starts is kept for it; the tracker and the lift take each movement once.
	 */
	static synchronized void trackDrag(ConditionOrderView view) {
		float x = view.touchX;
		float y = view.touchY;
		float dx = x - view.lastX;
		float dy = y - view.lastY;
		if (!view.dragging || (dx == 0 && dy == 0)) {
			return;
		}
		view.lastX = x;
		view.lastY = y;
		if (view.scrollMode == 0) {
			view.scrollMode = Math.abs(dy) > Math.abs(dx) ? 2 : 1;
		}
		if (view.scrollMode == 2) {
			view.scroller.scroll(dy > 0 ? 20 : 19, (int) dy);
		} else {
			view.snapForward = dx < 0;
			view.scroller.scroll(dx > 0 ? 21 : 22, (int) -dx);
		}
	}

	/** Unlocks the scroll axis after the snap. */
	static void unlockScrollAxis(ConditionOrderView view) {
		view.scrollMode = 0;
	}

	/** Takes touches again after the snap. */
	static void enableInput(ConditionOrderView view) {
		view.inputEnabled = true;
	}

	/* --------------------------------------------------------------- touch */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = touchX = x;
			downY = lastY = touchY = y;
			dragging = false;
			moved = false;
			dragOffsetY = 0;
			running = true;
			startTracking();
			return true;
		case MotionEvent.ACTION_MOVE:
			touchX = x;
			touchY = y;
			if (Math.abs(x - downX) > 5 || Math.abs(y - downY) > 5) {
				moved = true;
				dragging = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			running = false;
			stopTracking();
			if (dragging) {
				// Whole rows dragged become a new top row; what is left is animated back.
				int rowsMoved = offsetY / cellSize[0];
				topRow = Math.max(0, Math.min(topRow - rowsMoved, Math.max(0, rows.length - 1)));
				offsetY -= rowsMoved * cellSize[0];
				if (scrollMode == 1) {
					int rest = offsetX % cellSize[1];
					snapForward = rest > cellSize[1] / 2 && offsetX + cellSize[1] - rest <= maxOffsetX();
				}
				startSnap();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int row = (int) (y / cellSize[0]) - 1;
				if (row >= 0 && topRow + row < rows.length) {
					selectedRow = topRow + row;
				}
				refresh();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	private void startTracking() {
		synchronized (this) {
			stopTracking();
			trackTimer = new Timer();
			trackTimer.schedule(new ConditionOrderPollTask(this, (byte) 0), 0L, 150L);
		}
	}

	private void stopTracking() {
		synchronized (this) {
			if (trackTimer != null) {
				trackTimer.cancel();
				trackTimer = null;
			}
		}
		// the last movement since the previous tick
		trackDrag(this);
	}

	private void startSnap() {
		synchronized (this) {
			if (snapTimer != null) {
				snapTimer.cancel();
			}
			inputEnabled = false;
			step = 0;
			snapTimer = new Timer();
			snapTimer.schedule(new ConditionOrderTickTask(this, (byte) 0), 0L, 100L);
		}
	}

	private void stopTimers() {
		synchronized (this) {
			if (trackTimer != null) {
				trackTimer.cancel();
				trackTimer = null;
			}
			if (snapTimer != null) {
				snapTimer.cancel();
				snapTimer = null;
			}
		}
		running = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimers();
		super.onDetachedFromWindow();
	}

	private int maxOffsetX() {
		return Math.max(0, TITLES.length * cellSize[1] - getWidth());
	}

	/* ---------------------------------------------------------------- draw */

	@Override
	protected void onDraw(Canvas canvas) {
		int rowHeight = cellSize[0];
		int colWidth = cellSize[1];
		canvas.drawColor(COLOR_BACKGROUND);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textOffset = (rowHeight - (fm.bottom - fm.top)) / 2 - fm.top;

		// while dragging down, the rows above topRow come into view
		int first = topRow;
		if (offsetY > 0) {
			first = Math.max(0, topRow - (offsetY + rowHeight - 1) / rowHeight);
		}
		canvas.save();
		canvas.clipRect(0, rowHeight, getWidth(), getHeight());
		for (int index = first; index < rows.length; index++) {
			float top = rowHeight * (index - topRow + 1) + offsetY;
			if (top > getHeight()) {
				break;
			}
			if (index == selectedRow) {
				paint.setColor(COLOR_SELECTED);
				canvas.drawRect(0, top, getWidth(), top + rowHeight, paint);
			}
			String[] row = rows[index];
			paint.setColor(COLOR_TEXT);
			for (int c = 0; c < TITLES.length && row != null && c < row.length; c++) {
				float left = c * colWidth - offsetX;
				if (left + colWidth < 0 || left > getWidth()) {
					continue;
				}
				drawCell(canvas, row[c], left, top + textOffset, colWidth);
			}
			paint.setColor(COLOR_GRID);
			canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, paint);
		}
		canvas.restore();

		paint.setColor(COLOR_HEADER);
		canvas.drawRect(0, 0, getWidth(), rowHeight, paint);
		paint.setColor(COLOR_TITLE);
		for (int c = 0; c < TITLES.length; c++) {
			drawCell(canvas, TITLES[c], c * colWidth - offsetX, textOffset, colWidth);
		}
		if (rows.length == 0) {
			paint.setColor(COLOR_TEXT);
			canvas.drawText("没有条件单", 8, rowHeight + textOffset, paint);
		}
	}

	private void drawCell(Canvas canvas, String text, float left, float baseline, int width) {
		if (text == null) {
			return;
		}
		String shown = text;
		int fit = paint.breakText(shown, true, width - 8, null);
		if (fit < shown.length()) {
			shown = shown.substring(0, fit);
		}
		canvas.drawText(shown, left + 4, baseline, paint);
	}

	/**
	 * Offsets of the table by the key codes of QuoteTableController's grid: 19/20 up/down move the
	 * vertical offset, 21/22 left/right the horizontal one, by the given delta.
	 */
	final class Scroller {

		private boolean vertical = true;

		void scroll(int code, int delta) {
			if (code == 19 || code == 20) {
				vertical = true;
				offsetY += delta;
			} else if (code == 21 || code == 22) {
				vertical = false;
				offsetX = Math.max(0, Math.min(offsetX + delta, maxOffsetX()));
			}
		}

		/** The offset of the axis scrolled last. */
		int getOffset() {
			return vertical ? offsetY : offsetX;
		}

		void setOffset(int value) {
			if (vertical) {
				offsetY = value;
			} else {
				offsetX = value;
			}
		}
	}
}
