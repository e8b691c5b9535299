/*
 * Keeps the bar series and indicator ranges for one quote's K-line chart in a DataSet, which the
 * chart reads through getDataSet. Data comes in two ways. loadFromCache restores a DataSet, window
 * and ranges that saveToCache stored, and may ask the host for newer bars. onPacket merges bar
 * slices (commands 150 and 156) into the held bars by prepending or appending, then runs
 * prepareBars, updateWindow and the range methods, and applies live updates (250, 153) to
 * host.currentQuote. The visible window startIndex..endIndex drives refreshRange and scanRange,
 * and ColumnDefs.currentType picks the indicator through requestByType and calcRangeByType. reset,
 * through setDataSource, fills cacheData, periodConfig, calcResult and maxSpan for the other
 * paths; loadFromCache, saveToCache and the body of onPacket lock the controller.
 */
package com.b.chart;

import android.util.Log;

import com.common.AppConfig;
import com.common.Codec;
import com.common.DateTimeValue;
import com.garsanex.cache.CacheEntry;
import com.garsanex.cache.CacheManager;
import com.garsanex.indicator.IndicatorCalc;
import com.garsanex.indicator.TimeRules;
import com.garsanex.model.Bar;
import com.garsanex.model.Callback;
import com.garsanex.model.CalcResult;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.DataSet;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.ExtendedHeader;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KLineHeader;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ListHeader;
import com.garsanex.model.ListItem;
import com.garsanex.model.PacketEntry;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.RawBar;
import com.garsanex.model.Settings;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Each controller is tied to one QuoteManager for its whole life. Building one replaces
 * host.currentQuote with an empty KLineData, so the quote the host held before is dropped.
 */
public final class KLineController {
    public QuoteManager host;
    /**
     * Quote whose code filters every incoming packet in onPacket. reset makes it a copy of
     * host.currentQuote, loadFromCache points it at the caller's own KLineData, and saveToCache
     * creates it when it is null.
     */
    public KLineData cacheData;
    /**
     * Holds the bars, the indicator line arrays and the price, sub-chart and position ranges.
     * reset and loadFromCache replace the whole object, while onPacket and prepareBars replace the
     * arrays inside it.
     */
    private DataSet dataSet;
    /**
     * Only passed on to IndicatorCalc.applyQuote; the constructor and reset set it to false.
     */
    private boolean fullLoad;
    /**
     * Starts at 10. onPacket sets it to the merged bar count and applyCache sets it to
     * dataSet.size, so the later barCount > pageSize test in onPacket does not hold.
     */
    public int pageSize;
    /**
     * Adjusted key record from setDataSource. loadFromCache reads its session bounds and
     * applyCache reads its type, so setDataSource must have run before either of them.
     */
    public KeyRecord periodConfig;
    /**
     * Number of bars held after merging. The next bar slice counts from it, with the boundary bar
     * counted only once.
     */
    public int barCount;
    /**
     * Window width used by the non-tail case of updateWindow; loadFromCache sets it from the
     * cached window, so 40..69 gives 30.
     */
    public int visibleCount;
    /**
     * Gates live updates: onPacket drops command 250 while this is false. It becomes true after a
     * handled bar slice or any 153 packet, and false when loadFromCache asks for bars newer than
     * the cache.
     */
    public boolean dataReady = false;
    /**
     * refreshRange stores the inclusive width endIndex - startIndex + 1 here.
     */
    public int visibleRows;
    /**
     * Merged count recorded by the 150 branch of onPacket. updateWindow compares barCount with it
     * to choose the tail window and, with keepInRange, to clamp the window's end.
     */
    public int totalBars = 0;
    public int lastBars = 0;
    public int cursor = 0;
    /**
     * Largest value in AppConfig.spans, recomputed by reset; updateWindow adds it to both ends of
     * the window.
     */
    public int maxSpan = 0;
    /**
     * startIndex and endIndex bound the visible bars inclusively. Start 0 with end -1 is the empty
     * window, in which scanRange finds nothing and refreshRange scans no bars.
     */
    public int startIndex = 0;
    public int endIndex = -1;
    /**
     * Sub-chart range that saveToCache writes into the cache entry and loadFromCache restores.
     * applyRange, prepareBars, refreshRange and calcRangeByType keep it in step with
     * dataSet.subMax and subMin.
     */
    private double topValue = 0;
    private double bottomValue = 0;
    /**
     * While true, updateWindow leaves the window where it is. saveToCache sets it from host.state,
     * and a cache miss in loadFromCache clears it.
     */
    public boolean frozen = false;
    /**
     * While true, hasCache reports no cache even when both cached parts exist; loadFromCache
     * clears it on a miss.
     */
    public boolean noCache = false;
    /**
     * Set when a bar slice carries no bars, and cleared when a slice carries at least one.
     */
    public boolean emptyFlag = false;
    /**
     * Schedule chosen by setDataSource. applyCache hands it to applyQuote, and its closeTime gives
     * tradeTime.
     */
    private CalcResult calcResult = null;
    /**
     * Date taken from calcResult.closeTime through DateTimeValue.toDate, and passed with every
     * query that loadFromCache sends.
     */
    public int tradeTime = 0;
    /** Number of indicators chosen for the sub-chart (IndicatorChartView.selectedIndicators). */
    public int indicatorCount = 0;
    /** True while the K-line screen is shown; the views clear it when they leave it. */
    public boolean active = false;

    /**
     * Starts with pageSize 10 and the empty window 0..-1. The packet paths read cacheData, which
     * only reset, loadFromCache or saveToCache set; loadFromCache calls reset itself.
     */
    public KLineController(QuoteManager host) {
        this.host = host;
        this.pageSize = 10;
        this.fullLoad = false;
        this.startIndex = 0;
        this.endIndex = -1;
        this.host.currentQuote = new KLineData();
        this.dataSet = null;
        this.dataSet = new DataSet();
        this.cursor = 0;
    }

    /**
     * Takes the {max, min} pair from scanRange and stores it both as the dataSet's sub range and
     * as the saved top and bottom values. When scanRange found nothing, its starting pair is
     * stored unchanged.
     */
    private void applyRange(double[] range) {
        dataSet.subMax = range[0];
        dataSet.subMin = range[1];
        topValue = dataSet.subMax;
        bottomValue = dataSet.subMin;
    }

    /**
     * Writes raws[0..count) into bars[offset..offset+count), so bars must be at least offset +
     * count long and raws at least count long. lastPrice takes the close. For example, offset 99
     * with count 3 fills slots 99, 100 and 101.
     */
    private static void copyBars(Bar[] bars, RawBar[] raws, int count,
                                  int offset) {
        for (int i = 0; i < count; i++) {
            // Slots that System.arraycopy filled in onPacket still point at Bar objects from the
            // previous array, and those objects are overwritten in place. Only slots left null by
            // the copy get a new Bar.
            if (bars[offset + i] == null)
                bars[offset + i] = new Bar();
            Bar bar = bars[offset + i];
            RawBar raw = raws[i];
            bar.time = raw.time;
            bar.open = raw.open;
            bar.high = raw.high;
            bar.low = raw.low;
            bar.close = raw.close;
            bar.lastPrice = raw.close;
            bar.volume = raw.volume;
            bar.position = raw.position;
        }
    }

    /**
     * Runs on every live update for the current code. applyQuote folds the updated quote into
     * dataSet, after which barCount and pageSize follow dataSet.size. The window moves only when
     * applyQuote sets windowReset to 1. For types other than 440, refreshRange runs first, so the
     * indicator range from requestByType replaces the sub range that refreshRange computed. Type
     * 440 gets its refresh inside requestByType. Every path shown returns true.
     */
    private boolean applyCache(KLineData data) {
        // isIndexMarket reads periodConfig.type, so setDataSource must have set periodConfig
        // before any update is applied.
        int isIndex = QuoteManager.isIndexMarket(periodConfig.type);

        IndicatorCalc utility = new IndicatorCalc(dataSet);
        utility.applyQuote(barCount, data, isIndex, endIndex,
                pageSize, lastBars, fullLoad, AppConfig.maPeriods,
                host.getStatus(), calcResult);

        barCount = dataSet.size;
        pageSize = dataSet.size;

        // applyQuote sets windowReset. With 1, updateWindow(barCount, false) places the window,
        // which is the tail window once barCount has grown past totalBars.
        if (dataSet.windowReset == 1) {
            updateWindow(barCount, false);
        }

        if (ColumnDefs.currentType != 440) {
            refreshRange();
        }

        requestByType(ColumnDefs.currentType);

        MessageBox.post(6);
        MessageBox.post(89);

        return true;
    }

    /**
     * Fills gaps in the input bars and recomputes the price, volume and position ranges, then
     * copies count bars from offset into a new dataSet.bars sized to the whole input array and
     * computes the moving averages.
     */
    private boolean prepareBars(Bar[] bars, int offset, int count) {
        // The new array has the length of the input, not count, so slots from count upward stay
        // null; refreshRange reads only indices below dataSet.size, which is count.
        dataSet.bars = null;
        dataSet.bars = new Bar[bars.length];

        // Maximums start at 0 and minimums at Integer.MAX_VALUE, so the first bar sets each
        // minimum and any positive value raises each maximum. With count 0 the minimums stay at
        // Integer.MAX_VALUE.
        dataSet.maxPrice = 0;
        dataSet.minPrice = Integer.MAX_VALUE;
        dataSet.subMax = 0;
        dataSet.subMin = Integer.MAX_VALUE;
        dataSet.size = count;
        topValue = dataSet.subMax;
        bottomValue = dataSet.subMin;
        dataSet.maxPosition = 0;
        dataSet.minPosition = Integer.MAX_VALUE;

        // Each missing field is filled from the one fixed just before it: open from the previous
        // close (0 for the first bar), high from open, low from high, close from open. For
        // example, a previous close of 10 and a bar of 0, 0, 0, 12 become 10, 10, 10, 12. Negative
        // volumes become 0. The input bars are changed in place.
        for (int i = 0; i < count; i++) {
            if (bars[i].open <= 0.0) {
                bars[i].open = (i == 0) ? 0.0 : bars[i - 1].close;
            }
            if (bars[i].high <= 0.0) {
                bars[i].high = bars[i].open;
            }
            if (bars[i].low <= 0.0) {
                bars[i].low = bars[i].high;
            }
            if (bars[i].close <= 0.0) {
                bars[i].close = bars[i].open;
            }
            if (bars[i].volume < 0.0) {
                bars[i].volume = 0.0;
            }
            // The range loop reads bars[0..count), while the copy below reads
            // bars[offset..offset+count). onPacket passes startIdx, which is 0 there, so both
            // loops cover the same bars.
            dataSet.maxPrice = Math.max(bars[i].high, dataSet.maxPrice);
            dataSet.minPrice = Math.min(bars[i].low, dataSet.minPrice);
            // subMax and subMin hold the volume range at this point; requestByType and
            // calcRangeByType later replace them with an indicator range when one is selected.
            dataSet.subMax = Math.max(bars[i].volume, dataSet.subMax);
            dataSet.subMin = Math.min(bars[i].volume, dataSet.subMin);
            topValue = dataSet.subMax;
            bottomValue = dataSet.subMin;
            dataSet.maxPosition = Math.max(bars[i].position, dataSet.maxPosition);
            dataSet.minPosition = Math.min(bars[i].position, dataSet.minPosition);
        }

        // Each slot gets a new Bar filled by copyFrom, so dataSet.bars holds different Bar objects
        // from those in the input array.
        for (int i = 0; i < count; i++) {
            dataSet.bars[i] = null;
            dataSet.bars[i] = new Bar();
            dataSet.bars[i].copyFrom(bars[i + offset]);
        }

        // The averages use AppConfig.maPeriods and run only after dataSet.bars and size are set,
        // because IndicatorCalc works on this dataSet.
        IndicatorCalc utility = new IndicatorCalc(dataSet);
        utility.calcPriceAverages(AppConfig.maPeriods);
        utility.calcVolumeAverages(AppConfig.maPeriods);

        // The cursor goes back to index 0 each time the bar array is rebuilt.
        dataSet.cursorValue = dataSet.cursorIndex = 0;

        return true;
    }

    /**
     * Returns {max, min} over the first count rows (no more than rows.length), reading only the
     * window columns startIndex through endIndex. Values equal to 0.0 or Integer.MAX_VALUE are
     * skipped. The starting pair comes back unchanged if rows or rows[0] is null, if the window is
     * empty or reversed, or if it runs past rows[0].length. For example, window 2..4 with rows[0]
     * holding 5, 0 and 8 there gives {8, 5}.
     */
    private double[] scanRange(double[][] rows, int count) {
        double[] result = new double[] { -1879048193.0, 2147483647.0 };

        if (rows == null || rows[0] == null) {
            return result;
        }

        int columnCount = rows.length;
        int from = startIndex;
        int to = endIndex + 1;

        if (from < to && from >= 0 && to <= rows[0].length) {
            for (int row = 0; row < count && row < columnCount; row++) {
                for (int col = from; col < to; col++) {
                    if (rows[row][col] != 2147483647.0 && rows[row][col] != 0.0) {
                        if (result[0] < rows[row][col]) {
                            result[0] = rows[row][col];
                        }
                        if (result[1] > rows[row][col]) {
                            result[1] = rows[row][col];
                        }
                    }
                }
            }
        }

        return result;
    }

    // Maps a period index to its K-line type code; unknown type codes fall back to period 10.
    static int toKlineType(int repType) {
        int klineType = -1;

        // Codes of 100 or more are already K-line type codes. The thirteen listed codes pass
        // through unchanged, and any other is replaced by 10 and mapped below, so 500 gives 35082.
        if (repType >= 100) {
            switch (repType) {
                case 35073:
                case 35074:
                case 35075:
                case 35076:
                case 35077:
                case 35078:
                case 35079:
                case 35080:
                case 35081:
                case 35082:
                case 35083:
                case 35084:
                case 35092:
                    return repType;
                default:
                    repType = 10;
                    break;
            }
        }

        // Indexes 1 to 12 map to 35073 to 35084 in order and 20 maps to 35092, each being 35072
        // plus the index. Any other index below 100, such as 0 or 13, leaves the result at -1.
        switch (repType) {
            case 1:
                klineType = 35073;
                break;
            case 2:
                klineType = 35074;
                break;
            case 3:
                klineType = 35075;
                break;
            case 4:
                klineType = 35076;
                break;
            case 5:
                klineType = 35077;
                break;
            case 6:
                klineType = 35078;
                break;
            case 7:
                klineType = 35079;
                break;
            case 8:
                klineType = 35080;
                break;
            case 9:
                klineType = 35081;
                break;
            case 10:
                klineType = 35082;
                break;
            case 11:
                klineType = 35083;
                break;
            case 12:
                klineType = 35084;
                break;
            case 20:
                klineType = 35092;
                break;
            default:
                break;
        }

        return klineType;
    }

    /**
     * Checks both cached parts for the code: the quote and the bar entry for this period. It
     * answers true only when both load and noCache is false; any exception from the cache is
     * printed and counts as no cache. The period is combined with 35072 by bitwise or, so period
     * 10 looks up entry 35082, the same code toKlineType gives for 10.
     */
    private boolean hasCache(KLineData data, int type) {
        boolean hasCache = false;

        try {
            KLineData cachedData = CacheManager.loadQuote(data.info.code);
            // cache entries are keyed by the K-line base type combined with the period
            CacheEntry entry = CacheManager.loadEntry(data.info.code, type | 35072);

            if (cachedData != null && entry != null && !this.noCache) {
                hasCache = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasCache;
    }

    /**
     * With the option table active, its code is sent alongside the current one in the same
     * request.
     */
    private void sendRequest() {
        // Both paths copy the code from cacheData, so cacheData must be set. onPacket calls this
        // only after it has handled a bar slice matched against that code.
        if (host.optionTable.isActive()) {
            Callback[] callbacks = new Callback[2];
            callbacks[0] = new Callback();
            callbacks[0].copyFrom(cacheData.info.code);
            callbacks[1] = new Callback();
            callbacks[1].copyFrom(host.optionTable.getCallback());
            host.sendQuoteRequest(callbacks, 1);
        } else {
            Callback[] callbacks = { new Callback() };
            callbacks[0].copyFrom(cacheData.info.code);
            host.sendQuoteRequest(callbacks, 1);
        }
    }

    /**
     * Prepares a fresh load of the current quote. host.state becomes 35072, the window empties to
     * 0..-1, and dataSet and barCount start over. cacheData becomes a copy of host.currentQuote,
     * and setDataSource with -1 refreshes calcResult, tradeTime and periodConfig for any product
     * kind. maxSpan ends as the largest entry of AppConfig.spans, or 0 when the array is empty or
     * holds no positive value.
     */
    public final void reset() {
        host.state = 35072;
        fullLoad = false;
        startIndex = 0;
        endIndex = -1;
        dataSet = null;
        dataSet = new DataSet();
        cacheData = null;
        cacheData = new KLineData();
        cacheData.copyFrom(host.currentQuote);
        // setDataSource reads cacheData, so cacheData is filled from host.currentQuote before this
        // call. setDataSource does not touch dataSet, so rebuilding dataSet below leaves its
        // results in place.
        setDataSource(cacheData, (short) -1);
        barCount = 0;
        startIndex = 0;
        endIndex = -1;
        dataSet = null;
        dataSet = new DataSet();

        if (dataSet != null) {
            dataSet.size = 0;
            dataSet.lastClose = 0;
        }

        maxSpan = 0;
        for (int i = 0; i < AppConfig.spans.length; i++) {
            if (AppConfig.spans[i] > maxSpan) {
                maxSpan = AppConfig.spans[i];
            }
        }
    }

    /** The K-line screen is shown again. */
    public final void start() {
        active = true;
    }

    /**
     * currentType is stored first so that refreshRange, called for 440, sees the new type. The
     * number passed to scanRange is how many indicator lines the range covers. Types not listed
     * only change currentType. 457 is drawn over the bars, so its range takes in the price range.
     */
    public final void requestByType(int type) {
        ColumnDefs.currentType = type;

        // The IndicatorCalc is built on the current dataSet, so each calc method writes its lines
        // into that object before scanRange reads them.
        IndicatorCalc calc = new IndicatorCalc(dataSet);
        switch (type) {
            // For 440 the range comes from refreshRange, which widens the window's volume range
            // with volumeLines, instead of from applyRange.
            case 440:
                refreshRange();
                calc.calcVolume();
                break;
            case 441:
                calc.calcMacd();
                applyRange(scanRange(dataSet.type441Lines, 3));
                break;
            case 442:
                calc.calcKdj();
                applyRange(scanRange(dataSet.type442Lines, 3));
                break;
            case 443:
                calc.calcDma();
                applyRange(scanRange(dataSet.type443Lines, 2));
                break;
            case 444:
                calc.calcRsi();
                applyRange(scanRange(dataSet.type444Lines, 2));
                break;
            case 445:
                calc.calcWr();
                applyRange(scanRange(dataSet.type445Lines, 2));
                break;
            case 446:
                calc.calcBias();
                applyRange(scanRange(dataSet.type446Lines, 3));
                break;
            case 447:
                calc.calcVmacd();
                applyRange(scanRange(dataSet.type447Lines, 3));
                break;
            case 448:
                calc.calcTrix();
                applyRange(scanRange(dataSet.type448Lines, 2));
                break;
            case 449:
                calc.calcCci();
                applyRange(scanRange(dataSet.type449Lines, 1));
                break;
            case 450:
                calc.calcCr();
                applyRange(scanRange(dataSet.type450Lines, 5));
                break;
            case 451:
                calc.calcDmi();
                applyRange(scanRange(dataSet.type451Lines, 4));
                break;
            case 452:
                calc.calcPsy();
                applyRange(scanRange(dataSet.type452Lines, 2));
                break;
            case 453:
                calc.calcRoc();
                applyRange(scanRange(dataSet.type453Lines, 2));
                break;
            case 454:
                calc.calcMtm();
                applyRange(scanRange(dataSet.type454Lines, 2));
                break;
            case 455:
                calc.calcObv();
                applyRange(scanRange(dataSet.type455Lines, 2));
                break;
            case 456:
                calc.calcBrar();
                applyRange(scanRange(dataSet.type456Lines, 2));
                break;
            case 457:
                calc.calcBoll();
                applyRange(scanRange(dataSet.type457Lines, 3));
                // applyRange has already copied the line range into topValue and bottomValue, so
                // only subMax and subMin take in the price range. For example, lines from 9 to 11
                // with prices from 8.5 to 12 leave topValue 11, bottomValue 9, subMax 12 and
                // subMin 8.5.
                dataSet.subMax = Math.max(dataSet.subMax, dataSet.maxPrice);
                dataSet.subMin = Math.min(dataSet.subMin, dataSet.minPrice);
                break;
            case 458:
                calc.calcEmv();
                applyRange(scanRange(dataSet.type458Lines, 2));
                break;
            case 459:
                calc.calcVr();
                applyRange(scanRange(dataSet.type459Lines, 2));
                break;
            case 460:
                calc.calcDpo();
                applyRange(scanRange(dataSet.type460Lines, 2));
                break;
        }
    }

    /**
     * Does nothing while frozen. With more bars than totalBars and appended false, the window
     * covers the last count bars. Otherwise it ends at maxSpan + count - 1 and spans visibleCount,
     * so maxSpan 20, count 50 and visibleCount 30 give 40..69. A negative start is raised to 0.
     */
    public final void updateWindow(int count, boolean appended) {
        if (!frozen) {
            if (this.barCount > this.totalBars && !appended) {
                endIndex = this.barCount - 1;
                startIndex = this.barCount - count;
            } else {
                endIndex = this.maxSpan + count - 1;
                startIndex = this.maxSpan + count - this.visibleCount;
            }
            if (startIndex < 0) {
                startIndex = 0;
            }
            // With keepInRange, an end at or beyond totalBars + maxSpan is pulled back to barCount
            // + maxSpan - 1, and the start follows so the window covers totalBars bars. For
            // example, with totalBars and barCount 100, maxSpan 20, appended true and count 110,
            // end 129 becomes 119 and start becomes 20.
            if (AppConfig.keepInRange) {
                // A negative end is set to -1, the empty-window value for which scanRange finds
                // nothing and refreshRange scans no bars.
                if (endIndex < 0) {
                    endIndex = -1;
                }
                if (endIndex >= this.totalBars + this.maxSpan) {
                    endIndex = this.barCount + this.maxSpan - 1;
                    startIndex = endIndex - (this.totalBars - 1);
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * A negative marketCode accepts any product kind; otherwise only a matching kind updates
     * calcResult, tradeTime and periodConfig. Null data is a no-op.
     */
    public final void setDataSource(KLineData data, short marketCode) {
        if (data != null) {
            // applyRule is called on the new record adjusted, not on the record that find returns.
            KeyRecord record = ProductRegistry.getInstance().find(data.info.key.market);
            KeyRecord adjusted = new KeyRecord();
            adjusted.copyFrom(record);

            if (marketCode < 0 || marketCode == adjusted.marketId) {
                short dayNight = data.type;
                int status = data.ruleId;

                // data.type, held in dayNight, selects the schedule. With 1 the schedule is looked
                // up twice. The first result supplies the weekday, the rule set for data.ruleId
                // picks the rule for that weekday, and the second lookup uses the record with that
                // rule applied. If findRule returns null, the first schedule stays.
                calcResult = TimeRules.findSchedule(Settings.schedules, adjusted, dayNight);

                if (dayNight == 1) {
                    int weekday = calcResult.weekday;
                    ColumnSet set = this.host.findRule(status);
                    if (set != null) {
                        adjusted.applyRule(set.select(weekday));
                        calcResult = TimeRules.findSchedule(Settings.schedules, adjusted, dayNight);
                    }
                }

                // closeTime is read as epoch seconds, and tradeTime keeps only the date from
                // DateTimeValue.toDate.
                DateTimeValue dateTime = new DateTimeValue();
                TimeRules.fromEpochSeconds(calcResult.closeTime, dateTime);
                tradeTime = dateTime.toDate();

                periodConfig = null;
                periodConfig = new KeyRecord();
                periodConfig.copyFrom(adjusted);
            }
        }
    }

    /**
     * Restores the chart from CacheManager. On a miss it clears noCache and frozen and returns
     * false. On a hit it calls reset, then either copies only the cached quote (when the entry has
     * no DataSet or no bars) and returns false, or adopts the cached DataSet, window and ranges
     * and returns true. In the second case it first asks the host for bars after the last cached
     * one when the check below passes.
     */
    public final synchronized boolean loadFromCache(KLineData data, int type) {
        boolean handled = false;

        if (!hasCache(data, type)) {
            noCache = false;
            frozen = false;
            Log.e("JQuoteDataKLine", "\u6ca1\u6709K\u7ebf\u7f13\u5b58\u6570\u636e\u3002");
        } else {
            KLineData cachedData = CacheManager.loadQuote(data.info.code);
            CacheEntry entry = CacheManager.loadEntry(data.info.code, type | 35072);
            DataSet dataSet;

            Log.e("JQuoteDataKLine", "\u4f7f\u7528K\u7ebf\u7f13\u5b58\u6570\u636e\u3002");

            // reset runs after the cache reads. It rebuilds cacheData, dataSet and periodConfig
            // for the current quote before the cached parts replace them, and the session check
            // below reads the periodConfig that reset set.
            reset();
            MessageBox.post(66);
            dataSet = entry.getDataSet();

            int barCount = entry.getBarCount();

            // A cached quote on its own is copied into host.currentQuote, but handled stays false,
            // so the caller sees a miss and no range refresh runs.
            if (cachedData == null || dataSet == null || barCount <= 0) {
                if (cachedData != null) {
                    host.currentQuote.copyFrom(cachedData);
                }
            } else {
                // The caller's data object itself becomes cacheData, so incoming packets are
                // matched against its code; host.currentQuote is rebuilt from the cached quote
                // with copyFrom.
                cacheData = null;
                host.currentQuote = null;
                this.dataSet = null;
                cacheData = data;

                if (host.currentQuote == null) {
                    host.currentQuote = new KLineData();
                }

                host.currentQuote.copyFrom(cachedData);
                this.dataSet = dataSet;
                topValue = entry.getTop();
                bottomValue = entry.getBottom();
                this.barCount = barCount;
                startIndex = entry.getStartIndex();
                endIndex = entry.getEndIndex();
                // visibleCount follows the cached window, so 40..69 gives 30, and host.state takes
                // the cached period code.
                visibleCount = endIndex - startIndex + 1;
                host.state = this.dataSet.period;

                KeyRecord period = periodConfig;

                // open is the first session's start and lastClose the last session's end.
                // sessionCount must be at least 1, otherwise the index is -1 and the exception
                // escapes this method.
                byte sessions = period.sessionCount;
                short lastClose = period.sessions[sessions - 1].end;
                short open = period.sessions[0].start;

                DateTimeValue dateTime = new DateTimeValue();
                dateTime.setTime(this.dataSet.bars[barCount - 1].time);
                // Time of the last cached bar as minutes since midnight, so 14:50 gives 890,
                // compared with the session bounds above.
                int adjustedTime = dateTime.hour * 60 + dateTime.minute;
                int interval = 0;

                // interval pulls the session end earlier: the check below needs the last bar to be
                // before lastClose minus interval. Periods 35082, 35083, 35084 and 35092 set
                // handled here, which makes the check pass at any time. Unlisted periods use
                // interval 0.
                switch (this.dataSet.period) {
                    case 35073:
                        interval = 1;
                        break;
                    case 35074:
                        interval = 5;
                        break;
                    case 35075:
                    case 35079:
                    case 35080:
                    case 35081:
                        interval = 45;
                        break;
                    case 35076:
                        interval = 3;
                        break;
                    case 35077:
                    case 35078:
                        interval = 15;
                        break;
                    case 35082:
                    case 35083:
                    case 35084:
                    case 35092:
                        interval = 0;
                        handled = true;
                        break;
                    default:
                        break;
                }

                // ask for newer bars while the cached last bar lies inside the trading session
                if (adjustedTime >= open && adjustedTime < lastClose - interval || handled) {
                    // For example, with open 570, lastClose 900 and interval 5, a last bar at 890
                    // passes and one at 896 does not. dataReady goes false, so live 250 updates
                    // are dropped until the reply to this query is handled.
                    dataReady = false;

                    // Types 7, 8 and 9 call sendMinuteQuery with a first argument of 1 and 120,
                    // 240 or host.getStatus(); type 12 uses a first argument of 0. The 156 branch
                    // of onPacket maps minuteMode and minutes back onto these same 7, 8, 9 and 12.
                    // Other types use sendDateQuery. Each query starts at the time of the last
                    // cached bar.
                    if (type == 7) {
                        host.sendMinuteQuery(1, 120, 0,
                                this.dataSet.bars[barCount - 1].time, tradeTime, 1);
                    } else if (type == 8) {
                        host.sendMinuteQuery(1, 240, 0,
                                this.dataSet.bars[barCount - 1].time, tradeTime, 1);
                    } else if (type == 9) {
                        host.sendMinuteQuery(1, host.getStatus(), 0,
                                this.dataSet.bars[barCount - 1].time, tradeTime, 1);
                    } else if (type == 12) {
                        host.sendMinuteQuery(0, host.getStatus(), 0,
                                this.dataSet.bars[barCount - 1].time, tradeTime, 1);
                    } else {
                        host.sendDateQuery(type, 0,
                                this.dataSet.bars[barCount - 1].time, tradeTime, 1);
                    }
                }

                MessageBox.post(6);
                MessageBox.post(89);

                // handled is true from here whether or not a query was sent, so the range refresh
                // below runs for every restored entry.
                handled = true;
            }

            MessageBox.post(96);

            if (handled) {
                // Same order as applyCache: refreshRange runs first unless the type is 440, whose
                // refresh happens inside requestByType.
                if (ColumnDefs.currentType != 440) {
                    refreshRange();
                }
                requestByType(ColumnDefs.currentType);
            }
        }

        return handled;
    }

    /**
     * Handles one server slice; its body runs under the controller's lock, as loadFromCache and
     * saveToCache do. Commands 150 and 156 carry bars, 250 carries live updates and 153 a list or
     * deltas; any other command reads nothing. It returns false only for a 250 slice before
     * dataReady is set. An exception is printed, posts 87 and returns true. The stream is closed
     * in finally in every case, so the caller cannot read ss afterwards.
     */
    public final boolean onPacket(DataInputStream ss, Header slice) {
        try {
            synchronized (this) {
                if (slice.command.id == 150) {
                    Log.e("K\u7ebf\u6570\u636e\u8fd4\u56de", "K\u7ebf\u6570\u636e\u8fd4\u56de");

                    KLineHeader header = new KLineHeader();
                    header.read(ss);

                    // The bar count is what remains after 15 and the header size, divided by 28
                    // and truncated. For example, length 315 with a header size of 20 gives 10
                    // bars. A remainder below 28 gives 0, and then only emptyFlag changes.
                    int count = (slice.length - 15 - header.size()) / 28;
                    boolean sliceHandled = true;

                    if (count <= 0) {
                        emptyFlag = true;
                    } else {
                        emptyFlag = false;
                        // Bars for a code other than cacheData's are not read from the stream, and
                        // the slice is marked unhandled, so dataReady, sendRequest and saveToCache
                        // are skipped.
                        if (header.code.matches(cacheData.info.code)) {
                            int appendMode = slice.command.flag;
                            int oldCount = barCount;
                            RawBar[] newBars = new RawBar[count];
                            TimeRules.pow10(
                                    cacheData.info.decimals);

                            // Every bar is read before any bar state changes, so a stream error
                            // during the read leaves barCount and dataSet as they were.
                            for (int i = 0; i < count; i++) {
                                newBars[i] = new RawBar();
                                newBars[i].read(ss);
                            }

                            // host.state takes the resolved period, which saveToCache later uses
                            // to set frozen; an unknown header period gives -1.
                            dataSet.period = toKlineType(header.period);
                            host.state = dataSet.period;
                            // When bars are already held, the new slice counts one bar fewer,
                            // because one bar overlaps the held ones. For example, 100 held and 3
                            // received give 102; with none held, 3 received give 3.
                            if (barCount > 0) {
                                barCount = barCount + count - 1;
                            } else {
                                barCount += count;
                            }
                            // totalBars records the merged count for updateWindow.
                            totalBars = barCount;

                            int offset = 0;
                            // These fresh Bars serve when no old bars are kept; both merge
                            // branches below replace this array.
                            Bar[] barSet = new Bar[barCount];
                            for (int i = 0; i < barCount; i++) {
                                barSet[i] = new Bar();
                            }

                            pageSize = barCount;

                            // Line arrays are allocated only when priceLines[0] is null, and new
                            // bars then start at offset 0. When lines exist but no bars were held,
                            // the arrays keep their old size and new bars also go in at 0.
                            if (dataSet.priceLines[0] == null) {
                                dataSet.priceLines[0] = new double[barCount];
                                dataSet.priceLines[1] = new double[barCount];
                                dataSet.priceLines[2] = new double[barCount];
                                dataSet.priceLines[3] = new double[barCount];
                                dataSet.priceLines[4] = new double[barCount];
                                dataSet.volumeLines[0] = new double[barCount];
                                dataSet.volumeLines[1] = new double[barCount];
                                offset = 0;
                            } else if (oldCount > 0) {
                                // A flag other than 1 puts the new bars in front. Old bars and
                                // line values move right by count - 1, and the new bars take
                                // 0..count-1, with the last one written into the Bar object that
                                // held the first old bar. For example, 100 held and 3 new put the
                                // old bars at 2..101 and the new ones at 0..2. The front line
                                // slots stay 0.0, which scanRange skips.
                                if (appendMode != 1) {
                                    int prevLen = dataSet.bars.length;
                                    // The old line arrays are kept in locals because each dataSet
                                    // slot is replaced by a larger array before its values are
                                    // copied across.
                                    double[] prev0 = dataSet.priceLines[0];
                                    double[] prev1 = dataSet.priceLines[1];
                                    double[] prev2 = dataSet.priceLines[2];
                                    double[] prev3 = dataSet.priceLines[3];
                                    double[] prev4 = dataSet.priceLines[4];
                                    double[] prevT0 = dataSet.volumeLines[0];
                                    double[] prevT1 = dataSet.volumeLines[1];
                                    int shiftFront = count - 1;

                                    barSet = new Bar[barCount];
                                    System.arraycopy(dataSet.bars, 0, barSet,
                                            shiftFront, prevLen);

                                    dataSet.priceLines[0] = null;
                                    dataSet.priceLines[0] = new double[barCount];
                                    System.arraycopy(prev0, 0, dataSet.priceLines[0],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[1] = null;
                                    dataSet.priceLines[1] = new double[barCount];
                                    System.arraycopy(prev1, 0, dataSet.priceLines[1],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[2] = null;
                                    dataSet.priceLines[2] = new double[barCount];
                                    System.arraycopy(prev2, 0, dataSet.priceLines[2],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[3] = null;
                                    dataSet.priceLines[3] = new double[barCount];
                                    System.arraycopy(prev3, 0, dataSet.priceLines[3],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[4] = null;
                                    dataSet.priceLines[4] = new double[barCount];
                                    System.arraycopy(prev4, 0, dataSet.priceLines[4],
                                            shiftFront, prevLen);

                                    dataSet.volumeLines[0] = null;
                                    dataSet.volumeLines[0] = new double[barCount];
                                    System.arraycopy(prevT0, 0, dataSet.volumeLines[0],
                                            shiftFront, prevLen);

                                    dataSet.volumeLines[1] = null;
                                    dataSet.volumeLines[1] = new double[barCount];
                                    System.arraycopy(prevT1, 0, dataSet.volumeLines[1],
                                            shiftFront, prevLen);
                                    offset = 0;
                                } else {
                                    int prevLen = dataSet.bars.length;
                                    double[] prev0 = dataSet.priceLines[0];
                                    double[] prev1 = dataSet.priceLines[1];
                                    double[] prev2 = dataSet.priceLines[2];
                                    double[] prev3 = dataSet.priceLines[3];
                                    double[] prev4 = dataSet.priceLines[4];
                                    double[] prevT0 = dataSet.volumeLines[0];
                                    double[] prevT1 = dataSet.volumeLines[1];

                                    barSet = new Bar[barCount];
                                    System.arraycopy(dataSet.bars, 0, barSet,
                                            0, prevLen - 1);

                                    dataSet.priceLines[0] = null;
                                    dataSet.priceLines[0] = new double[barCount];
                                    System.arraycopy(prev0, 0, dataSet.priceLines[0],
                                            0, prevLen - 1);

                                    dataSet.priceLines[1] = null;
                                    dataSet.priceLines[1] = new double[barCount];
                                    System.arraycopy(prev1, 0, dataSet.priceLines[1],
                                            0, prevLen - 1);

                                    dataSet.priceLines[2] = null;
                                    dataSet.priceLines[2] = new double[barCount];
                                    System.arraycopy(prev2, 0, dataSet.priceLines[2],
                                            0, prevLen - 1);

                                    dataSet.priceLines[3] = null;
                                    dataSet.priceLines[3] = new double[barCount];
                                    System.arraycopy(prev3, 0, dataSet.priceLines[3],
                                            0, prevLen - 1);

                                    dataSet.priceLines[4] = null;
                                    dataSet.priceLines[4] = new double[barCount];
                                    System.arraycopy(prev4, 0, dataSet.priceLines[4],
                                            0, prevLen - 1);

                                    dataSet.volumeLines[0] = null;
                                    dataSet.volumeLines[0] = new double[barCount];
                                    System.arraycopy(prevT0, 0, dataSet.volumeLines[0],
                                            0, prevLen - 1);

                                    dataSet.volumeLines[1] = null;
                                    dataSet.volumeLines[1] = new double[barCount];
                                    System.arraycopy(prevT1, 0, dataSet.volumeLines[1],
                                            0, prevLen - 1);
                                    offset = prevLen - 1;
                                }
                            }

                            Log.e("k\u7ebf\u6570\u636e\u6574\u5408\u5904\u7406",
                                    "k\u7ebf\u6570\u636e\u6574\u5408\u5904\u7406");
                            copyBars(barSet, newBars, count, offset);

                            if (barCount > 0) {
                                // lastClose and lastVolume come from the final slot of the merged
                                // array.
                                dataSet.lastClose = barSet[barSet.length - 1].close;
                                dataSet.lastVolume = barSet[barSet.length - 1].volume;
                                dataSet.lastChange = 0;
                            }

                            // pageSize was set to barCount above, so this test does not hold:
                            // startIdx stays 0, endIdx is barCount, and prepareBars takes the
                            // whole merged array.
                            int startIdx = 0;
                            int endIdx = barCount;
                            if (barCount > pageSize) {
                                startIdx = barCount - pageSize;
                                endIdx = pageSize;
                            }

                            prepareBars(barSet, startIdx, barCount);
                            topValue = dataSet.subMax;

                            // A prepend repositions the window over the whole merged set. An
                            // append of more than one bar repositions it with appended set. A
                            // single-bar append only rewrote the last bar and leaves the window
                            // where it was.
                            if (appendMode != 1) {
                                updateWindow(endIdx, false);
                            } else if (count > 1) {
                                updateWindow(barCount, true);
                            }

                            // requestByType runs before refreshRange here, the reverse of
                            // applyCache. For types other than 440, the sub range therefore ends
                            // with calcRangeByType scanning the freshly computed lines over the
                            // window that refreshRange settles on.
                            requestByType(ColumnDefs.currentType);
                            if (ColumnDefs.currentType != 440) {
                                refreshRange();
                            }

                            MessageBox.post(87);
                        } else {
                            sliceHandled = false;
                        }
                    }

                    // sliceHandled also stays true for an empty slice, so an empty reply still
                    // sets dataReady, sends the request and saves the cache. Only a code mismatch
                    // skips this block.
                    if (sliceHandled) {
                        dataReady = true;
                        MessageBox.post(6);
                        MessageBox.post(89);
                        sendRequest();
                        saveToCache(); // the next open asks only for the bars after the held ones
                    }

                    MessageBox.post(87);
                } else if (slice.command.id == 156) {
                    // Same merge as command 150 with three differences. The header size is derived
                    // from Protocol.codeLength instead of read from the header, and the period is
                    // rebuilt from minuteMode and minutes. totalBars is not updated. Once the
                    // slice is processed without an exception, waitingKLine on
                    // JMarketView.instance is cleared, even when the code does not match.
                    ExtendedHeader extHeader = new ExtendedHeader();
                    extHeader.read(ss);

                    int count;
                    boolean sliceHandled = true;
                    // For example, a codeLength of 8 gives a header size of 19, so a length of 314
                    // leaves 280 and holds 10 bars.
                    int headerSize = Protocol.codeLength + 2 + 9;

                    count = (slice.length - 15 - headerSize) / 28;

                    if (count <= 0) {
                        emptyFlag = true;
                    } else {
                        emptyFlag = false;
                        if (extHeader.code.matches(cacheData.info.code)) {
                            int appendMode = slice.command.flag;
                            int oldCount = barCount;
                            RawBar[] newBars = new RawBar[count];
                            TimeRules.pow10(
                                    cacheData.info.decimals);

                            for (int i = 0; i < count; i++) {
                                newBars[i] = new RawBar();
                                newBars[i].read(ss);
                            }

                            int resolved;
                            // minuteMode 1 with 120 or 240 minutes maps to 7 or 8, and any other
                            // minute count to 9; a minuteMode other than 1 maps to 12. toKlineType
                            // then turns 7, 8, 9 and 12 into 35079, 35080, 35081 and 35084.
                            if (extHeader.minuteMode == 1) {
                                if (extHeader.minutes == 120) {
                                    resolved = 7;
                                } else if (extHeader.minutes == 240) {
                                    resolved = 8;
                                } else {
                                    resolved = 9;
                                }
                            } else {
                                resolved = 12;
                            }

                            dataSet.period = toKlineType(resolved);
                            host.state = dataSet.period;
                            if (barCount > 0) {
                                barCount = barCount + count - 1;
                            } else {
                                barCount += count;
                            }

                            int offset = 0;
                            Bar[] barSet = new Bar[barCount];
                            for (int i = 0; i < barCount; i++) {
                                barSet[i] = new Bar();
                            }

                            pageSize = barCount;

                            if (dataSet.priceLines[0] == null) {
                                dataSet.priceLines[0] = new double[barCount];
                                dataSet.priceLines[1] = new double[barCount];
                                dataSet.priceLines[2] = new double[barCount];
                                dataSet.priceLines[3] = new double[barCount];
                                dataSet.priceLines[4] = new double[barCount];
                                dataSet.volumeLines[0] = new double[barCount];
                                dataSet.volumeLines[1] = new double[barCount];
                                offset = 0;
                            } else if (oldCount > 0) {
                                // The prepend and append layouts match the 150 branch: a shift of
                                // count - 1 in front, or an overwrite starting at prevLen - 1. In
                                // the prepend case, offset keeps its initial 0.
                                if (appendMode != 1) {
                                    int prevLen = dataSet.bars.length;
                                    double[] prev0 = dataSet.priceLines[0];
                                    double[] prev1 = dataSet.priceLines[1];
                                    double[] prev2 = dataSet.priceLines[2];
                                    double[] prev3 = dataSet.priceLines[3];
                                    double[] prev4 = dataSet.priceLines[4];
                                    double[] prevT0 = dataSet.volumeLines[0];
                                    double[] prevT1 = dataSet.volumeLines[1];
                                    int shiftFront = count - 1;

                                    barSet = new Bar[barCount];
                                    System.arraycopy(dataSet.bars, 0, barSet,
                                            shiftFront, prevLen);

                                    dataSet.priceLines[0] = null;
                                    dataSet.priceLines[0] = new double[barCount];
                                    System.arraycopy(prev0, 0, dataSet.priceLines[0],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[1] = null;
                                    dataSet.priceLines[1] = new double[barCount];
                                    System.arraycopy(prev1, 0, dataSet.priceLines[1],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[2] = null;
                                    dataSet.priceLines[2] = new double[barCount];
                                    System.arraycopy(prev2, 0, dataSet.priceLines[2],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[3] = null;
                                    dataSet.priceLines[3] = new double[barCount];
                                    System.arraycopy(prev3, 0, dataSet.priceLines[3],
                                            shiftFront, prevLen);

                                    dataSet.priceLines[4] = null;
                                    dataSet.priceLines[4] = new double[barCount];
                                    System.arraycopy(prev4, 0, dataSet.priceLines[4],
                                            shiftFront, prevLen);

                                    dataSet.volumeLines[0] = null;
                                    dataSet.volumeLines[0] = new double[barCount];
                                    System.arraycopy(prevT0, 0, dataSet.volumeLines[0],
                                            shiftFront, prevLen);

                                    dataSet.volumeLines[1] = null;
                                    dataSet.volumeLines[1] = new double[barCount];
                                    System.arraycopy(prevT1, 0, dataSet.volumeLines[1],
                                            shiftFront, prevLen);
                                } else {
                                    int prevLen = dataSet.bars.length;
                                    double[] prev0 = dataSet.priceLines[0];
                                    double[] prev1 = dataSet.priceLines[1];
                                    double[] prev2 = dataSet.priceLines[2];
                                    double[] prev3 = dataSet.priceLines[3];
                                    double[] prev4 = dataSet.priceLines[4];
                                    double[] prevT0 = dataSet.volumeLines[0];
                                    double[] prevT1 = dataSet.volumeLines[1];

                                    barSet = new Bar[barCount];
                                    System.arraycopy(dataSet.bars, 0, barSet,
                                            0, prevLen - 1);

                                    dataSet.priceLines[0] = null;
                                    dataSet.priceLines[0] = new double[barCount];
                                    System.arraycopy(prev0, 0, dataSet.priceLines[0],
                                            0, prevLen - 1);

                                    dataSet.priceLines[1] = null;
                                    dataSet.priceLines[1] = new double[barCount];
                                    System.arraycopy(prev1, 0, dataSet.priceLines[1],
                                            0, prevLen - 1);

                                    dataSet.priceLines[2] = null;
                                    dataSet.priceLines[2] = new double[barCount];
                                    System.arraycopy(prev2, 0, dataSet.priceLines[2],
                                            0, prevLen - 1);

                                    dataSet.priceLines[3] = null;
                                    dataSet.priceLines[3] = new double[barCount];
                                    System.arraycopy(prev3, 0, dataSet.priceLines[3],
                                            0, prevLen - 1);

                                    dataSet.priceLines[4] = null;
                                    dataSet.priceLines[4] = new double[barCount];
                                    System.arraycopy(prev4, 0, dataSet.priceLines[4],
                                            0, prevLen - 1);

                                    dataSet.volumeLines[0] = null;
                                    dataSet.volumeLines[0] = new double[barCount];
                                    System.arraycopy(prevT0, 0, dataSet.volumeLines[0],
                                            0, prevLen - 1);

                                    dataSet.volumeLines[1] = null;
                                    dataSet.volumeLines[1] = new double[barCount];
                                    System.arraycopy(prevT1, 0, dataSet.volumeLines[1],
                                            0, prevLen - 1);
                                    offset = prevLen - 1;
                                }
                            }

                            copyBars(barSet, newBars, count, offset);

                            if (barCount > 0) {
                                dataSet.lastClose = barSet[barSet.length - 1].close;
                                dataSet.lastVolume = barSet[barSet.length - 1].volume;
                                dataSet.lastChange = 0;
                            }

                            int startIdx = 0;
                            int endIdx = barCount;
                            if (barCount > pageSize) {
                                startIdx = barCount - pageSize;
                                endIdx = pageSize;
                            }

                            prepareBars(barSet, startIdx, barCount);
                            topValue = dataSet.subMax;

                            // Window placement follows the 150 branch, but updateWindow compares
                            // barCount with a totalBars that this branch leaves as it was.
                            if (appendMode != 1) {
                                updateWindow(endIdx, false);
                            } else if (count > 1) {
                                updateWindow(barCount, true);
                            }

                            requestByType(ColumnDefs.currentType);
                            if (ColumnDefs.currentType != 440) {
                                refreshRange();
                            }

                            MessageBox.post(87);
                        } else {
                            sliceHandled = false;
                        }
                    }

                    if (sliceHandled) {
                        dataReady = true;
                        MessageBox.post(6);
                        MessageBox.post(89);
                        sendRequest();
                        saveToCache(); // the next open asks only for the bars after the held ones
                    }

                    MessageBox.post(87);
                    JMarketView.instance.waitingKLine = false;
                } else if (slice.command.id == 250) {
                    // Live updates are ignored until a bar slice or a 153 packet has set
                    // dataReady.
                    if (!dataReady) {
                        return false;
                    }

                    MessageBox.post(87);

                    // The payload is the slice length less 15. A length of exactly 15 carries
                    // nothing and only posts 89.
                    int remaining = slice.length - 15;
                    if (remaining == 0) {
                        MessageBox.post(89);
                    } else {
                        boolean finished = false;

                        // Protocol version 2 or lower sends whole entries, and one PacketEntry
                        // object is reused for every read. Reading stops once the summed entry
                        // lengths reach the payload, and the entry that crosses it is still
                        // applied. A matching code updates host.currentQuote and reruns
                        // applyCache, which recomputes bars, window and ranges for each entry.
                        if (Protocol.version <= 2) {
                            PacketEntry entry = new PacketEntry();

                            while (!finished) {
                                entry.read(ss);
                                remaining -= entry.length;
                                if (remaining <= 0) finished = true;

                                if (entry.code.matches(cacheData.info.code)) {
                                    host.currentQuote.applyEntry(entry);
                                    applyCache(host.currentQuote);
                                }

                                // The option table takes entries for its own code separately from
                                // the chart's code, so one entry can update both.
                                if (host.optionTable.isActive()) {
                                    Callback histCallback = host.optionTable.getCallback();

                                    if (entry.code.matches(histCallback)) {
                                        host.optionTable.applyPacket(entry);
                                    }
                                }
                            }
                        } else {
                            DeltaPacket delta = new DeltaPacket();

                            // Each delta is applied as soon as it is read: to the current quote,
                            // which reruns applyCache, and to the option table when it is active
                            // and the code matches.
                            while (!finished) {
                                delta.read(ss);
                                remaining -= delta.length;
                                if (remaining <= 0) {
                                    finished = true;
                                }

                                if (delta.quote.code.matches(cacheData.info.code)) {
                                    host.currentQuote.applyDelta(delta);
                                    applyCache(host.currentQuote);
                                }

                                if (host.optionTable.isActive()) {
                                    Callback histCallback = host.optionTable.getCallback();

                                    if (delta.quote.code.matches(histCallback)) {
                                        host.optionTable.applyDelta(delta);
                                    }
                                }
                            }
                        }

                        MessageBox.post(89);
                    }
                } else if (slice.command.id == 153) {
                    // dataReady is set before parsing, so a 153 packet opens the gate for 250
                    // updates even when it holds no item for this code.
                    dataReady = true;

                    Vector<ListItem> items = new Vector<>();
                    boolean finished = false;
                    int remaining;

                    // For version 2 or lower, a ListHeader supplies the item format, 2 is
                    // subtracted from the payload, and items are read until their lengths use it
                    // up. An item with a negative header length is read but not kept. Kept items
                    // are applied to host.currentQuote in arrival order, without applyCache, so
                    // bars and ranges are not recomputed here.
                    if (Protocol.version <= 2) {
                        ListHeader listHeader = new ListHeader();
                        listHeader.read(ss);
                        int headerSize = 2;

                        remaining = slice.length - 15 - headerSize;

                        while (!finished) {
                            ListItem item = new ListItem();
                            item.read(ss, listHeader.format, cacheData.info);
                            remaining -= item.header.length;

                            if (item.header.length >= 0) {
                                items.addElement(item);
                            }

                            if (remaining <= 0) {
                                finished = true;
                            }
                        }

                        int count = items.size();
                        ListItem[] itemList = new ListItem[count];
                        for (int i = 0; i < count; i++) {
                            itemList[i] = new ListItem();
                            itemList[i] = items.elementAt(i);

                            host.currentQuote.applyItem(itemList[i]);
                        }
                    } else {
                        // Later versions send deltas as command 250 does, applied to the current
                        // quote and to the option table, but again without applyCache.
                        remaining = slice.length - 15;

                        while (!finished) {
                            DeltaPacket delta = new DeltaPacket();
                            delta.read(ss);

                            remaining -= delta.length;

                            if (remaining <= 0) {
                                finished = true;
                            }

                            if (delta.quote.code.matches(cacheData.info.code)) {
                                host.currentQuote.applyDelta(delta);
                            }

                            if (host.optionTable.isActive()) {
                                Callback histCallback = host.optionTable.getCallback();

                                if (delta.quote.code.matches(histCallback)) {
                                    host.optionTable.applyDelta(delta);
                                }
                            }
                        }
                    }

                    MessageBox.post(6);
                    MessageBox.post(89);

                    items.removeAllElements();
                    return true;
                }
            }
            // Commands other than 150, 156, 250 and 153 reach this point and return true as well.
            return true;
        } catch (Exception e) {
            MessageBox.post(87);
            e.printStackTrace();
            return true;
        } finally {
            if (ss != null) {
                try { ss.close(); }
                catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Window that refreshRange remembers while restoreRange is off and puts back while it is on. A
     * savedEnd of 0, which includes the state before any window was remembered, turns the restore
     * off.
     */
    private int savedStart, savedEnd;

    /**
     * Recomputes the ranges for the window startIndex..endIndex. The bars give the price, volume
     * and position ranges, calcRangeByType then gives the sub range for ColumnDefs.currentType,
     * and the first three priceLines finally widen the price range. Bars in the window are
     * gap-filled in place by the same rules as prepareBars, and indices at or beyond dataSet.size
     * are skipped.
     */
    public final void refreshRange() {
        // For example, with restoreRange off the window 40..69 is stored; after it turns on and
        // the window moves, the next call puts 40..69 back before scanning.
        if (!JMarketView.instance.restoreRange) {
            savedStart = startIndex;
            savedEnd = endIndex;
        } else if (savedEnd != 0) {
            startIndex = savedStart;
            endIndex = savedEnd;
        }

        int iBegin = startIndex;
        int iEnd = endIndex + 1;
        // Inclusive width: 30 for 40..69 and 0 for the empty window 0..-1.
        visibleRows = iEnd - iBegin;

        Bar[] bars = dataSet.bars;
        dataSet.maxPrice = 0;
        dataSet.minPrice = Integer.MAX_VALUE;
        dataSet.subMax = 0;
        dataSet.subMin = Integer.MAX_VALUE;
        topValue = dataSet.subMax;
        bottomValue = dataSet.subMin;
        dataSet.maxPosition = 0;
        dataSet.minPosition = Integer.MAX_VALUE;

        for (int i = iBegin; i < iEnd; i++) {
            if (i < dataSet.size) {
                if (bars[i].open <= 0.0) {
                    bars[i].open = (i == 0) ? 0.0 : bars[i - 1].close;
                }
                if (bars[i].high <= 0.0) {
                    bars[i].high = bars[i].open;
                }
                if (bars[i].low <= 0.0) {
                    bars[i].low = bars[i].high;
                }
                if (bars[i].close <= 0.0) {
                    bars[i].close = bars[i].open;
                }
                if (bars[i].volume < 0.0) {
                    bars[i].volume = 0.0;
                }
                dataSet.maxPrice = Math.max(bars[i].high, dataSet.maxPrice);
                dataSet.minPrice = Math.min(bars[i].low, dataSet.minPrice);
                dataSet.subMax = Math.max(bars[i].volume, dataSet.subMax);
                dataSet.subMin = Math.min(bars[i].volume, dataSet.subMin);
                dataSet.maxPosition = Math.max(bars[i].position, dataSet.maxPosition);
                dataSet.minPosition = Math.min(bars[i].position, dataSet.minPosition);
            }
        }

        // calcRangeByType runs while subMax and subMin still hold the window's volume range, which
        // 440 widens and the default case keeps. It runs before maxPrice is widened by priceLines,
        // so 457 takes in the price range from the bars alone.
        calcRangeByType();

        // When scanRange finds nothing, its starting pair (a large negative maximum and an
        // Integer.MAX_VALUE minimum) leaves maxPrice and minPrice as the bars set them.
        double[] range = scanRange(dataSet.priceLines, 3);
        double high = range[0];
        double low = range[1];

        dataSet.maxPrice = Math.max(high, dataSet.maxPrice);
        dataSet.minPrice = Math.min(low, dataSet.minPrice);
    }

    /**
     * Sets the sub-chart range for ColumnDefs.currentType from lines already computed; it computes
     * no indicator itself. For 440, the volume range is widened by the first two volumeLines and
     * then copied to topValue and bottomValue by falling through to default. Types outside 440 to
     * 460 keep the volume range the same way. Types 441 to 460 use the same line counts as
     * requestByType and change nothing when their line array is null.
     */
    public final void calcRangeByType() {
        double[] range;
        double high, low;

        switch (ColumnDefs.currentType) {
            case 440:
                range = scanRange(dataSet.volumeLines, 2);
                high = range[0];
                low = range[1];
                dataSet.subMax = Math.max(high, dataSet.subMax);
                dataSet.subMin = Math.min(low, dataSet.subMin);
            default:
                topValue = dataSet.subMax;
                bottomValue = dataSet.subMin;
                break;

            case 441:
                if (dataSet.type441Lines != null) {
                    range = scanRange(dataSet.type441Lines, 3);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 442:
                if (dataSet.type442Lines != null) {
                    range = scanRange(dataSet.type442Lines, 3);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 443:
                if (dataSet.type443Lines != null) {
                    range = scanRange(dataSet.type443Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 444:
                if (dataSet.type444Lines != null) {
                    range = scanRange(dataSet.type444Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 445:
                if (dataSet.type445Lines != null) {
                    range = scanRange(dataSet.type445Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 446:
                if (dataSet.type446Lines != null) {
                    range = scanRange(dataSet.type446Lines, 3);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 447:
                if (dataSet.type447Lines != null) {
                    range = scanRange(dataSet.type447Lines, 3);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 448:
                if (dataSet.type448Lines != null) {
                    range = scanRange(dataSet.type448Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 449:
                if (dataSet.type449Lines != null) {
                    range = scanRange(dataSet.type449Lines, 1);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 450:
                if (dataSet.type450Lines != null) {
                    range = scanRange(dataSet.type450Lines, 5);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 451:
                if (dataSet.type451Lines != null) {
                    range = scanRange(dataSet.type451Lines, 4);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 452:
                if (dataSet.type452Lines != null) {
                    range = scanRange(dataSet.type452Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 453:
                if (dataSet.type453Lines != null) {
                    range = scanRange(dataSet.type453Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 454:
                if (dataSet.type454Lines != null) {
                    range = scanRange(dataSet.type454Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 455:
                if (dataSet.type455Lines != null) {
                    range = scanRange(dataSet.type455Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 456:
                if (dataSet.type456Lines != null) {
                    range = scanRange(dataSet.type456Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 457:
                if (dataSet.type457Lines != null) {
                    range = scanRange(dataSet.type457Lines, 3);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                    // 457 widens subMax and subMin with the price range, while topValue and
                    // bottomValue keep the line range, as in requestByType.
                    dataSet.subMax = Math.max(dataSet.subMax, dataSet.maxPrice);
                    dataSet.subMin = Math.min(dataSet.subMin, dataSet.minPrice);
                }
                break;

            case 458:
                if (dataSet.type458Lines != null) {
                    range = scanRange(dataSet.type458Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 459:
                if (dataSet.type459Lines != null) {
                    range = scanRange(dataSet.type459Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;

            case 460:
                if (dataSet.type460Lines != null) {
                    range = scanRange(dataSet.type460Lines, 2);
                    topValue = range[0];
                    bottomValue = range[1];
                    dataSet.subMax = topValue;
                    dataSet.subMin = bottomValue;
                }
                break;
        }
    }

    /**
     * Returns the live object, not a copy. reset and loadFromCache swap in a new DataSet, so a
     * reference held across either call no longer follows the chart.
     */
    public final DataSet getDataSet() {
        return dataSet;
    }

    /**
     * Writes the quote and the chart to CacheManager so that loadFromCache can restore them, then
     * sets frozen from host.state. The quote is saved only when its decoded name is not empty. The
     * entry always holds dataSet, barCount, the window and the sub range.
     */
    public final synchronized void saveToCache() {
        // Builds cacheData from the current quote when no load has set it, so the save calls below
        // have an info to key on.
        if (cacheData == null) {
            cacheData = new KLineData();
            cacheData.copyFrom(host.currentQuote);
        }

        String name = Codec.decode(host.currentQuote.info.name);
        if (!name.equals("")) {
            CacheManager.saveQuote(cacheData.info, host.currentQuote);
        }

        CacheEntry entry = new CacheEntry();
        entry.fill(dataSet, barCount, startIndex, endIndex,
                topValue, bottomValue);
        CacheManager.saveEntry(cacheData.info, entry);

        // 35072 has a zero low byte, so frozen becomes true for any host.state from 35072 to
        // 35327. That covers the 35072 set by reset and every code toKlineType returns except -1.
        // While frozen is true, updateWindow keeps the window in place until a cache miss in
        // loadFromCache clears the flag.
        if ((host.state & 0xFF00) != 35072) {
            frozen = false;
        }
        else {
            frozen = true;
        }
    }
}
