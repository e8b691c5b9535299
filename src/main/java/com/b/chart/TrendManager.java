/*
 * Keeps one instrument's intraday trend line: per-minute arrays of close, high, volume and a
 * mode-dependent value held in a TrendData, plus the count of filled minutes and the trading
 * schedule they follow. initFrom derives the schedule, session bounds and buffer size from the
 * product registry. handleRecord resumes from a cached trend and requests only the tail after its
 * last minute, while onPacket rebuilds or appends history from type-152 replies, folds type-250
 * and type-153 pushes into the current quote, and saves the result back to CacheManager. Live
 * pushes and refreshCurrent both go through applyRecord, which appends a point for a new minute or
 * updates the last one. The fields count, lastMinute, lastTime and history are shared by all these
 * paths.
 */
package com.b.chart;

import android.util.Log;

import com.garsanex.cache.CacheEntry;
import com.garsanex.cache.CacheManager;
import com.garsanex.cache.Catalog;
import com.garsanex.indicator.TimeMath;
import com.garsanex.indicator.TimeRules;
import com.garsanex.model.CalcResult;
import com.garsanex.model.Callback;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ListHeader;
import com.garsanex.model.ListItem;
import com.garsanex.model.ProductInfo;
import com.garsanex.model.PacketEntry;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.Settings;
import com.garsanex.chart.model.TrendData;
import com.garsanex.chart.model.TrendHeader;
import com.garsanex.chart.model.TrendPoint;
import com.garsanex.chart.model.TrendSettings;
import com.common.Codec;
import com.common.DateTimeValue;
import com.lorsaren.MessageBox;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;

public final class TrendManager {
    /**
     * Supplies autoRefresh, currentQuote, state, rule sets and the outgoing requests; this class
     * also writes back currentQuote and state.
     */
    public QuoteManager owner;
    public static TrendManager instance = null;
    /**
     * Number of filled minutes in history; the newest point sits at count - 1, and applyRecord
     * lifts the value to at least 1 before indexing.
     */
    public int count;
    /**
     * Set from QuoteManager.priceMode in onPacket; 1 stores valueA as received, any other value
     * stores valueB through TimeMath.subtractSum, and it also picks which previous price is the
     * base.
     */
    private int mode;
    /**
     * Supplies date, start, end and kind; onPacket uses the date as the day base for minute times
     * and start as the first minute of an append.
     */
    TrendSettings settings = null;
    /**
     * Schedule for the current date: weekday, dayStart/dayEnd window, openTime/closeTime and
     * per-session epoch bounds. Set by initFrom and read by every time check here.
     */
    CalcResult period = null;
    /**
     * Set by the first matching type-152 reply; type-250 pushes are refused until then.
     */
    public boolean loaded = false;
    /**
     * Market record with session segments in minutes of the day, segmentCount and type. initFrom
     * gives it its own instance.
     */
    public KeyRecord route;
    public KLineData kLine;
    public TrendData history;
    /**
     * Capacity of the trend arrays: the smaller of 1440 and the record's total span, recomputed by
     * initFrom and published as ColumnDefs.trendPoints.
     */
    public int maxCount = 1440;
    /**
     * Minute of day of the newest point, negative for minutes before the trading day's midnight.
     * The value 0 means unknown, so applyRecord only records the minute on its first call.
     */
    private int lastMinute = 0;
    /**
     * Epoch seconds of the newest accepted point, given to checkWindow as the previous tick.
     */
    private long lastTime = 0L;
    public int lastDate = 0;
    /**
     * baseIndex is the first session's start minute and limit the last session's end minute;
     * handleRecord requests the range from lastMinute up to limit.
     */
    public int baseIndex;
    public int limit;
    /**
     * Null while no refresh runs; startRefresh and stopRefresh test and reset it together with
     * refreshTask.
     */
    Timer refreshTimer = null;
    StatusCheckTask refreshTask = null;

    public TrendManager(QuoteManager owner) {
        this.owner = owner;
    }

    // Pads the trend with the last known point up to the session length and starts the periodic refresh.
    static void extendToSession(TrendManager manager) {
        KeyRecord lineDesc = manager.route;
        CalcResult period = manager.period;
        int currentDate = manager.settings.date;
        int total = TimeMath.countMinutes(lineDesc, period);
        // Only grows the line: each slot from count to total - 1 gets a copy of the point at count
        // - 1, e.g. count 200 and total 240 copy point 199 into slots 200..239. Slots past the
        // array length are skipped, yet count still becomes total.
        if (total > manager.count) {
            // The timer is stopped while the arrays are rewritten; when autoRefresh is set, the
            // restart schedules a new timer with its full 120 s delay again.
            manager.stopRefresh();
            for (int i = total - 1; i >= manager.count; i--) {
                if (manager.history.volumes.length > i) {
                    manager.history.volumes[i] = manager.history.volumes[manager.count - 1];
                    manager.history.closes[i] = manager.history.closes[manager.count - 1];
                    manager.history.highs[i] = manager.history.highs[manager.count - 1];
                    manager.history.values[i] = manager.history.values[manager.count - 1];
                }
            }
            manager.count = total;
            manager.startRefresh();
        }
        MessageBox.show(6);
    }

    /** Starts the minute timer (StatusCheckTask: after 120 s, then every second) unless it runs. */
    final synchronized void startRefresh() {
        // stopRefresh must clear refreshTimer before a second timer can be created, so repeated
        // calls never stack tasks.
        if (this.owner.autoRefresh && this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            this.refreshTask = new StatusCheckTask(this);
            this.refreshTimer.schedule(this.refreshTask, 120000L, 1000L);
        }
    }

    /**
     * Returns true only when lastQuote's market is registered, the current time
     * (Settings.currentDate) lies in today's window [dayStart, dayEnd) and offset, the epoch
     * second of a stored trend's last minute, is earlier than dayStart. Any other case, including
     * a null lastQuote or an exception, gives false; a trend saved at yesterday's close while
     * today's window is open yields true.
     */
    private boolean isStale(long offset, KLineData lastQuote) {
        boolean exist = false;
        if (lastQuote != null) {
            try {
                ProductRegistry holder = ProductRegistry.getInstance();
                KeyRecord item = holder.find(lastQuote.ref.key.market);
                if (item != null) {
                    KeyRecord records = new KeyRecord();
                    records.copyFrom(item);
                    short type = lastQuote.type;
                    int componentId = lastQuote.ruleId;
                    int currentDate = Settings.currentDate;
                    CalcResult period = TimeRules.findSchedule(currentDate,
                            records, lastQuote.type);
                    // A positive ruleId swaps the record for the rule set's column of the
                    // schedule's weekday and recomputes the schedule, so the window follows those
                    // sessions instead.
                    if (componentId > 0) {
                        int target = period.weekday;
                        ColumnSet set = this.owner.findRule(componentId);
                        if (set != null) {
                            ColumnSet column = set;
                            records.copyFrom(column.select(target));
                            period = TimeRules.findSchedule(Settings.currentDate,
                                    records, type);
                        }
                    }

                    long windowStart = period.dayStart;
                    long windowEnd = period.dayEnd;
                    DateTimeValue nowBridge = new DateTimeValue();
                    nowBridge.setValue(Settings.currentDate);
                    long iNow = TimeRules.toEpochSeconds(nowBridge);
                    if ((windowStart <= iNow) && (iNow < windowEnd)) {
                        if (offset < windowStart) {
                            exist = true;
                        }
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        return exist;
    }

    /**
     * Folds one quote into the trend and returns true when a point was appended or updated. The
     * first call after a reset only records the quote's minute and returns false because
     * lastMinute is 0; later calls also need a nonzero minute and high. checkWindow picks a new
     * minute (1), the same minute (2), or anything else, which leaves the arrays as they are and
     * returns false.
     */
    private boolean applyRecord(KLineData param) {
        boolean result = false;
        // Lifting count to 1 keeps every count - 1 index below non-negative.
        if (count <= 0) {
            count = 1;
        }

        if (param == null) {
            result = false;
        } else if ((param != null) && (count > 0)) {
            int dataDate = TimeRules.asSeconds(param.date);
            DateTimeValue dataDateBridge = new DateTimeValue();
            dataDateBridge.setValue(dataDate);
            short hour = (short) dataDateBridge.hour;
            short minute = (short) dataDateBridge.minute;
            // Adding 24 and 60 before the remainder keeps hour and minute in 0-23 and 0-59 even
            // for negative inputs.
            hour = (short) ((hour + 24) % 24);
            minute = (short) ((minute + 60) % 60);
            int minuteOfDay = (short) ((short) (hour * 60) + minute);

            // A quote whose weekday differs from the schedule's weekday counts as before the
            // trading day's midnight: 21:30 gives 1290 - 1440 = -150, in the same negative range
            // as a night session's start.
            if (TimeRules.dayOfWeek(dataDateBridge) != this.period.weekday) {
                minuteOfDay -= 1440;
            }

            float fClose = param.close;
            // A zero close carries no price, so the newest stored close is reused and the line
            // stays flat.
            if (fClose == 0.0F) {
                if (this.count <= 0) {
                    return true;
                }

                fClose = this.history.closes[(this.count - 1)];
            }

            float fHigh = param.high;
            long addTick = param.tickCount;
            long volume = param.vol;
            this.history.last = fClose;
            double value;
            if (this.mode == 1) {
                value = param.valueA;
            } else {
                value = param.valueB;
            }

            if ((lastMinute != 0) && (minuteOfDay != 0) && (fHigh != 0.0F)) {
                // Flag 0 drops the quote's volume; refreshCurrent sends flag 0, so its filler
                // points add no volume.
                if (param.flag == 0) {
                    volume = 0L;
                }

                int iFirst = this.count;
                // Keeps the stored minute inside one day before the window check.
                this.lastMinute %= 1440;
                DateTimeValue nowBridge = new DateTimeValue();
                nowBridge.setValue(dataDate);
                long iNow = TimeRules.toEpochSeconds(nowBridge);
                long tick = this.lastTime;
                // Compares the previous accepted tick time with this quote's time under the
                // schedule to choose append, update or reject.
                int rs = TimeRules.checkWindow(tick, iNow, this.period);
                boolean flag;
                switch (rs) {
                    case (short) 1:
                        // New minute: the point goes to index count, or the buffer slides when
                        // already full.
                        int len = this.count + 1;
                        if (len <= this.maxCount) {
                            for (int i = this.count; i < (len - 1); ++i) {
                                this.history.volumes[i] = 0L;
                                this.history.closes[i] = this.history.closes[(i - 1)];
                                this.history.volumes[i] = this.history.volumes[(i - 1)];
                                this.history.highs[i] = this.history.highs[(i - 1)];
                                this.history.values[i] = this.history.values[(i - 1)];
                            }

                            this.history.closes[(len - 1)] = fClose;
                            this.history.volumes[(len - 1)] = volume;
                            this.history.highs[(len - 1)] = fHigh;
                            if (this.mode == 1) {
                                this.history.values[(len - 1)] = value;
                            } else {
                                // Other modes pass valueB, the value array and the new length to
                                // TimeMath.subtractSum and store its result.
                                this.history.values[(len - 1)] = TimeMath.subtractSum(value, this.history.values, len);
                            }

                            this.history.lastTick = addTick;
                            this.count = len;
                        } else {
                            // Buffer full: the oldest points are dropped. With maxCount 240 and
                            // count 240, offset is 1, points 1..239 move to 0..238, src becomes
                            // 239, the fill loop runs zero times and the new point lands in slot
                            // 239.
                            float lastClose = this.history.closes[(this.count - 1)];
                            long lastVolume = this.history.volumes[(this.count - 1)];
                            double lastValue = this.history.values[(this.count - 1)];
                            long lastTick = this.history.lastTick;
                            int src;
                            int offset = len - this.maxCount;
                            if (offset < this.count) {
                                for (src = offset; src < this.count; ++src) {
                                    this.history.closes[(src - offset)] = this.history.closes[src];
                                    this.history.highs[(src - offset)] = this.history.highs[src];
                                    this.history.volumes[(src - offset)] = this.history.volumes[src];
                                    this.history.values[(src - offset)] = this.history.values[src];
                                }
                                src = this.count - offset;
                            } else {
                                src = 0;
                            }

                            // Any slots between the moved points and the last slot are filled with
                            // the previous newest close, volume and value.
                            int dst = src;
                            for (; dst < (this.maxCount - 1); ++dst) {
                                this.history.closes[dst] = lastClose;
                                this.history.volumes[dst] = lastVolume;
                                this.history.lastTick = lastTick;
                                this.history.values[dst] = lastValue;
                            }

                            this.history.closes[(this.maxCount - 1)] = fClose;
                            this.history.volumes[(this.maxCount - 1)] = volume;
                            this.history.highs[(this.maxCount - 1)] = fHigh;
                            if (this.mode == 1) {
                                this.history.values[(this.maxCount - 1)] = value;
                            } else {
                                this.history.values[(this.maxCount - 1)] = TimeMath.subtractSum(value, this.history.values, this.count);
                            }
                            this.history.lastTick = addTick;
                            this.count = this.maxCount;
                        }
                        break;
                    // Same minute: close, high and value are overwritten, while volume accumulates
                    // into the newest point.
                    case (short) 2:
                        this.history.closes[(this.count - 1)] = fClose;
                        long[] ticks = this.history.volumes;
                        ticks[(this.count - 1)] += volume;
                        this.history.highs[(this.count - 1)] = fHigh;
                        this.history.lastTick = addTick;
                        if (this.mode == 1) {
                            this.history.values[(this.count - 1)] = value;
                        } else {
                            this.history.values[(this.count - 1)] = TimeMath.subtractSum(value, this.history.values, this.count);
                        }
                        break;
                    // Rejected tick: no field changes and false is returned.
                    default:
                        flag = false;
                        MessageBox.show(6);
                        MessageBox.show(89);
                        return flag;
                }

                flag = true;
                // lastMinute and lastTime advance only after an accepted point, so the next
                // checkWindow compares against the newest point stored.
                this.lastMinute = minuteOfDay;
                this.lastTime = iNow;
                // Extremes only widen; high, low, maxVol, minValue and maxValue are never reset
                // here. Zero closes and zero values are ignored for the minima, zero highs are
                // not.
                for (int i = 0; i < this.count; ++i) {
                    if (this.history.closes[i] > 0.0F) {
                        this.history.low = Math.min(this.history.low, this.history.closes[i]);
                    }

                    this.history.low = Math.min(this.history.low, this.history.highs[i]);
                    this.history.high = Math.max(this.history.high, this.history.highs[i]);
                    this.history.high = Math.max(this.history.high, this.history.closes[i]);
                    this.history.maxVol = Math.max(this.history.maxVol, this.history.volumes[i]);
                    if (this.history.values[i] > 0.0D) {
                        this.history.minValue = Math.min(this.history.minValue, this.history.values[i]);
                    }

                    this.history.maxValue = Math.max(this.history.maxValue, this.history.values[i]);
                }

                // index marks the slot before the first one this call could write (the count
                // before the change, minus 1), clamped at 0.
                this.history.index = iFirst - 1;
                if (this.history.index < 0L) {
                    this.history.index = 0L;
                }
                MessageBox.show(6);
                MessageBox.show(89);
                return flag;
            } else {
                // Guard failed: only the minute is remembered, so a later quote can pass once
                // lastMinute is nonzero.
                this.lastMinute = minuteOfDay;
                return result;
            }
        }

        return result;
    }

    /**
     * Restarts the trend from owner.currentQuote: sets owner state 33792, which cleanup later
     * checks, rebuilds schedule, route and buffer size through initFrom with type -1 (any market),
     * then zeroes the counters. initFrom must run before TrendData is allocated because it sets
     * ColumnDefs.trendPoints, the array size.
     */
    public final void reset() {
        QuoteManager file = this.owner;
        this.owner.state = 33792;
        this.kLine = new KLineData();
        if (file.currentQuote != null) {
            KLineData kLineData = this.kLine;
            kLineData.copyFrom(file.currentQuote);
        }

        this.initFrom(this.kLine, (short) -1);
        this.count = 0;
        this.history = null;
        this.lastMinute = 0;
        this.lastTime = 0L;
        this.history = new TrendData(ColumnDefs.trendPoints);
    }

    public final void setSettings(TrendSettings config) {
        this.settings = config;
    }

    public final void setPeriod(CalcResult period) {
        this.period = period;
    }

    /**
     * Computes period, baseIndex, limit, maxCount and route for param's market. A negative type or
     * one equal to the record's marketId lets it proceed; any other type leaves all fields
     * unchanged. After the check, type is replaced by param.type, and type 1 with a rule set swaps
     * the record for that set's column of the schedule weekday.
     */
    public final void initFrom(KLineData param, short type) {
        if (param != null) {
            short iCategory = type;
            ProductRegistry cache = ProductRegistry.getInstance();
            KeyRecord found = cache.find(param.ref.key.market);
            KeyRecord records = new KeyRecord();
            records.copyFrom(found);
            if ((iCategory < 0) || (iCategory == records.marketId)) {
                int componentId = param.ruleId;
                type = param.type;
                int currentDate = Settings.currentDate;
                this.period = TimeRules.findSchedule(currentDate,
                        records, type);
                if (type == 1) {
                    int target = this.period.weekday;
                    ColumnSet set = this.owner.findRule(componentId);
                    if (set != null) {
                        ColumnSet column = set;
                        records.copyFrom(column.select(target));
                        this.period = TimeRules.findSchedule(Settings.currentDate,
                                records, type);
                    }
                } else {
                    byte segmentCount = records.segmentCount;
                    this.baseIndex = records.segments[0].start;
                    this.limit = records.segments[(segmentCount - 1)].end;
                }

                // Read after any swap, so the bounds come from the sessions actually used: the
                // first segment's start and the last segment's end.
                byte segmentCount = records.segmentCount;
                this.baseIndex = records.segments[0].start;
                this.limit = records.segments[(segmentCount - 1)].end;
                // The total span caps the buffer: a 240-minute span gives maxCount 240, any span
                // of 1440 or more keeps 1440.
                int span = TimeMath.totalSpan(records);
                this.maxCount = 1440;
                if (span <= this.maxCount) {
                    this.maxCount = span;
                }

                // Static size shared by every later TrendData allocation in reset and onPacket.
                ColumnDefs.trendPoints = this.maxCount;
                this.route = null;
                this.route = new KeyRecord();
                // route gets its own KeyRecord filled by copyFrom instead of holding the
                // registry's instance.
                this.route.copyFrom(records);
            }
        }
    }

    /**
     * Tries to resume from CacheManager for param's key and returns true only when a trade request
     * for the missing tail was sent. With no cache entry, or a stale one, only owner.currentQuote
     * is refreshed from the cached quote and false is returned.
     */
    public final boolean handleRecord(KLineData param) {
        boolean exist = false;
        synchronized (this) {
            boolean loading = exist;
            int iClass = 65;
            MessageBox.show(iClass);
            KLineData lastQuote = CacheManager.instance.getKLine(param.ref.key);
            CacheEntry cache = CacheManager.instance.getEntry(param.ref.key);
            if (cache == null) {
                if (lastQuote != null) {
                    KLineData source = lastQuote;
                    this.owner.currentQuote.copyFrom(source);
                }
            } else {
                TrendData trend = cache.getTrend();
                int iCount = cache.getCount();
                int date = cache.getDate();
                int minute = cache.getMinute();
                DateTimeValue dateHolder = new DateTimeValue();
                dateHolder.setValue(date);
                // Epoch seconds of the cached day plus the saved minute, e.g. minute 570 adds
                // 34200 s, 09:30 on that day.
                long offset = TimeRules.toEpochSeconds(dateHolder) + minute * 60;
                if (!this.isStale(offset, lastQuote)) {
                    if ((lastQuote != null) && (trend != null) && (iCount > 0)) {
                        this.kLine = null;
                        // currentQuote becomes a new object filled from the cached quote, whereas
                        // kLine holds the cached KLineData itself.
                        this.owner.currentQuote = null;
                        this.history = null;
                        if (this.owner.currentQuote == null) {
                            this.owner.currentQuote = new KLineData();
                        }

                        KLineData lineData = this.owner.currentQuote;
                        lineData.copyFrom(lastQuote);
                        this.kLine = lastQuote;
                        this.history = trend;
                        this.count = iCount;
                        this.lastDate = date;
                        this.lastMinute = minute;
                        // A saved minute equal to the first session's start is recomputed by
                        // ProductRegistry.findStartMinute from baseIndex, count - 1 and route
                        // before the range check.
                        if (this.lastMinute == this.baseIndex) {
                            ProductRegistry.getInstance();
                            this.lastMinute = ProductRegistry.findStartMinute(this.baseIndex,
                                    this.count - 1, this.route);
                        }

                        // Only a last minute in [baseIndex, limit - 1) sends a request from
                        // lastMinute to limit; otherwise the cached trend is used as it is and
                        // false is returned.
                        if ((this.lastMinute >= this.baseIndex) && (this.lastMinute < this.limit - 1)) {
                            synchronized (this) {
                                exist = this.owner.sendTradeRequest(this.kLine, this.lastMinute,
                                        this.limit, 1);
                                if (exist) {
                                    loading = true;
                                } else {
                                    loading = false;
                                }
                            }
                        }

                        iClass = 6;
                        MessageBox.show(iClass);
                        iClass = 89;
                        MessageBox.show(iClass);
                    }
                } else {
                    // The stale entry is evicted so the next call falls into the no-cache branch.
                    CacheManager.instance.remove(param.ref.key);
                    if (lastQuote != null) {
                        KLineData source = lastQuote;
                        this.owner.currentQuote.copyFrom(source);
                    }
                }
            }

            return loading;
        }
    }

    /**
     * Dispatches one reply by header type and always closes packet in the finally block, so the
     * caller cannot read the stream afterwards. Only a type-250 push before any history has loaded
     * returns false; every other path, including exceptions and unknown types, returns true.
     */
    public final boolean onPacket(DataInputStream packet, Header param) {
        try {
            // Type 152: history reply for the shown instrument.
            if (param.info.type == 152) {
                boolean found = false;
                int iSegmentCount;
                TimeRules.prepare(this.kLine.ref.exchange);
                TrendHeader info = new TrendHeader();
                info.read(packet);

                if (info.key.matches(this.kLine.ref.key)) {
                    found = true;
                    // Points are 18 bytes each after the 15-byte part and a header of keyLength +
                    // 15 bytes: with keyLength 12 and length 4362, (4362 - 15 - 27) / 18 = 240.
                    iSegmentCount = (param.length - 15 - (Protocol.keyLength + 2 + 13)) / 18;
                    Vector pointBuffer = new Vector();
                    for (int pos = 0; pos < iSegmentCount; ++pos) {
                        TrendPoint point = new TrendPoint();
                        point.read(packet);
                        pointBuffer.addElement(point);
                    }
                    TrendPoint[] records = new TrendPoint[pointBuffer.size()];
                    pointBuffer.copyInto(records);
                    Log.e("----------------历史走势返回------------", "----------------历史走势返回------------");
                    // Subtype 1 appends to the held trend starting at its newest point; any other
                    // subtype replaces the trend.
                    int extend = param.info.subtype;
                    if (iSegmentCount > 0) {
                        this.mode = QuoteManager.priceMode(this.route.type);
                        float basePrice;
                        // Mode 0 bases the line on the previous close, falling back to the
                        // previous settlement; other modes prefer the settlement.
                        if (this.mode == 0) {
                            basePrice = info.prevClose;
                            if (basePrice == 0.0F) {
                                basePrice = info.prevSettle;
                            }
                        } else {
                            basePrice = info.prevSettle;
                            if (basePrice == 0.0F) {
                                basePrice = info.prevClose;
                            }
                        }

                        // begin is settings.start in each of the three kinds; it only moves the
                        // open time of an append.
                        short begin;
                        if (this.settings.kind == 0) {
                            begin = this.settings.start;
                        } else if (this.settings.kind == 1) {
                            begin = this.settings.start;
                            TimeRules.findEnabledMinuteAsc(this.route, begin,
                                    this.settings.end, this.baseIndex);
                        } else {
                            begin = this.settings.start;
                            TimeRules.findEnabledMinuteDesc(this.route,
                                    begin, this.settings.end, this.baseIndex);
                        }

                        KeyRecord lineDesc = this.route;
                        CalcResult period = this.period;
                        boolean autoFlag = this.owner.autoRefresh;
                        int currentDate = this.settings.date;
                        // Minutes the schedule expects so far, at least 1; a mismatch with the
                        // received count triggers resampling.
                        int count = TimeMath.countMinutes(lineDesc, period);
                        if (count == 0) {
                            count = 1;
                        }

                        if (count != iSegmentCount) {
                            // A replace is sized to the expected count; an append keeps the
                            // received size until the walk below sets it.
                            iSegmentCount = extend != 1 ? count : iSegmentCount;
                            lineDesc = this.route;
                            period = this.period;
                            autoFlag = this.owner.autoRefresh;
                            currentDate = this.settings.date;
                            int length = records.length;
                            TrendPoint[] resampled = new TrendPoint[count];
                            for (int pos = 0; pos < count; ++pos) {
                                resampled[pos] = new TrendPoint();
                            }

                            CalcResult schedule = new CalcResult();
                            schedule.copyFrom(period);
                            byte segmentCount = lineDesc.segmentCount;
                            DateTimeValue nowHolder = new DateTimeValue();
                            nowHolder.setValue(Settings.currentDate);
                            long now = TimeRules.toEpochSeconds(nowHolder);
                            // Rounds down to the minute, e.g. 09:45:30 becomes 09:45:00, so the
                            // current minute is walked but no later one.
                            long lastFullMinute = now - now % 60L;
                            DateTimeValue dayHolder = new DateTimeValue();
                            dayHolder.setValue(currentDate);
                            long dayBase = TimeRules.toEpochSeconds(dayHolder);
                            // An append starts at the later of the session open and the day base
                            // plus begin minutes, so earlier minutes are not walked again.
                            long openTime = extend == 1 ? Math.max(schedule.openTime, dayBase + begin * 60L) : schedule.openTime;
                            long closeTime = schedule.closeTime;
                            int prev = 0;
                            int next = 0;
                            int out = 0;
                            // Walk every trading minute up to now, filling gaps with the previous point and zero volume.
                            for (int seg = 0; seg < segmentCount; ++seg) {
                                long spanBegin = schedule.sessions[seg].start;
                                long spanEnd = schedule.sessions[seg].end;
                                // t restarts at openTime for every segment, but only minutes
                                // inside that segment's [start, end) are emitted, and out never
                                // passes count.
                                for (long t = openTime; t <= closeTime && t <= lastFullMinute; t += 60L) {
                                    if (t >= spanBegin && t < spanEnd && out < count) {
                                        // Once the reply runs out, next stays on its last record,
                                        // so every later minute repeats that record with zero
                                        // volume.
                                        if (next >= length) {
                                            next = length - 1;
                                        }

                                        long pointTime = records[next].minute * 60 + dayBase;
                                        // With records at minutes 570 and 572: t = 570 copies
                                        // record 0, t = 571 copies record 0 as minute 571 with
                                        // zero volume, t = 572 copies record 1.
                                        if (t == pointTime) {
                                            resampled[out].copyFrom(records[next]);
                                            prev = next;
                                            next++;
                                        } else if (t < pointTime) {
                                            resampled[out].copyFrom(records[prev]);
                                            resampled[out].minute = (short) (int) ((t - dayBase) / 60L);
                                            resampled[out].volume = 0L;
                                        } else {
                                            // A record earlier than t is stepped over: this slot
                                            // repeats the previous record with zero volume, and
                                            // the stepped-over record becomes prev.
                                            resampled[out].copyFrom(records[prev]);
                                            resampled[out].minute = (short) (int) ((t - dayBase) / 60L);
                                            resampled[out].volume = 0L;
                                            prev = next;
                                            next++;
                                        }

                                        out++;
                                    }
                                }
                            }

                            // An append walks from the held last minute, so it holds only the minutes walked.
                            records = java.util.Arrays.copyOf(resampled, extend == 1 ? out : count);
                            iSegmentCount = records.length;
                        }

                        // With nothing held yet, count takes the received size.
                        if (this.count == 0) {
                            this.count = iSegmentCount;
                        }

                        if (extend == 1) {
                            // Writing starts at count - 1, so the first point overwrites the
                            // newest held one: count 100 with five points fills slots 99..103 and
                            // count becomes 104. Slots past the array length are skipped.
                            for (int pos = 0; pos < iSegmentCount; ++pos) {
                                if (this.count > 0 && pos < records.length
                                        && (this.count + pos - 1) < this.history.volumes.length) {
                                    this.history.volumes[(this.count + pos - 1)] = records[pos].volume;
                                    this.history.closes[(this.count + pos - 1)] = records[pos].close;
                                    this.history.highs[(this.count + pos - 1)] = records[pos].high;
                                    this.history.values[(this.count + pos - 1)] = records[pos].value;
                                    this.history.high = Math.max(this.history.high, this.history.closes[(this.count + pos - 1)]);
                                    this.history.high = Math.max(this.history.high, this.history.highs[(this.count + pos - 1)]);
                                    this.history.low = Math.min(this.history.low, this.history.closes[(this.count + pos - 1)]);
                                    this.history.low = Math.min(this.history.low, this.history.highs[(this.count + pos - 1)]);
                                    this.history.maxVol = Math.max(this.history.maxVol, this.history.volumes[(this.count + pos - 1)]);
                                    this.history.maxValue = Math.max(this.history.maxValue, this.history.values[(this.count + pos - 1)]);
                                    this.history.minValue = Math.min(this.history.minValue, this.history.values[(this.count + pos - 1)]);
                                }
                            }

                            this.count += iSegmentCount - 1;
                        } else {
                            // Fresh arrays with sentinel extremes (high 0, low and minValue 1e8)
                            // so the first point sets the real range.
                            this.history = null;
                            this.history = new TrendData(ColumnDefs.trendPoints);
                            this.history.state = this.owner.state;
                            this.count = iSegmentCount;
                            this.history.open = basePrice;
                            this.history.offset = 0L;
                            this.history.lastTick = 0L;
                            this.history.high = 0.0F;
                            this.history.low = 1.0E8F;
                            this.history.maxVol = 0L;
                            this.history.maxValue = 0.0D;
                            this.history.minValue = 1.0E8D;
                            this.history.first = basePrice;
                            this.history.start = 0L;
                            this.history.index = 0L;

                            for (int pos = 0; pos < this.count; ++pos) {
                                this.history.volumes[pos] = records[pos].volume;
                                this.history.closes[pos] = records[pos].close;
                                this.history.highs[pos] = records[pos].high;
                                this.history.values[pos] = records[pos].value;
                                this.history.high = Math.max(this.history.high, this.history.closes[pos]);
                                this.history.high = Math.max(this.history.high, this.history.highs[pos]);
                                this.history.low = Math.min(this.history.low, this.history.closes[pos]);
                                this.history.low = Math.min(this.history.low, this.history.highs[pos]);
                                this.history.maxVol = Math.max(this.history.maxVol, this.history.volumes[pos]);
                                this.history.maxValue = Math.max(this.history.maxValue, this.history.values[pos]);
                                this.history.minValue = Math.min(this.history.minValue, this.history.values[pos]);
                            }
                        }

                        // Bookkeeping follows the last record: lastTime is settings.date plus
                        // lastMinute * 60, so the next applyRecord compares against the end of
                        // history.
                        if (this.count != 0) {
                            this.lastDate = info.date;
                            this.lastMinute = records[(records.length - 1)].minute;
                            DateTimeValue dateHolder = new DateTimeValue();
                            dateHolder.setValue(this.settings.date);
                            this.lastTime = TimeRules.toEpochSeconds(dateHolder) + this.lastMinute * 60;
                            this.history.last = this.history.closes[(this.count - 1)];
                        }
                    }

                    MessageBox.show(87);
                    MessageBox.show(6);
                } else {
                    MessageBox.show(87);
                }

                // A matching reply marks the trend loaded, caches it, starts the refresh timer and
                // subscribes to quotes for the instrument, plus the compare instrument when the
                // option table has one.
                if (found) {
                    this.loaded = true;
                    this.save();
                    this.startRefresh();
                    if (this.owner.optionTable.hasCompare()) {
                        Callback[] callbacks = new Callback[]{new Callback(), new Callback()};
                        callbacks[0].copyFrom(this.kLine.ref.key);
                        callbacks[1].copyFrom(this.owner.optionTable.getCallback());
                        this.owner.sendQuoteRequest(callbacks, 1);
                    } else {
                        Callback callbackRef = new Callback();
                        Callback[] callbacks = new Callback[]{callbackRef};
                        callbackRef.copyFrom(this.kLine.ref.key);
                        this.owner.sendQuoteRequest(callbacks, 1);
                    }

                    MessageBox.show(6);
                    MessageBox.show(89);
                }

                // Pending actions are flushed whether or not the reply matched.
                this.owner.flushPendingActions();
                MessageBox.show(87);
                return true;
            } else if (param.info.type == 250) {
                if (!this.loaded) {
                    return false;
                } else {
                    DateTimeValue dateHolder = new DateTimeValue();
                    dateHolder.setNow();
                    int iHour = dateHolder.hour;
                    int iMinute = dateHolder.minute;
                    // At the first session's start minute, requestTrend fires once; cleanupDone
                    // keeps it from repeating and is cleared when the minute passes. With start
                    // -180 at 21:00, 1260 + 180 = 1440, so 1260 - 1440 = -180 matches.
                    int timeVal = iHour * 60 + iMinute;
                    // A night session's start is negative (minutes before the trading day's midnight).
                    timeVal -= timeVal - this.route.segments[0].start >= 1440 ? 1440 : 0;
                    this.cleanupDone &= timeVal == this.route.segments[0].start;
                    if ((timeVal == this.route.segments[0].start) && (!this.cleanupDone)) {
                        this.owner.requestTrend();
                        this.cleanupDone = true;
                    } else {
                        int readCount = 0;
                        // Payload size without the 15 bytes every type here subtracts; zero means
                        // nothing to parse.
                        int remaining = param.length - 15;
                        if (remaining != 0) {
                            // Protocol versions up to 2 send PacketEntry records, later ones
                            // DeltaPacket records; both loops read at least one record and stop
                            // once the sizes consume the payload.
                            if (Protocol.version <= 2) {
                                PacketEntry entry = new PacketEntry();

                                while (readCount == 0) {
                                    ProductInfo[] orders = new ProductInfo[]{new ProductInfo()};
                                    orders[0].copyFrom(this.kLine.ref);
                                    entry.read(packet);
                                    remaining -= entry.size;
                                    if (remaining <= 0) {
                                        readCount = 1;
                                    }

                                    // Each matching record updates currentQuote and then feeds
                                    // applyRecord, so the line moves tick by tick.
                                    if (entry.target.matches(this.kLine.ref.key)) {
                                        this.owner.currentQuote.applyEntry(entry);
                                        this.applyRecord(this.owner.currentQuote);
                                    }

                                    // The compare instrument's table is updated separately and
                                    // never touches this trend.
                                    if (this.owner.optionTable.hasCompare()) {
                                        Callback bufferKey = this.owner.optionTable.getCallback();
                                        if (entry.target.matches(bufferKey)) {
                                            this.owner.optionTable.applyPacket(entry);
                                        }
                                    }
                                }
                            } else {
                                DeltaPacket delta = new DeltaPacket();
                                boolean allConsumed = false;

                                while (!allConsumed) {
                                    delta.read(packet);
                                    remaining -= delta.size;
                                    if (remaining <= 0) {
                                        allConsumed = true;
                                    }

                                    if (delta.info.key.matches(this.kLine.ref.key)) {
                                        this.owner.currentQuote.applyDelta(delta);
                                        this.applyRecord(this.owner.currentQuote);
                                    }

                                    if (this.owner.optionTable.hasCompare()) {
                                        Callback itemBase = this.owner.optionTable.getCallback();
                                        if (delta.info.key.matches(itemBase)) {
                                            this.owner.optionTable.applyDelta(delta);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    MessageBox.show(89);
                    return true;
                }
            } else if (param.info.type != 153) {
                return true;
            } else {
                // Type 153: list snapshot whose matching items update currentQuote without
                // touching the trend arrays.
                boolean finished = false;
                Vector buffer = new Vector();
                if (Protocol.version <= 2) {
                    ListHeader header = new ListHeader();
                    header.read(packet);
                    // The list header takes 2 more bytes besides the usual 15.
                    int readCount = param.length - 15 - 2;
                    while (!finished) {
                        ListItem source = new ListItem();
                        source.read(packet, header.fieldCount, this.kLine.ref);
                        readCount -= source.info.size;
                        // Items with a negative size still count against the payload but are not
                        // kept.
                        if (source.info.size >= 0) {
                            buffer.addElement(source);
                        }

                        if (readCount <= 0) {
                            finished = true;
                        }
                    }

                    int size = buffer.size();
                    ListItem item = new ListItem();

                    for (int listIndex = 0; listIndex < size; ++listIndex) {
                        item = (ListItem) buffer.elementAt(listIndex);
                        // An item matches by code or by name.
                        if ((item.info.code != null && this.kLine.ref.key.matches(item.info.code))
                                || (item.info.name != null && this.kLine.ref.sameAs(item.info.name))) {
                            this.owner.currentQuote.applyItem(item);
                        }
                    }
                } else {
                    int skipped = param.length - 15;

                    while (!finished) {
                        DeltaPacket packetObj = new DeltaPacket();
                        packetObj.read(packet);
                        buffer.addElement(packetObj);
                        skipped -= packetObj.size;
                        if (skipped <= 0) {
                            finished = true;
                        }
                    }

                    int size = buffer.size();
                    DeltaPacket packetObj = new DeltaPacket();

                    for (int i1 = 0; i1 < size; ++i1) {
                        packetObj = (DeltaPacket) buffer.elementAt(i1);
                        if ((packetObj.info.key != null && this.kLine.ref.key.matches(packetObj.info.key))
                                || (packetObj.info != null && this.kLine.ref.sameAs(packetObj.info))) {
                            this.owner.currentQuote.applyDelta(packetObj);
                        }

                        if (this.owner.optionTable.hasCompare()) {
                            ProductInfo stateRef = this.owner.optionTable.getQuote().ref;
                            if (packetObj.info.sameAs(stateRef)) {
                                this.owner.optionTable.applyDelta(packetObj);
                            }
                        }
                    }
                }

                MessageBox.show(6);
                MessageBox.show(89);
                // The buffer is cleared after all items are applied.
                buffer.removeAllElements();
                return true;
            }
        } catch (Exception error) {
            // A failed parse is logged and still returns true, so the caller treats the packet as
            // consumed.
            MessageBox.show(87);
            error.printStackTrace();
            return true;
        } finally {
            if (packet != null) {
                try {
                    packet.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }

        }
    }

    public final CalcResult getPeriod() {
        return this.period;
    }

    public final KeyRecord getRoute() {
        return this.route;
    }

    /**
     * Pushes a synthetic quote through applyRecord while the current time is strictly inside one
     * of the schedule's sessions, so minutes without trades still get a point. The quote copies
     * owner.currentQuote, is cleared, then carries the newest stored close and high, the current
     * valueA and baseValue, flag 0 (so its volume is zeroed) and the current date.
     */
    public final void refreshCurrent() {
        boolean flag = false;
        if (this.period != null) {
            DateTimeValue nowBridge = new DateTimeValue();
            nowBridge.setValue(Settings.currentDate);
            long iNow = TimeRules.toEpochSeconds(nowBridge);
            CalcResult period = new CalcResult();
            period.copyFrom(this.period);
            int len = period.sessions.length;

            for (int i = 0; i < len; ++i) {
                // Both bounds are exclusive: the exact start or end second of a session produces
                // no point.
                if ((iNow > period.sessions[i].start) && (iNow < period.sessions[i].end)) {
                    flag = true;
                    break;
                }
            }
        }

        if (flag) {
            KLineData lineData = new KLineData();

            try {
                if (this.owner.currentQuote != null) {
                    lineData.copyFrom(this.owner.currentQuote);
                    lineData.clear();
                    // The length checks require the arrays to reach count before reading the
                    // newest close and high.
                    if ((this.history.closes != null) && (this.history.closes.length >= this.count)) {
                        lineData.close = this.history.closes[(this.count - 1)];
                    }

                    if ((this.history.highs != null) && (this.history.highs.length >= this.count)) {
                        lineData.high = this.history.highs[(this.count - 1)];
                    }

                    lineData.valueA = this.owner.currentQuote.valueA;
                    lineData.baseValue = this.owner.currentQuote.baseValue;
                    lineData.flag = 0;
                    lineData.date = Settings.currentDate;
                    this.applyRecord(lineData);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

    }

    /**
     * cancel stops future runs; clearing both references lets startRefresh create a new timer.
     */
    public final void stopRefresh() {
        synchronized (this) {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
                this.refreshTask = null;
            }

        }
    }

    /**
     * Writes what handleRecord reads back: the current quote under kLine.ref when its encoded code
     * is non-empty, and always a CacheEntry with history, count, lastMinute and lastDate.
     */
    public final synchronized void save() {
        String code = Codec.encode(this.owner.currentQuote.ref.key.code);
        if (!code.equals("")) {
            CacheManager.instance.putKLine(this.kLine.ref, this.owner.currentQuote);
        }

        CacheEntry cache = new CacheEntry();
        cache.set(this.history, this.count, this.lastMinute, this.lastDate);
        CacheManager.instance.putEntry(this.kLine.ref, cache);
    }

    /**
     * Set after the session-start requestTrend in onPacket and cleared once the clock leaves that
     * minute.
     */
    private boolean cleanupDone = false;

    /**
     * Evicts pending cached trends that isStale reports as older than the current trading day, and
     * reloads the shown trend when it was among them or is itself stale.
     */
    public final void cleanup() {
        new DateTimeValue().setValue(Settings.currentDate);
        int count = CacheManager.instance.pending.size();
        boolean flag = false;
        DateTimeValue dateHolder = new DateTimeValue();

        for (int i = 0; i < count; ++i) {
            // splitRecord yields the market at index 0 and the code at index 1; null results are
            // skipped.
            String[] key = CacheManager.splitRecord((String) CacheManager.instance.pending.elementAt(i));
            if (key != null) {
                short market = (short) Integer.parseInt(key[0]);
                Catalog file = CacheManager.instance.getCatalog(market, false);
                if (file != null) {
                    CacheEntry cache = file.getEntry(key[1]);

                    try {
                        dateHolder.setValue(cache.getDate());
                        int minute = cache.getMinute();
                        long offset = TimeRules.toEpochSeconds(dateHolder) + minute * 60;
                        if (cache != null) {
                            // Every entry is judged with this.kLine's market schedule, whatever
                            // market the entry belongs to.
                            if (this.isStale(offset, this.kLine)) {
                                file.removeEntry(key[1]);
                                // Removal shifts later elements down, so i and count both drop by
                                // one to visit the next entry.
                                CacheManager.instance.pending.removeElementAt(i);
                                --i;
                                --count;
                                String code = Codec.decode(this.kLine.ref.key.code);
                                // Only when the removed code is the shown one and owner state is
                                // still 33792, as set by reset, is the trend rebuilt and requested
                                // again.
                                if (code.equals(key[1]) && (this.owner.state == 33792)) {
                                    Log.e("Upgrade", "==已清理走势1==");
                                    this.reset();
                                    MessageBox.show(6);
                                    this.owner.requestTrend();
                                }

                                flag = true;
                            }
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        }

        // When nothing was removed, the shown trend's own lastDate and lastMinute are checked; a
        // stale one is reset, marked invalid on the owner and requested again.
        dateHolder.setValue(this.lastDate);
        long offset = TimeRules.toEpochSeconds(dateHolder) + this.lastMinute * 60;
        if ((this.kLine != null) && (!flag)) {
            boolean expired = this.isStale(offset, this.kLine);
            if ((expired) && (this.owner.state == 33792)) {
                Log.e("Upgrade", "==已清理走势2==");
                this.reset();
                MessageBox.show(6);
                this.owner.trendValid = false;
                this.owner.requestTrend();
            }
        }

    }
}
