package com.garsanex.indicator;

import com.garsanex.model.Bar;
import com.garsanex.model.CalcResult;
import com.garsanex.model.DataSet;
import com.garsanex.model.KLineData;

/**
 * Moving averages and the sub-chart indicators of a K-line DataSet, and the merge of a live quote
 * into its last bar. Every line has one value per bar; a slot without a value holds
 * Integer.MAX_VALUE, which the range scan and the drawers skip.
 *
 * Indicator ids and lines: 441 MACD (DIF, DEA, MACD), 442 KDJ (K, D, J), 443 DMA (DIF, AMA),
 * 444 RSI (6, 12), 445 WR (10, 6), 446 BIAS (6, 12, 24), 447 VMACD (DIF, DEA, MACD of volume),
 * 448 TRIX (TRIX, MATRIX), 449 CCI, 450 CR (CR, MA1..MA4), 451 DMI (PDI, MDI, ADX, ADXR),
 * 452 PSY (PSY, PSYMA), 453 ROC (ROC, MAROC), 454 MTM (MTM, MTMMA), 455 OBV (OBV, MAOBV),
 * 456 BRAR (BR, AR), 457 BOLL (MID, UPPER, LOWER), 458 EMV (EMV, MAEMV), 459 VR (VR, MAVR),
 * 460 DPO (DPO, MADPO).
 */
public final class IndicatorCalc {
	private static final double NONE = Integer.MAX_VALUE;

	/** Volume average periods taken from the last calcVolumeAverages call. */
	private static int[] volumePeriods = { 5, 10 };

	private final DataSet dataSet;

	public IndicatorCalc(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	// ---------------------------------------------------------------- live quote

	/**
	 * Merges the live quote into the series. The schedule decides, through
	 * TimeRules.checkSchedule with status as the bar length of the custom minute period, whether
	 * the quote still belongs to the last bar (it is updated), opens a new bar (one is appended, or
	 * with fullLoad and a full page the oldest is dropped) or lies outside the sessions (nothing
	 * changes). The averages are then recomputed; windowReset is 1 when a bar was added while the
	 * window showed the last bar. dataSet.size ends as the bar count.
	 */
	public void applyQuote(int barCount, KLineData data, int isIndex, int endIndex, int pageSize,
			int lastBars, boolean fullLoad, int[] maPeriods, int status, CalcResult schedule) {
		dataSet.windowReset = 0;
		Bar[] bars = dataSet.bars;
		if (data == null || schedule == null || barCount <= 0 || bars == null || bars.length < barCount
				|| bars[barCount - 1] == null) {
			return;
		}

		double price = data.lastPrice;
		if (price <= 0) {
			return;
		}

		double total = data.volume;
		double delta = data.currentVolume;
		// a live quote carries the hhmmss of its last trade; the bars, seconds since 1970
		int time = TimeRules.asSeconds(data.time != 0 ? data.time : data.date);

		Bar last = bars[barCount - 1];
		int result;
		try {
			result = TimeRules.checkSchedule(last.time, time, dataSet, status, schedule);
		} catch (RuntimeException e) {
			return;
		}

		if (result == 2) {
			last.close = price;
			last.lastPrice = price;
			if (last.open <= 0) {
				last.open = price;
			}
			if (price > last.high) {
				last.high = price;
			}
			if (last.low <= 0 || price < last.low) {
				last.low = price;
			}
			if (dataSet.period == 35082) {
				last.volume = total;
			} else {
				last.volume += delta;
			}
			if (isIndex == 0 && data.openInterest > 0) {
				last.position = data.openInterest;
			}
		} else if (result == 1) {
			Bar bar = new Bar();
			bar.time = (int) TimeRules.resultTime;
			bar.open = price;
			bar.high = price;
			bar.low = price;
			bar.close = price;
			bar.lastPrice = price;
			bar.volume = dataSet.period == 35082 ? total : delta;
			bar.position = (isIndex == 0 && data.openInterest > 0) ? data.openInterest : last.position;

			if (fullLoad && pageSize > 0 && barCount >= pageSize) {
				System.arraycopy(bars, 1, bars, 0, barCount - 1);
				bars[barCount - 1] = bar;
			} else {
				Bar[] grown = new Bar[barCount + 1];
				System.arraycopy(bars, 0, grown, 0, barCount);
				grown[barCount] = bar;
				dataSet.bars = grown;
				barCount++;
			}
			if (endIndex >= barCount - 2) {
				dataSet.windowReset = 1;
			}
		} else {
			return;
		}

		dataSet.size = barCount;
		dataSet.lastChange = dataSet.lastClose > 0 ? price - dataSet.lastClose : 0;
		dataSet.lastClose = price;
		dataSet.lastVolume = dataSet.bars[barCount - 1].volume;
		calcPriceAverages(maPeriods);
		calcVolumeAverages(maPeriods);
	}

	// ---------------------------------------------------------------- averages

	/** priceLines[k] is the moving average of the close over periods[k] (up to five lines). */
	public void calcPriceAverages(int[] periods) {
		int n = count();
		double[] close = closes();
		for (int k = 0; k < dataSet.priceLines.length; k++) {
			if (periods != null && k < periods.length && periods[k] > 0) {
				dataSet.priceLines[k] = ma(close, periods[k], length(n));
			} else {
				dataSet.priceLines[k] = empty(length(n));
			}
		}
	}

	/** volumeLines[k] is the moving average of the volume over periods[k] (two lines). */
	public void calcVolumeAverages(int[] periods) {
		if (periods != null && periods.length >= 2 && periods[0] > 0 && periods[1] > 0) {
			volumePeriods = new int[] { periods[0], periods[1] };
		}
		calcVolume();
	}

	/** The volume averages with the periods last given to calcVolumeAverages (5 and 10 at first). */
	public void calcVolume() {
		int n = count();
		double[] volume = volumes();
		for (int k = 0; k < dataSet.volumeLines.length; k++) {
			int period = k < volumePeriods.length ? volumePeriods[k] : 0;
			dataSet.volumeLines[k] = period > 0 ? ma(volume, period, length(n)) : empty(length(n));
		}
	}

	// ---------------------------------------------------------------- indicators

	/** MACD(12, 26, 9): DIF, DEA, MACD = 2 * (DIF - DEA). */
	public void calcMacd() {
		dataSet.type441Lines = macd(closes(), 12, 26, 9, 2.0);
	}

	/** KDJ(9, 3, 3): K, D, J. */
	public void calcKdj() {
		int n = count();
		double[] rsv = rsv(9);
		double[] k = sma(rsv, 3, 1);
		double[] d = sma(k, 3, 1);
		double[] j = new double[n];
		for (int i = 0; i < n; i++) {
			j[i] = (k[i] == NONE || d[i] == NONE) ? NONE : 3 * k[i] - 2 * d[i];
		}
		dataSet.type442Lines = lines(k, d, j);
	}

	/** DMA(10, 50, 10): DIF = MA10 - MA50, AMA = MA(DIF, 10). */
	public void calcDma() {
		double[] close = closes();
		double[] dif = sub(ma(close, 10, count()), ma(close, 50, count()));
		dataSet.type443Lines = lines(dif, ma(dif, 10, count()));
	}

	/** RSI over 6 and 12 bars. */
	public void calcRsi() {
		double[] close = closes();
		dataSet.type444Lines = lines(rsi(close, 6), rsi(close, 12));
	}

	/** WR over 10 and 6 bars. */
	public void calcWr() {
		dataSet.type445Lines = lines(wr(10), wr(6));
	}

	/** BIAS over 6, 12 and 24 bars. */
	public void calcBias() {
		double[] close = closes();
		dataSet.type446Lines = lines(bias(close, 6), bias(close, 12), bias(close, 24));
	}

	/** VMACD(12, 26, 9): MACD of the volume, histogram DIF - DEA. */
	public void calcVmacd() {
		dataSet.type447Lines = macd(volumes(), 12, 26, 9, 1.0);
	}

	/** TRIX(12, 9): TRIX and its 9-bar average. */
	public void calcTrix() {
		int n = count();
		double[] mtr = ema(ema(ema(closes(), 12), 12), 12);
		double[] trix = new double[n];
		for (int i = 0; i < n; i++) {
			trix[i] = (i == 0 || mtr[i] == NONE || mtr[i - 1] == NONE || mtr[i - 1] == 0) ? NONE
					: (mtr[i] - mtr[i - 1]) / mtr[i - 1] * 100;
		}
		dataSet.type448Lines = lines(trix, ma(trix, 9, n));
	}

	/** CCI(14). */
	public void calcCci() {
		int n = count();
		double[] typ = new double[n];
		for (int i = 0; i < n; i++) {
			Bar b = dataSet.bars[i];
			typ[i] = (b.high + b.low + b.close) / 3;
		}
		double[] avg = ma(typ, 14, n);
		double[] cci = new double[n];
		for (int i = 0; i < n; i++) {
			if (avg[i] == NONE) {
				cci[i] = NONE;
				continue;
			}
			double dev = 0;
			for (int j = i - 13; j <= i; j++) {
				dev += Math.abs(typ[j] - avg[i]);
			}
			dev /= 14;
			cci[i] = dev == 0 ? NONE : (typ[i] - avg[i]) / (0.015 * dev);
		}
		dataSet.type449Lines = lines(cci);
	}

	/** CR(26) with its averages over 10, 20, 40 and 62 bars, each shifted back period/2.5+1. */
	public void calcCr() {
		int n = count();
		double[] up = new double[n];
		double[] down = new double[n];
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				up[i] = NONE;
				down[i] = NONE;
				continue;
			}
			Bar b = dataSet.bars[i];
			Bar p = dataSet.bars[i - 1];
			double mid = (p.high + p.low) / 2;
			up[i] = Math.max(0, b.high - mid);
			down[i] = Math.max(0, mid - b.low);
		}
		double[] cr = ratio(sum(up, 26), sum(down, 26), 100);
		dataSet.type450Lines = lines(cr, ref(ma(cr, 10, n), 5), ref(ma(cr, 20, n), 9), ref(ma(cr, 40, n), 17),
				ref(ma(cr, 62, n), 25));
	}

	/** DMI(14, 6): PDI, MDI, ADX, ADXR. */
	public void calcDmi() {
		int n = count();
		double[] tr = new double[n];
		double[] dmp = new double[n];
		double[] dmm = new double[n];
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				tr[i] = NONE;
				dmp[i] = NONE;
				dmm[i] = NONE;
				continue;
			}
			Bar b = dataSet.bars[i];
			Bar p = dataSet.bars[i - 1];
			tr[i] = Math.max(Math.max(b.high - b.low, Math.abs(b.high - p.close)), Math.abs(b.low - p.close));
			double hd = b.high - p.high;
			double ld = p.low - b.low;
			dmp[i] = (hd > 0 && hd > ld) ? hd : 0;
			dmm[i] = (ld > 0 && ld > hd) ? ld : 0;
		}
		double[] trSum = sum(tr, 14);
		double[] pdi = ratio(sum(dmp, 14), trSum, 100);
		double[] mdi = ratio(sum(dmm, 14), trSum, 100);
		double[] dx = new double[n];
		for (int i = 0; i < n; i++) {
			dx[i] = (pdi[i] == NONE || mdi[i] == NONE || pdi[i] + mdi[i] == 0) ? NONE
					: Math.abs(mdi[i] - pdi[i]) / (mdi[i] + pdi[i]) * 100;
		}
		double[] adx = ma(dx, 6, n);
		double[] adxPrev = ref(adx, 6);
		double[] adxr = new double[n];
		for (int i = 0; i < n; i++) {
			adxr[i] = (adx[i] == NONE || adxPrev[i] == NONE) ? NONE : (adx[i] + adxPrev[i]) / 2;
		}
		dataSet.type451Lines = lines(pdi, mdi, adx, adxr);
	}

	/** PSY(12, 6): share of rising bars and its average. */
	public void calcPsy() {
		int n = count();
		double[] close = closes();
		double[] rise = new double[n];
		for (int i = 0; i < n; i++) {
			rise[i] = i == 0 ? NONE : (close[i] > close[i - 1] ? 1 : 0);
		}
		double[] psy = sum(rise, 12);
		for (int i = 0; i < n; i++) {
			if (psy[i] != NONE) {
				psy[i] = psy[i] / 12 * 100;
			}
		}
		dataSet.type452Lines = lines(psy, ma(psy, 6, n));
	}

	/** ROC(12, 6). */
	public void calcRoc() {
		int n = count();
		double[] close = closes();
		double[] prev = ref(close, 12);
		double[] roc = new double[n];
		for (int i = 0; i < n; i++) {
			roc[i] = (prev[i] == NONE || prev[i] == 0) ? NONE : 100 * (close[i] - prev[i]) / prev[i];
		}
		dataSet.type453Lines = lines(roc, ma(roc, 6, n));
	}

	/** MTM(12, 6). */
	public void calcMtm() {
		int n = count();
		double[] close = closes();
		double[] mtm = sub(close, ref(close, 12));
		dataSet.type454Lines = lines(mtm, ma(mtm, 6, n));
	}

	/** OBV and its 30-bar average. */
	public void calcObv() {
		int n = count();
		double[] close = closes();
		double[] obv = new double[n];
		double acc = 0;
		for (int i = 0; i < n; i++) {
			double v = dataSet.bars[i].volume;
			if (i > 0) {
				if (close[i] > close[i - 1]) {
					acc += v;
				} else if (close[i] < close[i - 1]) {
					acc -= v;
				}
			}
			obv[i] = acc;
		}
		dataSet.type455Lines = lines(obv, ma(obv, 30, n));
	}

	/** BRAR(26): BR, AR. */
	public void calcBrar() {
		int n = count();
		double[] brUp = new double[n];
		double[] brDown = new double[n];
		double[] arUp = new double[n];
		double[] arDown = new double[n];
		for (int i = 0; i < n; i++) {
			Bar b = dataSet.bars[i];
			arUp[i] = b.high - b.open;
			arDown[i] = b.open - b.low;
			if (i == 0) {
				brUp[i] = NONE;
				brDown[i] = NONE;
			} else {
				double pc = dataSet.bars[i - 1].close;
				brUp[i] = Math.max(0, b.high - pc);
				brDown[i] = Math.max(0, pc - b.low);
			}
		}
		dataSet.type456Lines = lines(ratio(sum(brUp, 26), sum(brDown, 26), 100),
				ratio(sum(arUp, 26), sum(arDown, 26), 100));
	}

	/** BOLL(20, 2): middle, upper and lower band, on the price scale. */
	public void calcBoll() {
		int n = count();
		double[] close = closes();
		double[] mid = ma(close, 20, n);
		double[] upper = new double[n];
		double[] lower = new double[n];
		for (int i = 0; i < n; i++) {
			if (mid[i] == NONE) {
				upper[i] = NONE;
				lower[i] = NONE;
				continue;
			}
			double var = 0;
			for (int j = i - 19; j <= i; j++) {
				var += (close[j] - mid[i]) * (close[j] - mid[i]);
			}
			double std = Math.sqrt(var / 19);
			upper[i] = mid[i] + 2 * std;
			lower[i] = mid[i] - 2 * std;
		}
		dataSet.type457Lines = lines(mid, upper, lower);
	}

	/** EMV(14, 9): EMV and its average. */
	public void calcEmv() {
		int n = count();
		double[] volume = volumes();
		double[] range = new double[n];
		for (int i = 0; i < n; i++) {
			range[i] = dataSet.bars[i].high - dataSet.bars[i].low;
		}
		double[] volAvg = ma(volume, 14, n);
		double[] rangeAvg = ma(range, 14, n);
		double[] raw = new double[n];
		for (int i = 0; i < n; i++) {
			Bar b = dataSet.bars[i];
			double hl = b.high + b.low;
			if (i == 0 || volAvg[i] == NONE || rangeAvg[i] == NONE || volume[i] == 0 || hl == 0
					|| rangeAvg[i] == 0) {
				raw[i] = NONE;
				continue;
			}
			Bar p = dataSet.bars[i - 1];
			double mid = 100 * (hl - (p.high + p.low)) / hl;
			raw[i] = mid * (volAvg[i] / volume[i]) * range[i] / rangeAvg[i];
		}
		double[] emv = ma(raw, 14, n);
		dataSet.type458Lines = lines(emv, ma(emv, 9, n));
	}

	/** VR(26, 6): volume of rising against falling bars, and its average. */
	public void calcVr() {
		int n = count();
		double[] close = closes();
		double[] th = new double[n];
		double[] tl = new double[n];
		double[] tq = new double[n];
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				th[i] = NONE;
				tl[i] = NONE;
				tq[i] = NONE;
				continue;
			}
			double v = dataSet.bars[i].volume;
			th[i] = close[i] > close[i - 1] ? v : 0;
			tl[i] = close[i] < close[i - 1] ? v : 0;
			tq[i] = close[i] == close[i - 1] ? v : 0;
		}
		double[] sh = sum(th, 26);
		double[] sl = sum(tl, 26);
		double[] sq = sum(tq, 26);
		double[] vr = new double[n];
		for (int i = 0; i < n; i++) {
			double den = sl[i] * 2 + sq[i];
			vr[i] = (sh[i] == NONE || den == 0) ? NONE : 100 * (sh[i] * 2 + sq[i]) / den;
		}
		dataSet.type459Lines = lines(vr, ma(vr, 6, n));
	}

	/** DPO(20, 6): close less the 20-bar average of 11 bars before, and its average. */
	public void calcDpo() {
		int n = count();
		double[] close = closes();
		double[] dpo = sub(close, ref(ma(close, 20, n), 11));
		dataSet.type460Lines = lines(dpo, ma(dpo, 6, n));
	}

	// ---------------------------------------------------------------- helpers

	/** Bars held: dataSet.size, limited to the non-null bars at the front. */
	private int count() {
		Bar[] bars = dataSet.bars;
		if (bars == null) {
			return 0;
		}
		int n = Math.min(dataSet.size, bars.length);
		for (int i = 0; i < n; i++) {
			if (bars[i] == null) {
				return i;
			}
		}
		return Math.max(n, 0);
	}

	/** Line length: at least the bar array's, so lines stay index-aligned with the bars. */
	private int length(int n) {
		return dataSet.bars == null ? n : Math.max(n, dataSet.bars.length);
	}

	private double[] closes() {
		int n = count();
		double[] out = new double[n];
		for (int i = 0; i < n; i++) {
			out[i] = dataSet.bars[i].close;
		}
		return out;
	}

	private double[] volumes() {
		int n = count();
		double[] out = new double[n];
		for (int i = 0; i < n; i++) {
			out[i] = dataSet.bars[i].volume;
		}
		return out;
	}

	private static double[] empty(int length) {
		double[] out = new double[length];
		java.util.Arrays.fill(out, NONE);
		return out;
	}

	/** Copies the given lines into a line set sized to the bar array. */
	private double[][] lines(double[]... src) {
		int len = length(count());
		double[][] out = new double[src.length][];
		for (int k = 0; k < src.length; k++) {
			out[k] = empty(len);
			System.arraycopy(src[k], 0, out[k], 0, Math.min(src[k].length, len));
		}
		return out;
	}

	/** Simple moving average; the first period-1 slots and any window with a gap have none. */
	private static double[] ma(double[] src, int period, int length) {
		double[] out = empty(Math.max(length, src.length));
		if (period <= 0) {
			return out;
		}
		double acc = 0;
		int valid = 0;
		for (int i = 0; i < src.length; i++) {
			if (src[i] == NONE) {
				acc = 0;
				valid = 0;
				continue;
			}
			acc += src[i];
			valid++;
			if (valid > period) {
				acc -= src[i - period];
				valid = period;
			}
			if (valid == period) {
				out[i] = acc / period;
			}
		}
		return out;
	}

	/** Exponential average, 2 / (period + 1) weight, starting at the first value. */
	private static double[] ema(double[] src, int period) {
		return sma(src, period + 1, 2);
	}

	/** Weighted average y = (m * x + (n - m) * y') / n, starting at the first value. */
	private static double[] sma(double[] src, int n, int m) {
		double[] out = empty(src.length);
		double prev = NONE;
		for (int i = 0; i < src.length; i++) {
			if (src[i] == NONE) {
				continue;
			}
			prev = prev == NONE ? src[i] : (m * src[i] + (n - m) * prev) / n;
			out[i] = prev;
		}
		return out;
	}

	/** Sum over the last period slots; none until the window is full of values. */
	private static double[] sum(double[] src, int period) {
		double[] out = empty(src.length);
		for (int i = period - 1; i < src.length; i++) {
			double acc = 0;
			boolean ok = true;
			for (int j = i - period + 1; j <= i; j++) {
				if (src[j] == NONE) {
					ok = false;
					break;
				}
				acc += src[j];
			}
			if (ok) {
				out[i] = acc;
			}
		}
		return out;
	}

	/** The value shift bars before. */
	private static double[] ref(double[] src, int shift) {
		double[] out = empty(src.length);
		for (int i = shift; i < src.length; i++) {
			out[i] = src[i - shift];
		}
		return out;
	}

	private static double[] sub(double[] a, double[] b) {
		int n = Math.min(a.length, b.length);
		double[] out = empty(n);
		for (int i = 0; i < n; i++) {
			if (a[i] != NONE && b[i] != NONE) {
				out[i] = a[i] - b[i];
			}
		}
		return out;
	}

	/** scale * a / b, none where b is 0. */
	private static double[] ratio(double[] a, double[] b, double scale) {
		int n = Math.min(a.length, b.length);
		double[] out = empty(n);
		for (int i = 0; i < n; i++) {
			if (a[i] != NONE && b[i] != NONE && b[i] != 0) {
				out[i] = scale * a[i] / b[i];
			}
		}
		return out;
	}

	private double[][] macd(double[] src, int fast, int slow, int signal, double factor) {
		double[] dif = sub(ema(src, fast), ema(src, slow));
		double[] dea = ema(dif, signal);
		double[] bar = sub(dif, dea);
		for (int i = 0; i < bar.length; i++) {
			if (bar[i] != NONE) {
				bar[i] *= factor;
			}
		}
		return lines(dif, dea, bar);
	}

	/** Raw stochastic value over period bars. */
	private double[] rsv(int period) {
		return stochastic(period, false);
	}

	private double[] wr(int period) {
		return stochastic(period, true);
	}

	/**
	 * Where the close stands in the high-low range of the last period bars, in percent: from the
	 * low up (RSV), or from the high down (williams, WR); 50 where the range is empty.
	 */
	private double[] stochastic(int period, boolean williams) {
		int n = count();
		double[] out = empty(n);
		for (int i = period - 1; i < n; i++) {
			double high = -Double.MAX_VALUE;
			double low = Double.MAX_VALUE;
			for (int j = i - period + 1; j <= i; j++) {
				high = Math.max(high, dataSet.bars[j].high);
				low = Math.min(low, dataSet.bars[j].low);
			}
			double close = dataSet.bars[i].close;
			out[i] = high == low ? 50 : (williams ? high - close : close - low) / (high - low) * 100;
		}
		return out;
	}

	private static double[] rsi(double[] close, int period) {
		int n = close.length;
		double[] up = empty(n);
		double[] all = empty(n);
		for (int i = 1; i < n; i++) {
			double d = close[i] - close[i - 1];
			up[i] = Math.max(d, 0);
			all[i] = Math.abs(d);
		}
		double[] su = sma(up, period, 1);
		double[] sa = sma(all, period, 1);
		double[] out = empty(n);
		for (int i = period; i < n; i++) {
			if (su[i] != NONE && sa[i] != NONE) {
				out[i] = sa[i] == 0 ? 50 : su[i] / sa[i] * 100;
			}
		}
		return out;
	}

	private static double[] bias(double[] close, int period) {
		double[] avg = ma(close, period, close.length);
		double[] out = empty(close.length);
		for (int i = 0; i < close.length; i++) {
			if (avg[i] != NONE && avg[i] != 0) {
				out[i] = (close[i] - avg[i]) / avg[i] * 100;
			}
		}
		return out;
	}
}
