/*
 * Draws the K-line screen as two panes: candles with up to three price lines (labelled MA with
 * AppConfig.maPeriods) over the controller's window, and below them the lines of
 * ColumnDefs.currentType. Key and touch handlers move a crosshair, scroll the window or zoom by
 * stepping through slot widths. Each draw stores the left edge, slot width and pane rectangles
 * that indexAt and onTouchUp later read to map a point to a bar. reset and refresh give the
 * controller a visibleCount that fits the width, and setVisible and scroll keep
 * startIndex..endIndex inside the series. The indicator lists are static and shared; zoom,
 * crosshair and drag state belong to the instance.
 */
package com.lorsaren.market;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.b.chart.ChartDrawer;
import com.b.chart.ColumnDefs;
import com.b.chart.KLineController;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.DateTimeValue;
import com.garsanex.chart.ChartDefaults;
import com.garsanex.model.Bar;
import com.garsanex.model.ChartConfig;
import com.garsanex.model.DataSet;
import com.lorsaren.AppLayout;
import com.lorsaren.jinriqihuo.R;
import com.util.HitRect;

import java.util.Locale;

/**
 * The K-line screen (state 0x8900) of JViewQuote: the candlesticks and price averages of the
 * session's KLineController over its window, with the chosen indicator below. Up and down zoom,
 * a drag scrolls the window, a tap shows or hides the crosshair and a tap on the lower pane
 * switches to the next selected indicator.
 */
public class IndicatorChartView {
	/** Every indicator id, 440..460, in the order of the names (R.array.Norm). */
	public static int[] allIndicators = { 440, 441, 442, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453,
			454, 455, 456, 457, 458, 459, 460 };
	/** The indicators the user chose; a tap on the lower pane steps through them. */
	public static int[] selectedIndicators = { 440, 441, 442, 443, 444 };

	/**
	 * Fallback labels indexed by type - 440, used when the configured indicator names are missing
	 * or their count differs from this list.
	 */
	private static final String[] NAMES = { "VOL", "MACD", "KDJ", "DMA", "RSI", "WR", "BIAS", "VMACD", "TRIX",
			"CCI", "CR", "DMI", "PSY", "ROC", "MTM", "OBV", "BRAR", "BOLL", "EMV", "VR", "DPO" };
	/**
	 * Colours by line index: the price pane uses the first three, and indicator lines wrap round
	 * with a modulo.
	 */
	private static final int[] LINE_COLORS = { Color.WHITE, Color.YELLOW, 0xFFFF00FF, Color.GREEN, 0xFF00A0FF };
	private static final int FRAME_COLOR = 0xFF803030;
	private static final int TEXT_COLOR = 0xFFC0C0C0;
	private static final int CROSS_COLOR = 0xFFE0E0E0;
	/**
	 * Slot width per zoom step before scaling by AppLayout.density; zoom indexes this array, so it
	 * stays within 0..5.
	 */
	private static final int[] SLOT_WIDTHS = { 3, 5, 7, 9, 12, 16 };
	/** The periods of the "K线周期" list (those KLineController.toKlineType maps at a fixed length), shortest first. */
	public static final int[] PERIODS = { 1, 4, 2, 5, 6, 3, 7, 8, 10, 11, 20 };
	/**
	 * Parallel to PERIODS: entry i names PERIODS[i], and both hold 11 entries.
	 */
	public static final String[] PERIOD_NAMES = { "1分钟", "3分钟", "5分钟", "15分钟", "30分钟", "60分钟", "120分钟", "240分钟", "日线",
			"周线", "月线" };

	/**
	 * MENU_IDS, MENU_LABELS and getMenuIcons run in parallel, 12 entries each, so an item keeps
	 * the same position in all three.
	 */
	private static final int[] MENU_IDS = { 408, 500, 401, 33792, 406, 36608, 404, 403, 405, 480, 481, 400 };
	private static final String[] MENU_LABELS = { "刷新行情", "商品搜索", "添加自选", "分时走势", "K线周期", "成交明细", "技术指标", "指标设置",
			"均线设置", "F10", "预警", "快速交易" };

	public QuoteManager session;
	public JViewQuote view;

	/**
	 * Index into SLOT_WIDTHS; at 2 a bar slot is 7 dp wide.
	 */
	private int zoom = 2;
	private boolean crossVisible;
	/**
	 * Absolute index into the bars of the data set, not an offset into the window; -1 means no bar
	 * is picked.
	 */
	private int crossIndex = -1;
	/**
	 * Taken on touch down, so onTouchUp acts on the crosshair state from before the gesture.
	 */
	private boolean crossWasVisible;
	/**
	 * Set once the finger drifts more than 4 px from the down point; a moved gesture is never
	 * handled as a tap.
	 */
	private boolean moved;
	private float downX;
	/**
	 * The x already turned into scrolling; it advances in whole slots, so any remainder carries
	 * over to the next move.
	 */
	private float lastX;

	private final ChartConfig priceConfig = new ChartConfig();
	private final ChartConfig subConfig = new ChartConfig();
	/**
	 * Written by draw and read by the touch code; until the first draw, left is 0 and slot is 1.
	 */
	private float left;
	private float right;
	private float slot = 1;

	public IndicatorChartView(QuoteManager session, JViewQuote view) {
		this.session = session;
		this.view = view;
	}

	public static int[] getMenuIds() {
		// A clone, so changes a caller makes do not reach the static array.
		return MENU_IDS.clone();
	}

	public static String[] getMenuLabels() {
		return MENU_LABELS.clone();
	}

	public static int[] getMenuIcons() {
		return new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search, R.drawable.icon_menu_add_sel,
				R.drawable.icon_menu_rise, R.drawable.icon_menu_rise, R.drawable.icon_menu_price, R.drawable.icon_menu_up,
				R.drawable.icon_menu_system, R.drawable.icon_menu_down, R.drawable.icon_menu_f10,
				R.drawable.icon_menu_warning, R.drawable.icon_menu_token };
	}

	private KLineController controller() {
		return session == null ? null : session.kLineController;
	}

	/**
	 * Hides the crosshair, makes sure an indicator is chosen and gives the controller the number of
	 * bars that fit, so its window can be placed when the bars arrive.
	 */
	public void reset() {
		crossVisible = false;
		crossIndex = -1;
		// An id outside 440..460 is replaced by ChartDefaults.currentIndicator when that value is
		// in range, and by 440 (VOL) otherwise.
		if (ColumnDefs.currentType < 440 || ColumnDefs.currentType > 460) {
			ColumnDefs.currentType = ChartDefaults.currentIndicator >= 440 && ChartDefaults.currentIndicator <= 460
					? ChartDefaults.currentIndicator : 440;
		}
		KLineController k = controller();
		if (k != null) {
			// Only the count is set here; the window itself is placed once bars exist.
			k.visibleCount = fitCount();
		}
	}

	/** Recomputes the window for the current width and the ranges over it, then redraws. */
	public void refresh() {
		KLineController k = controller();
		if (k != null) {
			setVisible(k, fitCount());
		}
		if (view != null) {
			view.postRedraw();
		}
	}

	public boolean isCrossVisible() {
		return crossVisible;
	}

	/** Zooms in: wider bars, fewer of them. */
	public void moveUp() {
		if (zoom < SLOT_WIDTHS.length - 1) {
			zoom++;
			refresh();
		}
	}

	/** Zooms out: narrower bars, more of them. */
	public void moveDown() {
		if (zoom > 0) {
			zoom--;
			refresh();
		}
	}

	public void moveLeft() {
		stepCross(-1);
	}

	public void moveRight() {
		stepCross(1);
	}

	/**
	 * The first press shows the crosshair on the last bar of the window. Later presses move it by
	 * step and scroll when it leaves the window: with window 100..139, crossIndex 100 and step -1,
	 * next is 99, scroll moves the window to 99..138 and crossIndex becomes 99.
	 */
	private void stepCross(int step) {
		KLineController k = controller();
		DataSet ds = k == null ? null : k.getDataSet();
		if (ds == null || ds.size <= 0) {
			return;
		}
		// The window's end may run past the series, so the last real bar is the lower of the two.
		int last = Math.min(k.endIndex, ds.size - 1);
		if (!crossVisible || crossIndex < 0) {
			crossVisible = true;
			crossIndex = last;
			return;
		}
		int next = crossIndex + step;
		if (next < k.startIndex) {
			scroll(k, ds, next - k.startIndex);
		} else if (next > last) {
			scroll(k, ds, next - last);
		}
		// Clamped again because scroll stops at either end of the series and may not have moved as
		// far as asked.
		crossIndex = Math.max(k.startIndex, Math.min(Math.min(k.endIndex, ds.size - 1), next));
	}

	public void onTouchDown(float x, float y) {
		downX = x;
		lastX = x;
		moved = false;
		crossWasVisible = crossVisible;
		if (crossVisible) {
			crossIndex = indexAt(x);
		}
	}

	public void onTouchMove(float x, float y) {
		// Dead zone of 4 px, so a shaky tap still counts as a tap.
		if (Math.abs(x - downX) > 4) {
			moved = true;
		}
		// While the crosshair shows, a drag moves it and does not scroll.
		if (crossVisible) {
			crossIndex = indexAt(x);
			return;
		}
		KLineController k = controller();
		DataSet ds = k == null ? null : k.getDataSet();
		if (ds == null || slot <= 0) {
			return;
		}
		// A leftward drag gives a positive count, which means later bars. With slot 10, lastX 200
		// and x 175: 25 / 10 truncates to 2, and lastX becomes 180, keeping the 5 px left over.
		int bars = (int) ((lastX - x) / slot);
		if (bars != 0) {
			scroll(k, ds, bars);
			lastX -= bars * slot;
		}
	}

	public void onTouchUp(float x, float y) {
		if (moved) {
			return;
		}
		HitRect sub = subConfig.chartRect;
		// A tap on the lower pane with no crosshair switches indicator, a tap while the crosshair
		// showed hides it, and any other tap shows it at the bar tapped. sub is null until the
		// first draw.
		if (!crossWasVisible && sub != null && y >= sub.top) {
			nextIndicator();
		} else if (crossWasVisible) {
			crossVisible = false;
		} else {
			crossVisible = true;
			crossIndex = indexAt(x);
		}
	}

	/** Switches the lower pane to the selected indicator after the current one. */
	private void nextIndicator() {
		int[] ids = selectedIndicators;
		if (ids == null || ids.length == 0 || session == null) {
			return;
		}
		// If currentType is not in the list, the first selected indicator is used; with 440..444
		// chosen and 444 current, the loop wraps to 440.
		int next = ids[0];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == ColumnDefs.currentType) {
				next = ids[(i + 1) % ids.length];
				break;
			}
		}
		ChartDefaults.currentIndicator = next;
		// The session is asked for the new indicator; the pane draws ColumnDefs.currentType.
		session.applyRequestCode(next);
	}

	private int fitCount() {
		// Before layout the view width is 0, so the screen width is used instead.
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : AppLayout.screenWidth;
		float axis = AppLayout.fontWidth * 8 + 4;
		float w = width - axis - 2;
		int px = Math.max(1, (int) (SLOT_WIDTHS[zoom] * AppLayout.density));
		// Width left after the axis, divided by the slot in pixels, with at least 5 bars. For
		// width 480, fontWidth 8, zoom 2 and density 1.5: w = 480 - 68 - 2 = 410, px = (int) 10.5
		// = 10, so 41 bars.
		return Math.max(5, (int) (w / px));
	}

	/**
	 * Keeps the window's end and gives it count slots, then recomputes the ranges; under the
	 * controller's lock, so a reply being merged on the reader thread is never read half done.
	 */
	private void setVisible(KLineController k, int count) {
		// The window indexes and the data set are read and written as one step under the
		// controller's lock.
		synchronized (k) {
			k.visibleCount = count;
			DataSet ds = k.getDataSet();
			if (ds == null || ds.size <= 0 || k.endIndex < 0) {
				return;
			}
			int end = Math.min(k.endIndex, ds.size - 1);
			k.endIndex = end;
			// With 300 bars, endIndex 299 and count 41, the window becomes 259..299.
			k.startIndex = Math.max(0, end - count + 1);
			k.refreshRange();
		}
	}

	/** Moves the window by bars (positive: later bars) inside the series. */
	private void scroll(KLineController k, DataSet ds, int bars) {
		if (k.endIndex < 0 || ds.size <= 0) {
			return;
		}
		// The window's width is kept; only its start moves.
		int span = k.endIndex - k.startIndex;
		int start = k.startIndex + bars;
		int maxStart = Math.max(0, ds.size - 1 - span);
		// With 300 bars and window 259..299 (span 40), maxStart is 259, so a scroll of +5 leaves
		// start at 259 and nothing is recomputed.
		start = Math.max(0, Math.min(maxStart, start));
		if (start != k.startIndex) {
			k.startIndex = start;
			k.endIndex = start + span;
			k.refreshRange();
		}
	}

	private int indexAt(float x) {
		KLineController k = controller();
		DataSet ds = k == null ? null : k.getDataSet();
		if (ds == null || ds.size <= 0 || slot <= 0) {
			return -1;
		}
		// With left 60, slot 10 and x 125 over a window starting at 259: 259 + 6 = bar 265. The
		// result is clamped into the window and the series.
		int i = k.startIndex + (int) ((x - left) / slot);
		return Math.max(k.startIndex, Math.min(Math.min(k.endIndex, ds.size - 1), i));
	}

	private int decimals() {
		if (session != null && session.currentQuote != null && session.currentQuote.info != null) {
			return Math.max(0, session.currentQuote.info.decimals);
		}
		return 2;
	}

	private static String format(double v, int decimals) {
		// Integer.MAX_VALUE marks a value that is not set; it prints as "-".
		if (v == Integer.MAX_VALUE) {
			return "-";
		}
		// Locale.US keeps '.' as the decimal separator whatever the device locale is.
		return String.format(Locale.US, "%." + decimals + "f", v);
	}

	private static String indicatorName(int type) {
		int i = type - 440;
		String[] names = AppConfig.get().indicatorConfig.names;
		if (names != null && names.length == NAMES.length && i >= 0 && i < names.length) {
			return names[i];
		}
		return i >= 0 && i < NAMES.length ? NAMES[i] : "";
	}

	/** The lines of the sub-chart indicator, or null. */
	private static double[][] linesOf(DataSet ds, int type) {
		// An id with no case returns null, so the lower pane draws only its frame and name.
		switch (type) {
		case 440:
			return ds.volumeLines;
		case 441:
			return ds.type441Lines;
		case 442:
			return ds.type442Lines;
		case 443:
			return ds.type443Lines;
		case 444:
			return ds.type444Lines;
		case 445:
			return ds.type445Lines;
		case 446:
			return ds.type446Lines;
		case 447:
			return ds.type447Lines;
		case 448:
			return ds.type448Lines;
		case 449:
			return ds.type449Lines;
		case 450:
			return ds.type450Lines;
		case 451:
			return ds.type451Lines;
		case 452:
			return ds.type452Lines;
		case 453:
			return ds.type453Lines;
		case 454:
			return ds.type454Lines;
		case 455:
			return ds.type455Lines;
		case 456:
			return ds.type456Lines;
		case 457:
			return ds.type457Lines;
		case 458:
			return ds.type458Lines;
		case 459:
			return ds.type459Lines;
		case 460:
			return ds.type460Lines;
		default:
			return null;
		}
	}

	public void draw(Canvas canvas, Paint paint) {
		if (canvas == null || paint == null) {
			return;
		}
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : AppLayout.screenWidth;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : AppLayout.screenHeight;
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(AppLayout.fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// One text line plus 2 px is kept free above the price pane, between the panes and below
		// the lower pane for the header, the indicator label and the times.
		float line = fm.descent - fm.ascent + 2;
		int decimals = decimals();

		left = paint.measureText("00000.00") + 4;
		right = width - 2;
		float priceTop = line;
		float chartBottom = height - line;
		float priceBottom = priceTop + (chartBottom - priceTop) * 0.62F;
		float subTop = priceBottom + line;
		priceConfig.chartRect = new HitRect(left, priceTop, right - left, priceBottom - priceTop);
		subConfig.chartRect = new HitRect(left, subTop, right - left, chartBottom - subTop);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(left, priceTop, right, priceBottom, paint);
		canvas.drawRect(left, subTop, right, chartBottom, paint);
		// Three grid lines split the price pane into quarters.
		float q = (priceBottom - priceTop) / 4;
		for (int i = 1; i < 4; i++) {
			canvas.drawLine(left, priceTop + q * i, right, priceTop + q * i, paint);
		}
		paint.setStyle(Paint.Style.FILL);

		KLineController k = controller();
		DataSet ds = k == null ? null : k.getDataSet();
		if (ds == null || ds.bars == null || ds.size <= 0 || k.endIndex < k.startIndex) {
			return;
		}
		int start = Math.max(0, k.startIndex);
		int end = Math.min(k.endIndex + 1, ds.size);
		if (end <= start) {
			return;
		}
		// The slot count is at least visibleCount, so a short series keeps the zoom's bar width
		// and is drawn from the left. With visibleCount 41 and bars 0..9, there are 41 slots and
		// ten bars.
		int slots = Math.max(k.endIndex - k.startIndex + 1, Math.max(1, k.visibleCount));
		// Kept for indexAt and onTouchMove, which map x back to a bar.
		slot = (right - left) / slots;
		float[] xs = new float[slots];
		for (int i = 0; i < slots; i++) {
			// xs[i] is the centre of slot i, and slot i holds bar start + i.
			xs[i] = left + slot * (i + 0.5F);
		}
		priceConfig.xPositions = xs;
		subConfig.xPositions = xs;
		// Bodies take 70% of a slot and are never thinner than 1 px.
		float body = Math.max(1, slot * 0.7F);
		float half = body / 2;

		// price pane
		ChartDrawer.drawCandles(canvas, paint, start, end, ds, body, half, half, priceConfig);
		for (int n = 0; n < 3 && n < ds.priceLines.length; n++) {
			if (ds.priceLines[n] != null) {
				ChartDrawer.drawStepLine(canvas, paint, priceConfig, LINE_COLORS[n], ds.priceLines[n], ds.maxPrice,
						ds.minPrice, start, end, 0, 1);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		// The labels in the axis column are the top (red), middle and bottom (cyan) of the price
		// range.
		canvas.drawText(format(ds.maxPrice, decimals), 2, priceTop - fm.ascent, paint);
		paint.setColor(TEXT_COLOR);
		canvas.drawText(format((ds.maxPrice + ds.minPrice) / 2, decimals), 2,
				(priceTop + priceBottom) / 2 + (fm.descent - fm.ascent) / 2 - fm.descent, paint);
		paint.setColor(Color.CYAN);
		canvas.drawText(format(ds.minPrice, decimals), 2, priceBottom - fm.descent, paint);

		// The headers describe the crosshair bar when it lies inside the window, and the last
		// drawn bar otherwise.
		int shown = crossVisible && crossIndex >= start && crossIndex < end ? crossIndex : end - 1;
		drawPriceHead(canvas, paint, ds, shown, decimals, fm);

		// indicator pane
		int type = ColumnDefs.currentType;
		double[][] lines = linesOf(ds, type);
		double max = ds.subMax;
		double min = ds.subMin;
		// VOL draws boxes and 457 draws OHLC ticks; each also draws any lines that linesOf
		// returns.
		if (type == 440) {
			ChartDrawer.drawBoxes(canvas, paint, start, end, ds, body, half, half, subConfig);
		} else if (type == 457) {
			ChartDrawer.drawOhlcTicks(canvas, paint, subConfig, start, end, max, min, body, half, half, ds);
		}
		if (lines != null) {
			for (int n = 0; n < lines.length; n++) {
				if (lines[n] == null) {
					continue;
				}
				// The third line (index 2) of 441 and 447 is drawn as red segments rather than as
				// a step line.
				boolean histogram = (type == 441 || type == 447) && n == 2;
				if (histogram) {
					ChartDrawer.drawLineSegments(canvas, paint, subConfig, Color.RED, lines[n], max, min, start, end);
				} else {
					ChartDrawer.drawStepLine(canvas, paint, subConfig, LINE_COLORS[n % LINE_COLORS.length], lines[n],
							max, min, start, end, 0, 1);
				}
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(TEXT_COLOR);
		// Range labels are skipped while the range is unset (max below min, or the MAX_VALUE
		// marker); 440 and 455 print whole numbers.
		if (max >= min && max < Integer.MAX_VALUE) {
			int d = type == 440 || type == 455 ? 0 : 2;
			canvas.drawText(format(max, d), 2, subTop - fm.ascent, paint);
			canvas.drawText(format(min, d), 2, chartBottom - fm.descent, paint);
		}
		drawSubHead(canvas, paint, type, lines, shown, subTop - fm.descent - 1);

		// time of the first and last bar
		String first = timeText(ds.bars[start], ds.period);
		String last = timeText(ds.bars[end - 1], ds.period);
		canvas.drawText(first, left, height - fm.descent, paint);
		canvas.drawText(last, right - paint.measureText(last), height - fm.descent, paint);

		// The vertical line crosses both panes at the bar's centre, and the horizontal one sits at
		// the close scaled into the price pane. A flat range puts it at the pane's bottom.
		if (crossVisible && crossIndex >= start && crossIndex < end && crossIndex - start < xs.length) {
			Bar bar = ds.bars[crossIndex];
			float x = xs[crossIndex - start];
			float y = priceBottom;
			if (ds.maxPrice > ds.minPrice) {
				y = (float) (priceBottom - (priceBottom - priceTop) * (bar.close - ds.minPrice)
						/ (ds.maxPrice - ds.minPrice));
			}
			paint.setColor(CROSS_COLOR);
			canvas.drawLine(x, priceTop, x, chartBottom, paint);
			canvas.drawLine(left, y, right, y, paint);
			String time = timeText(bar, ds.period);
			float tw = paint.measureText(time);
			// The time label is centred on the crosshair but clamped between left and right. A 60
			// px label at x 70 with left 60 starts at 60, not 40.
			float tx = Math.max(left, Math.min(right - tw, x - tw / 2));
			paint.setColor(Color.BLACK);
			canvas.drawRect(tx, height - line, tx + tw, height, paint);
			paint.setColor(CROSS_COLOR);
			canvas.drawText(time, tx, height - fm.descent, paint);
		}
	}

	private void drawPriceHead(Canvas canvas, Paint paint, DataSet ds, int i, int decimals, Paint.FontMetrics fm) {
		float x = left;
		float y = -fm.ascent;
		// With the crosshair on, the header shows that bar's open, high, low, close and volume.
		// Otherwise it shows the value of each price line at i.
		if (crossVisible && i >= 0 && ds.bars[i] != null) {
			Bar b = ds.bars[i];
			String text = "开" + format(b.open, decimals) + " 高" + format(b.high, decimals) + " 低"
					+ format(b.low, decimals) + " 收" + format(b.close, decimals) + " 量" + (long) b.volume;
			paint.setColor(TEXT_COLOR);
			canvas.drawText(text, x, y, paint);
			return;
		}
		int[] periods = AppConfig.maPeriods;
		for (int n = 0; n < 3 && periods != null && n < periods.length; n++) {
			double[] values = ds.priceLines[n];
			if (values == null || i < 0 || i >= values.length) {
				continue;
			}
			String text = "MA" + periods[n] + ":" + format(values[i], decimals) + " ";
			paint.setColor(LINE_COLORS[n]);
			canvas.drawText(text, x, y, paint);
			x += paint.measureText(text);
		}
	}

	private void drawSubHead(Canvas canvas, Paint paint, int type, double[][] lines, int i, float y) {
		float x = left;
		String name = indicatorName(type);
		paint.setColor(TEXT_COLOR);
		canvas.drawText(name + " ", x, y, paint);
		x += paint.measureText(name + " ");
		if (lines == null || i < 0) {
			return;
		}
		for (int n = 0; n < lines.length; n++) {
			if (lines[n] == null || i >= lines[n].length) {
				continue;
			}
			// Each value uses 2 decimals and the colour of its line, in line order.
			String text = format(lines[n][i], 2) + " ";
			paint.setColor(LINE_COLORS[n % LINE_COLORS.length]);
			canvas.drawText(text, x, y, paint);
			x += paint.measureText(text);
		}
	}

	/** Date for day and longer bars, else month, day and time. */
	private static String timeText(Bar bar, int period) {
		if (bar == null) {
			return "";
		}
		// The bar's time is decoded into year, month, day, hour and minute fields for formatting.
		DateTimeValue t = new DateTimeValue();
		t.set(bar.time);
		if (period >= 35082) {
			return String.format(Locale.US, "%04d-%02d-%02d", t.year, t.month, t.day);
		}
		return String.format(Locale.US, "%02d-%02d %02d:%02d", t.month, t.day, t.hour, t.minute);
	}
}
