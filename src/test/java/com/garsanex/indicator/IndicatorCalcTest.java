package com.garsanex.indicator;

import static org.junit.Assert.assertEquals;

import com.garsanex.model.Bar;
import com.garsanex.model.CalcResult;
import com.garsanex.model.DataSet;
import com.garsanex.model.KLineData;
import com.garsanex.model.TimeSpan;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;

/** Each indicator on a short series whose values can be worked out by hand. */
public class IndicatorCalcTest {
	private static final double NONE = Integer.MAX_VALUE;
	private static final double EPS = 1e-6;

	private static Bar bar(double open, double high, double low, double close, double volume) {
		Bar b = new Bar();
		b.open = open;
		b.high = high;
		b.low = low;
		b.close = close;
		b.volume = volume;
		return b;
	}

	private static DataSet of(Bar... bars) {
		DataSet ds = new DataSet();
		ds.bars = bars;
		ds.size = bars.length;
		return ds;
	}

	/** Closes as given; open, high and low equal the close; volume is ten times the close. */
	private static DataSet closes(double... closes) {
		Bar[] bars = new Bar[closes.length];
		for (int i = 0; i < closes.length; i++) {
			bars[i] = bar(closes[i], closes[i], closes[i], closes[i], 10 * closes[i]);
		}
		return of(bars);
	}

	/** n bars with close 100 + i, open close - 1, high close + 2, low close - 2 and volume 100. */
	private static DataSet rising(int n) {
		Bar[] bars = new Bar[n];
		for (int i = 0; i < n; i++) {
			double c = 100 + i;
			bars[i] = bar(c - 1, c + 2, c - 2, c, 100);
		}
		return of(bars);
	}

	/** n closes alternating 10, 11, 10, …; a rise trades 200, a fall 100. */
	private static DataSet zigzag(int n) {
		Bar[] bars = new Bar[n];
		for (int i = 0; i < n; i++) {
			double c = 10 + i % 2;
			bars[i] = bar(c, c, c, c, i % 2 == 1 ? 200 : 100);
		}
		return of(bars);
	}

	private static void assertLine(double[] line, int index, double expected) {
		assertEquals("slot " + index, expected, line[index], EPS);
	}

	@Test
	public void movingAveragesOfCloseAndVolume() {
		DataSet ds = closes(1, 2, 3, 4, 5, 6);
		IndicatorCalc calc = new IndicatorCalc(ds);

		calc.calcPriceAverages(new int[] { 2, 3, 0, 0, 0 });
		calc.calcVolumeAverages(new int[] { 2, 3 });

		assertLine(ds.priceLines[0], 0, NONE);
		assertLine(ds.priceLines[0], 1, 1.5);
		assertLine(ds.priceLines[0], 5, 5.5);
		assertLine(ds.priceLines[1], 1, NONE);
		assertLine(ds.priceLines[1], 2, 2);
		assertLine(ds.priceLines[2], 5, NONE);
		// volumes 10..60
		assertLine(ds.volumeLines[0], 1, 15);
		assertLine(ds.volumeLines[1], 5, 50);
	}

	@Test
	public void exponentialFamily() {
		// Closes 10, 13: EMA12 = (2*13 + 11*10)/13 = 136/13, EMA26 = (2*13 + 25*10)/27 = 276/27,
		// so DIF = 84/351, DEA = 2*DIF/10 and MACD = 2*(DIF - DEA) = 1.6*DIF.
		DataSet ds = closes(10, 13);
		IndicatorCalc calc = new IndicatorCalc(ds);
		calc.calcMacd();
		double dif = 84.0 / 351;
		assertLine(ds.type441Lines[0], 0, 0);
		assertLine(ds.type441Lines[0], 1, dif);
		assertLine(ds.type441Lines[1], 1, 0.2 * dif);
		assertLine(ds.type441Lines[2], 1, 1.6 * dif);

		// VMACD: the same on the volumes 100, 130, histogram DIF - DEA.
		calc.calcVmacd();
		assertLine(ds.type447Lines[0], 1, 10 * dif);
		assertLine(ds.type447Lines[2], 1, 8 * dif);

		// TRIX: the triple EMA12 is 136/13, 1702/169, 21994/2197 in turn, so TRIX =
		// (21994/2197 - 10)/10*100 = 240/2197.
		calc.calcTrix();
		assertLine(ds.type448Lines[0], 0, NONE);
		assertLine(ds.type448Lines[0], 1, 240.0 / 2197);

		// DMA on closes 100 + i: MA10 - MA50 = 20 once MA50 exists (bar 49), AMA = MA10 of that.
		ds = rising(60);
		calc = new IndicatorCalc(ds);
		calc.calcDma();
		assertLine(ds.type443Lines[0], 48, NONE);
		assertLine(ds.type443Lines[0], 49, 20);
		assertLine(ds.type443Lines[1], 57, NONE);
		assertLine(ds.type443Lines[1], 58, 20);
	}

	@Test
	public void oscillators() {
		// KDJ and WR: high 20 and low 10 throughout, close 15 up to bar 8 and 18 at bar 9.
		Bar[] bars = new Bar[10];
		for (int i = 0; i < 10; i++) {
			bars[i] = bar(15, 20, 10, i == 9 ? 18 : 15, 100);
		}
		DataSet ds = of(bars);
		IndicatorCalc calc = new IndicatorCalc(ds);
		calc.calcKdj();
		// RSV is 50 at bar 8 (K = D = J = 50), then 80: K = (80 + 2*50)/3 = 60,
		// D = (60 + 2*50)/3 = 160/3, J = 3K - 2D = 220/3.
		assertLine(ds.type442Lines[0], 7, NONE);
		assertLine(ds.type442Lines[2], 8, 50);
		assertLine(ds.type442Lines[0], 9, 60);
		assertLine(ds.type442Lines[1], 9, 160.0 / 3);
		assertLine(ds.type442Lines[2], 9, 220.0 / 3);
		calc.calcWr();
		assertLine(ds.type445Lines[0], 8, NONE);
		assertLine(ds.type445Lines[1], 8, 50);
		assertLine(ds.type445Lines[0], 9, 20);

		// Zigzag 10, 11, 10, …: every change is 1, the rises are at odd bars.
		ds = zigzag(13);
		calc = new IndicatorCalc(ds);
		calc.calcRsi();
		// RSI6: the average of the rises runs 1, 5/6, 31/36, 155/216, 991/1296, 4955/7776 while
		// the average of all changes stays 1.
		assertLine(ds.type444Lines[0], 5, NONE);
		assertLine(ds.type444Lines[0], 6, 100 * 4955.0 / 7776);
		calc.calcBias();
		// BIAS6: MA6 is 10.5, close 11 at bar 5 and 10 at bar 6.
		assertLine(ds.type446Lines[0], 5, 100 * 0.5 / 10.5);
		assertLine(ds.type446Lines[0], 6, -100 * 0.5 / 10.5);
		assertLine(ds.type446Lines[2], 12, NONE);
		calc.calcPsy();
		// PSY12: 6 rises in 12 changes.
		assertLine(ds.type452Lines[0], 11, NONE);
		assertLine(ds.type452Lines[0], 12, 50);

		// CCI14 on typical prices 1..14: MA 7.5, mean deviation 3.5, (14 - 7.5)/(0.015*3.5).
		ds = closes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
		new IndicatorCalc(ds).calcCci();
		assertLine(ds.type449Lines[0], 12, NONE);
		assertLine(ds.type449Lines[0], 13, 6.5 / 0.0525);
	}

	@Test
	public void momentumAndVolume() {
		// Closes 100 + i: MTM12 = 12, ROC12 = 100*12/REF(C,12).
		DataSet ds = rising(20);
		IndicatorCalc calc = new IndicatorCalc(ds);
		calc.calcRoc();
		calc.calcMtm();
		assertLine(ds.type453Lines[0], 11, NONE);
		assertLine(ds.type453Lines[0], 12, 12);
		assertLine(ds.type453Lines[0], 13, 1200.0 / 101);
		assertLine(ds.type454Lines[0], 12, 12);
		assertLine(ds.type454Lines[1], 16, NONE);
		assertLine(ds.type454Lines[1], 17, 12);

		// OBV: closes 10, 11, 10, 10, 12 trading 100..500.
		ds = of(bar(10, 10, 10, 10, 100), bar(11, 11, 11, 11, 200), bar(10, 10, 10, 10, 300),
				bar(10, 10, 10, 10, 400), bar(12, 12, 12, 12, 500));
		new IndicatorCalc(ds).calcObv();
		double[] obv = ds.type455Lines[0];
		double[] expected = { 0, 200, -100, -100, 400 };
		for (int i = 0; i < expected.length; i++) {
			assertLine(obv, i, expected[i]);
		}

		// VR26 on the zigzag: 13 rises of 200 and 13 falls of 100 in every window,
		// 100*(2*2600)/(2*1300) = 200.
		ds = zigzag(32);
		new IndicatorCalc(ds).calcVr();
		assertLine(ds.type459Lines[0], 25, NONE);
		assertLine(ds.type459Lines[0], 26, 200);
		assertLine(ds.type459Lines[1], 31, 200);
	}

	@Test
	public void trendAndBandIndicators() {
		// Closes 100 + i with open c-1, high c+2, low c-2: each bar rises 3 above the previous
		// close (or mid) and falls 1 below it, and each high and low is 1 above the previous.
		DataSet ds = rising(60);
		IndicatorCalc calc = new IndicatorCalc(ds);

		calc.calcBrar();
		// BR needs the previous close, so its first full 26-bar window ends at bar 26; AR at 25.
		assertLine(ds.type456Lines[0], 25, NONE);
		assertLine(ds.type456Lines[0], 26, 300);
		assertLine(ds.type456Lines[1], 24, NONE);
		assertLine(ds.type456Lines[1], 25, 300);

		calc.calcCr();
		// CR = 3/1 from bar 26; MA1 = REF(MA(CR,10),5) from bar 40.
		assertLine(ds.type450Lines[0], 26, 300);
		assertLine(ds.type450Lines[1], 39, NONE);
		assertLine(ds.type450Lines[1], 40, 300);

		calc.calcDmi();
		// TR 4, +DM 1, -DM 0: PDI = 14/56*100 = 25, MDI 0, DX = ADX = ADXR = 100.
		assertLine(ds.type451Lines[0], 13, NONE);
		assertLine(ds.type451Lines[0], 14, 25);
		assertLine(ds.type451Lines[1], 14, 0);
		assertLine(ds.type451Lines[2], 18, NONE);
		assertLine(ds.type451Lines[2], 19, 100);
		assertLine(ds.type451Lines[3], 24, NONE);
		assertLine(ds.type451Lines[3], 25, 100);

		calc.calcBoll();
		// BOLL at bar 19: closes 100..119, MID 109.5, sample variance 665/19 = 35.
		assertLine(ds.type457Lines[0], 18, NONE);
		assertLine(ds.type457Lines[0], 19, 109.5);
		assertLine(ds.type457Lines[1], 19, 109.5 + 2 * Math.sqrt(35));
		assertLine(ds.type457Lines[2], 19, 109.5 - 2 * Math.sqrt(35));

		calc.calcDpo();
		// DPO = C - REF(MA20, 11) = (100 + i) - (100 + i - 11 - 9.5) = 20.5 from bar 30.
		assertLine(ds.type460Lines[0], 29, NONE);
		assertLine(ds.type460Lines[0], 30, 20.5);
		assertLine(ds.type460Lines[1], 35, 20.5);

		// EMV: H+L grows by a tenth a bar with H-L fixed at 4 and a fixed volume, so every raw
		// value is 100*(1 - 1/1.1) = 100/11 and so is its 14-bar average.
		Bar[] bars = new Bar[40];
		for (int i = 0; i < bars.length; i++) {
			double m = 100 * Math.pow(1.1, i);
			bars[i] = bar(m, m + 2, m - 2, m, 100);
		}
		ds = of(bars);
		new IndicatorCalc(ds).calcEmv();
		assertLine(ds.type458Lines[0], 25, NONE);
		assertLine(ds.type458Lines[0], 26, 100.0 / 11);
		assertLine(ds.type458Lines[1], 34, 100.0 / 11);
	}

	private static int at(int hour, int minute) {
		return (int) LocalDateTime.of(2024, 1, 2, hour, minute).toEpochSecond(ZoneOffset.UTC);
	}

	@Test
	public void liveQuoteJoinsTheFiveMinuteBarOrOpensTheNext() {
		CalcResult day = new CalcResult();
		day.dayStart = at(0, 0);
		day.dayEnd = at(23, 59);
		day.openTime = at(9, 0);
		day.closeTime = at(11, 30);
		day.sessions = new TimeSpan[] { new TimeSpan() };
		day.sessions[0].start = at(9, 0);
		day.sessions[0].end = at(11, 30);

		Bar first = bar(100, 101, 99, 100, 10);
		first.time = at(9, 0);
		Bar second = bar(100, 102, 100, 101, 10);
		second.time = at(9, 5);
		DataSet ds = of(first, second);
		ds.period = 35074;
		IndicatorCalc calc = new IndicatorCalc(ds);
		int[] ma = { 2, 0, 0, 0, 0 };

		KLineData quote = new KLineData();
		quote.lastPrice = 103;
		quote.currentVolume = 4;
		quote.time = at(9, 7);
		calc.applyQuote(2, quote, 0, 1, 0, 0, false, ma, 0, day);
		assertEquals(2, ds.size);
		assertEquals(103, ds.bars[1].high, EPS);
		assertEquals(103, ds.bars[1].close, EPS);
		assertEquals(14, ds.bars[1].volume, EPS);
		assertEquals(0, ds.windowReset);
		assertLine(ds.priceLines[0], 1, 101.5);

		quote.lastPrice = 98;
		quote.currentVolume = 3;
		quote.time = at(9, 11);
		calc.applyQuote(2, quote, 0, 1, 0, 0, false, ma, 0, day);
		assertEquals(3, ds.size);
		assertEquals(at(9, 10), ds.bars[2].time);
		assertEquals(98, ds.bars[2].open, EPS);
		assertEquals(3, ds.bars[2].volume, EPS);
		assertEquals(1, ds.windowReset);
		assertLine(ds.priceLines[0], 2, 100.5);
	}
}
