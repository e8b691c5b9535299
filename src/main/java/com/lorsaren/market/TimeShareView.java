/*
 * Renders the minute series and handles crosshair input for the quote view. draw lays out the
 * price and volume panels from the view size and font, and stores the plot edges and slot count in
 * fields. indexAt and xAt map a touch x to a slot and back through those fields, so touch mapping
 * follows the last draw and returns -1 before any draw has set a width. The price axis is
 * symmetric around the series' open. Key steps and touch events update the crosshair fields, which
 * the next draw reads for the header text and the cross lines.
 */
package com.lorsaren.market;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.b.chart.QuoteManager;
import com.b.chart.TrendManager;
import com.garsanex.chart.model.TrendData;
import com.garsanex.model.KeyRecord;
import com.lorsaren.AppLayout;
import com.lorsaren.jinriqihuo.R;

import java.util.Locale;

/**
 * The time-share screen (state 0x8400) of JViewQuote: the day's minute series of the session's
 * TrendManager, drawn as a price line and an average-price line around the base price, with the
 * volume of each minute below. A crosshair follows the touch or the left and right keys.
 */
public class TimeShareView {
	private static final int PRICE_COLOR = Color.WHITE;
	private static final int AVERAGE_COLOR = Color.YELLOW;
	private static final int VALUE_COLOR = 0xFFFF00FF;
	private static final int FRAME_COLOR = 0xFF803030;
	private static final int TEXT_COLOR = 0xFFC0C0C0;
	private static final int CROSS_COLOR = 0xFFE0E0E0;

	/**
	 * The menu ids, the labels and getMenuIcons pair up by position, eight entries each, so
	 * changing one array means changing all three in step.
	 */
	private static final int[] MENU_IDS = { 408, 500, 401, 35072, 36608, 480, 481, 400 };
	private static final String[] MENU_LABELS = { "刷新行情", "商品搜索", "添加自选", "K线图", "成交明细", "F10", "预警", "快速交易" };

	/** Whether the value line (open interest or turnover) is drawn over the volume bars. */
	private static boolean showValues = true;

	public QuoteManager session;
	public JViewQuote view;

	private boolean crossVisible;
	private int crossIndex = -1;
	/**
	 * Crosshair state as it was at touch down, so onTouchUp can tell a tap that should hide the
	 * cross from one that should show it.
	 */
	private boolean crossWasVisible;
	/**
	 * Set once the finger travels more than 4 pixels horizontally from downX; a moved gesture
	 * never toggles the cross on release.
	 */
	private boolean moved;
	private float downX;

	/**
	 * Plot edges and panel bounds in pixels, written by each draw and read by indexAt, xAt and the
	 * drawing helpers; they stay zero until the first draw.
	 */
	private float left;
	private float right;
	private float priceTop;
	private float priceBottom;
	private float subTop;
	private float subBottom;
	/**
	 * Number of horizontal slots from left to right, kept at least 1 so indexAt, xAt and
	 * drawSessionLines never divide by zero.
	 */
	private int slots = 1;

	public TimeShareView(QuoteManager session, JViewQuote view) {
		this.session = session;
		this.view = view;
	}

	public static int[] getMenuIds() {
		// A copy, so callers cannot change the shared array.
		return MENU_IDS.clone();
	}

	public static String[] getMenuLabels() {
		return MENU_LABELS.clone();
	}

	public static int[] getMenuIcons() {
		return new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search, R.drawable.icon_menu_add_sel,
				R.drawable.icon_menu_rise, R.drawable.icon_menu_price, R.drawable.icon_menu_f10,
				R.drawable.icon_menu_warning, R.drawable.icon_menu_token };
	}

	/** Shows the value line over the volume bars. */
	public static void moveUp() {
		// Static, so the choice is shared by every TimeShareView instance and is not cleared by
		// reset.
		showValues = true;
	}

	/** Shows the volume bars alone. */
	public static void moveDown() {
		showValues = false;
	}

	/** Hides the crosshair, for a new product or series. */
	public void reset() {
		crossVisible = false;
		crossIndex = -1;
	}

	public boolean isCrossVisible() {
		return crossVisible;
	}

	public void moveLeft() {
		stepCross(-1);
	}

	public void moveRight() {
		stepCross(1);
	}

	private void stepCross(int step) {
		int count = pointCount();
		if (count <= 0) {
			return;
		}
		// The first step while the cross is hidden lands on the last point whatever the direction;
		// later steps are clamped to 0..count-1, so stepping past either end stays put.
		if (!crossVisible || crossIndex < 0) {
			crossVisible = true;
			crossIndex = count - 1;
		} else {
			crossIndex = Math.max(0, Math.min(count - 1, crossIndex + step));
		}
	}

	public void onTouchDown(float x, float y) {
		downX = x;
		moved = false;
		// Recorded before any change, so onTouchUp judges the tap by the state at touch down.
		crossWasVisible = crossVisible;
		if (crossVisible) {
			crossIndex = indexAt(x);
		}
	}

	public void onTouchMove(float x, float y) {
		// Only horizontal travel counts; vertical drags never set moved.
		if (Math.abs(x - downX) > 4) {
			moved = true;
		}
		if (moved || crossVisible) {
			// A drag shows the cross only when there are points to show.
			crossVisible = pointCount() > 0;
			crossIndex = indexAt(x);
		}
	}

	public void onTouchUp(float x, float y) {
		// A tap without a drag toggles the cross: it hides a cross that was visible at touch down,
		// otherwise shows it at the tapped slot.
		if (!moved) {
			if (crossWasVisible) {
				crossVisible = false;
			} else if (pointCount() > 0) {
				crossVisible = true;
				crossIndex = indexAt(x);
			}
		}
	}

	private TrendManager trend() {
		return session == null ? null : session.trendManager;
	}

	private int pointCount() {
		TrendManager t = trend();
		if (t == null || t.history == null) {
			return 0;
		}
		// Clamped to the closes array length, so count never indexes past that array even if
		// t.count runs ahead of it; a negative count becomes 0.
		return Math.max(0, Math.min(t.count, t.history.closes.length));
	}

	private int indexAt(float x) {
		int count = pointCount();
		if (count <= 0 || right <= left) {
			return -1;
		}
		// Example: left 50, right 450, slots 200, x 151 gives 101*200/400 = 50.5, truncated to
		// slot 50; an x left of the plot gives a negative index, clamped to 0.
		int i = (int) ((x - left) * slots / (right - left));
		return Math.max(0, Math.min(count - 1, i));
	}

	private float xAt(int i) {
		// Centre of slot i: with left 50, right 450 and 200 slots, slot 0 sits at 51 and slot 199
		// at 449.
		return left + (right - left) * (i + 0.5F) / slots;
	}

	private static float yAt(double v, double max, double min, float top, float bottom) {
		// A flat or inverted range puts every value on the bottom edge instead of dividing by
		// zero.
		if (max <= min) {
			return bottom - 1;
		}
		float y = (float) (bottom - (bottom - top) * (v - min) / (max - min));
		// Clamped one pixel inside the panel so lines never touch or cross the frame.
		return Math.max(top + 1, Math.min(bottom - 1, y));
	}

	private int decimals() {
		if (session != null && session.currentQuote != null && session.currentQuote.info != null) {
			return Math.max(0, session.currentQuote.info.decimals);
		}
		// Two decimals when no quote info is loaded.
		return 2;
	}

	private static String format(double v, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", v);
	}

	/** Minute of the day (0..1439) of slot i, walking the product's sessions. */
	private static int minuteOf(KeyRecord route, int i) {
		if (route == null || route.sessions == null) {
			return -1;
		}
		int n = Math.min(route.sessionCount, route.sessions.length);
		int rest = i;
		// Example: sessions 540-690 and 810-900 (150 and 90 minutes); slot 160 skips the first 150
		// and lands at 810+10 = 820, printed as 13:40. Slots beyond the summed length give -1.
		for (int s = 0; s < n; s++) {
			int len = route.sessions[s].end - route.sessions[s].start;
			if (rest < len) {
				// The double modulo wraps minutes that run past midnight, or are negative, into
				// 0..1439.
				return ((route.sessions[s].start + rest) % 1440 + 1440) % 1440;
			}
			// A session whose end is before its start counts as zero minutes.
			rest -= Math.max(len, 0);
		}
		return -1;
	}

	private static String clock(int minute) {
		if (minute < 0) {
			// An unknown minute prints as empty text.
			return "";
		}
		return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
	}

	public void draw(Canvas canvas, Paint paint) {
		if (canvas == null || paint == null) {
			return;
		}
		// Falls back to the app's screen size while the view has no measured size.
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : AppLayout.screenWidth;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : AppLayout.screenHeight;
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setTextSize(AppLayout.fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// One text row plus 2 pixels, used for the top header, the gap above the volume panel and
		// the bottom time labels.
		float line = fm.descent - fm.ascent + 2;
		int decimals = decimals();

		TrendManager t = trend();
		TrendData d = t == null ? null : t.history;
		int count = pointCount();
		// The x axis spans maxCount slots rather than only the points so far, so the line grows
		// left to right; it widens to count if more points than that arrive.
		slots = Math.max(1, t == null ? 1 : Math.max(t.maxCount, count));

		// Side margins sized for a wide price label and percent label; when both leave no room the
		// right margin shrinks to 2 pixels.
		left = paint.measureText("00000.00") + 4;
		right = width - paint.measureText("-00.00%") - 4;
		if (right <= left + 10) {
			right = width - 2;
		}
		priceTop = line;
		float chartBottom = height - line;
		// The price panel takes 65% of the height between the header and the time labels; the
		// volume panel gets the rest after one text row.
		priceBottom = priceTop + (chartBottom - priceTop) * 0.65F;
		subTop = priceBottom + line;
		subBottom = chartBottom;

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(left, priceTop, right, priceBottom, paint);
		canvas.drawRect(left, subTop, right, subBottom, paint);
		float mid = (priceTop + priceBottom) / 2;
		canvas.drawLine(left, mid, right, mid, paint);
		canvas.drawLine(left, (priceTop + mid) / 2, right, (priceTop + mid) / 2, paint);
		canvas.drawLine(left, (mid + priceBottom) / 2, right, (mid + priceBottom) / 2, paint);
		// Frame, quarter lines and session dividers are drawn before the null check, so an empty
		// chart still shows its grid.
		drawSessionLines(canvas, paint, t == null ? null : t.route);
		paint.setStyle(Paint.Style.FILL);

		if (d == null) {
			return;
		}

		// The scale is symmetric around the open: diff is the largest distance of any positive
		// close or average from it. Example: open 100 with values between 97 and 102 gives diff 3,
		// so the axis runs 97..103 and the middle line is the open.
		double base = d.open;
		double diff = 0;
		for (int i = 0; i < count; i++) {
			if (d.closes[i] > 0) {
				diff = Math.max(diff, Math.abs(d.closes[i] - base));
			}
			if (d.highs[i] > 0) {
				diff = Math.max(diff, Math.abs(d.highs[i] - base));
			}
		}
		if (diff == 0) {
			// With no positive points the range falls back to ±1% of the open, or ±1 when the open
			// is not positive.
			diff = base > 0 ? base * 0.01 : 1;
		}
		double max = base + diff;
		double min = base - diff;

		paint.setColor(Color.RED);
		canvas.drawText(format(max, decimals), 2, priceTop - fm.ascent, paint);
		canvas.drawText(percent(max, base), right + 2, priceTop - fm.ascent, paint);
		paint.setColor(TEXT_COLOR);
		canvas.drawText(format(base, decimals), 2, mid + (fm.descent - fm.ascent) / 2 - fm.descent, paint);
		paint.setColor(Color.CYAN);
		canvas.drawText(format(min, decimals), 2, priceBottom - fm.descent, paint);
		canvas.drawText(percent(min, base), right + 2, priceBottom - fm.descent, paint);

		drawLine(canvas, paint, d.closes, count, max, min, PRICE_COLOR);
		drawLine(canvas, paint, d.highs, count, max, min, AVERAGE_COLOR);
		drawVolumes(canvas, paint, d, count);

		paint.setColor(TEXT_COLOR);
		// t is not null here, since d was taken from it.
		if (t.route != null) {
			canvas.drawText(clock(minuteOf(t.route, 0)), left, height - fm.descent, paint);
			// the last slot is the one TimeMath.totalSpan holds past the sessions' minutes
			int last = minuteOf(t.route, slots - 2);
			// Adding one minute turns the start of the final minute into the closing time; -1
			// stays -1 so clock prints nothing.
			String end = clock(last < 0 ? -1 : (last + 1) % 1440);
			canvas.drawText(end, right - paint.measureText(end), height - fm.descent, paint);
		}
		// This label prints the series' maxVol field, while drawVolumes scales the bars by its own
		// maximum over the drawn points.
		canvas.drawText(String.valueOf(d.maxVol), 2, subTop - fm.ascent, paint);

		// Without a cross the header shows the latest point; with no points shown is -1 and the
		// header is skipped.
		int shown = crossVisible && crossIndex >= 0 && crossIndex < count ? crossIndex : count - 1;
		if (shown >= 0) {
			String head = clock(minuteOf(t.route, shown)) + "  价:" + format(d.closes[shown], decimals) + "  均:"
					+ format(d.highs[shown], decimals) + "  " + percent(d.closes[shown], base);
			paint.setColor(TEXT_COLOR);
			canvas.drawText(head, left, priceTop - fm.descent - 1, paint);
			canvas.drawText("量:" + d.volumes[shown], left, subTop - fm.descent - 1, paint);
		}

		// The horizontal cross line sits at the close of the selected minute, not at the touch y.
		if (crossVisible && crossIndex >= 0 && crossIndex < count) {
			float x = xAt(crossIndex);
			float y = yAt(d.closes[crossIndex], max, min, priceTop, priceBottom);
			paint.setColor(CROSS_COLOR);
			canvas.drawLine(x, priceTop, x, subBottom, paint);
			canvas.drawLine(left, y, right, y, paint);
		}
	}

	private static String percent(double v, double base) {
		// No percent for a non-positive base, which also avoids division by zero.
		if (base <= 0) {
			return "";
		}
		return String.format(Locale.US, "%.2f%%", (v - base) * 100 / base);
	}

	private void drawSessionLines(Canvas canvas, Paint paint, KeyRecord route) {
		if (route == null || route.sessions == null) {
			return;
		}
		int n = Math.min(route.sessionCount, route.sessions.length);
		int acc = 0;
		// Dividers go only between sessions, at the running minute total; a total of 0 or one at
		// or past slots would sit on the frame and is skipped.
		for (int s = 0; s < n - 1; s++) {
			acc += Math.max(0, route.sessions[s].end - route.sessions[s].start);
			if (acc > 0 && acc < slots) {
				float x = left + (right - left) * acc / slots;
				canvas.drawLine(x, priceTop, x, subBottom, paint);
			}
		}
	}

	private void drawLine(Canvas canvas, Paint paint, float[] values, int count, double max, double min, int color) {
		paint.setColor(color);
		float px = -1;
		float py = -1;
		for (int i = 0; i < count; i++) {
			// Non-positive values are gaps that break the line, so it never joins across missing
			// minutes.
			if (values[i] <= 0) {
				px = -1;
				continue;
			}
			float x = xAt(i);
			float y = yAt(values[i], max, min, priceTop, priceBottom);
			if (px >= 0) {
				canvas.drawLine(px, py, x, y, paint);
			} else if (count == 1) {
				canvas.drawPoint(x, y, paint);
			}
			px = x;
			py = y;
		}
	}

	private void drawVolumes(Canvas canvas, Paint paint, TrendData d, int count) {
		long maxVol = 0;
		// The range starts inverted, so maxValue >= minValue holds only after at least one
		// positive value; otherwise the value line is skipped.
		double maxValue = -Double.MAX_VALUE;
		double minValue = Double.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			maxVol = Math.max(maxVol, d.volumes[i]);
			if (d.values[i] > 0) {
				maxValue = Math.max(maxValue, d.values[i]);
				minValue = Math.min(minValue, d.values[i]);
			}
		}
		if (maxVol > 0) {
			for (int i = 0; i < count; i++) {
				if (d.volumes[i] <= 0) {
					continue;
				}
				// Each bar compares its close with the previous minute's close, the first minute
				// with the open: red when not lower, cyan when lower.
				boolean up = i == 0 ? d.closes[i] >= d.open : d.closes[i] >= d.closes[i - 1];
				paint.setColor(up ? Color.RED : Color.CYAN);
				float x = xAt(i);
				// Bars scale from 0 to the largest drawn volume, so the tallest bar reaches one
				// pixel below the panel top.
				canvas.drawLine(x, subBottom - 1, x, yAt(d.volumes[i], maxVol, 0, subTop, subBottom), paint);
			}
		}
		if (showValues && maxValue >= minValue) {
			// A single distinct value is widened by ±1 so its line plots mid-panel instead of on
			// the bottom edge.
			if (maxValue == minValue) {
				maxValue += 1;
				minValue -= 1;
			}
			paint.setColor(VALUE_COLOR);
			float px = -1;
			float py = -1;
			for (int i = 0; i < count; i++) {
				if (d.values[i] <= 0) {
					px = -1;
					continue;
				}
				float x = xAt(i);
				float y = yAt(d.values[i], maxValue, minValue, subTop, subBottom);
				if (px >= 0) {
					canvas.drawLine(px, py, x, y, paint);
				}
				px = x;
				py = y;
			}
		}
	}
}
