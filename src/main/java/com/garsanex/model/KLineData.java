package com.garsanex.model;

/**
 * A product's quote record: the product info (info, also named product and ref), the prices,
 * the order book depth and the volumes, plus the time-share point derived from them.
 *
 * The apply methods take the update records (PacketRecord, PacketEntry, DeltaPacket,
 * ListItem) into the quote and keep the time-share point in step.
 */
public class KLineData {
	/** Depth levels kept per side. */
	public static final int MAX_LEVELS = 5;

	/** One order book level. */
	public static class Level {
		public float price;
		public long volume;

		public void copyFrom(Level other) {
			price = other == null ? 0f : other.price;
			volume = other == null ? 0L : other.volume;
		}
	}

	/** The product key the schedule requests are made for (the same key as info.key). */
	public static class RequestKey {
		public final Callback product;

		RequestKey(Callback product) {
			this.product = product;
		}
	}

	/** Product info; product and ref name the same object. */
	public final ProductInfo info = new ProductInfo();
	public final ProductInfo product = info;
	public final ProductInfo ref = info;
	public final RequestKey request = new RequestKey(info.key);

	/** Cross-day mode of the product's schedule, as TimeRules.findSchedule takes it. */
	public short type;
	/** Id of the rule set (ColumnSet) that narrows the schedule; 0 for none. */
	public int ruleId;
	public short minMove;
	/** Favourites fields "ti" and "tt". */
	public int timeIndex;
	public byte timeType;

	/** Time of the last trade in epoch seconds with no time zone (DateTimeValue.set). */
	public int time;
	public float lastPrice;
	public float openPrice;
	public float highPrice;
	public float lowPrice;
	public float averagePrice;
	public float preClosePrice;
	public float preSettle;
	public float settlePrice;
	public float upperLimit;
	public float lowerLimit;
	/** Total volume traded today. */
	public long volume;
	/** The total volume before the last update. */
	public long lastVolume;
	/** Volume of the last trade (current hand). */
	public long currentVolume;
	public long openInterest;
	public long preOpenInterest;
	public double turnover;
	public long innerVolume;
	public long outerVolume;
	/** outerVolume - innerVolume. */
	public long volumeDiff;
	public float volumeRatio;
	public int bidLevels;
	public int askLevels;
	public Level[] bids = newLevels();
	public Level[] asks = newLevels();

	/** Option fields: optionType 1 put, 2 call; exerciseStyle 1 American, 2 European. */
	public float strikePrice;
	public float contractUnit;
	public byte optionType;
	public byte exerciseStyle;
	public String underlying = "";
	public int expiryDate;
	public int remainingDays;

	/**
	 * The time-share point of this quote (see updatePoint): date, close (last price), high
	 * (average price, else the last price), tickCount (total volume), vol (volume of the last
	 * trade), valueA (open interest), valueB (turnover), baseValue (previous settlement, else
	 * previous close), flag (1 when the last update brought volume).
	 */
	public int date;
	public float close;
	public float high;
	public long tickCount;
	public long vol;
	public double valueA;
	public double valueB;
	public float baseValue;
	public int flag;

	public KLineData() {
	}

	private static Level[] newLevels() {
		Level[] levels = new Level[MAX_LEVELS];
		for (int i = 0; i < MAX_LEVELS; i++) {
			levels[i] = new Level();
		}
		return levels;
	}

	/** Copies everything: product info, values, schedule fields and the time-share point. */
	public void copyFrom(KLineData other) {
		if (other == null) {
			return;
		}
		info.copyFrom(other.info);
		type = other.type;
		ruleId = other.ruleId;
		minMove = other.minMove;
		timeIndex = other.timeIndex;
		timeType = other.timeType;
		copyValues(other);
		lastVolume = other.lastVolume;
		currentVolume = other.currentVolume;
		date = other.date;
		close = other.close;
		high = other.high;
		tickCount = other.tickCount;
		vol = other.vol;
		valueA = other.valueA;
		valueB = other.valueB;
		baseValue = other.baseValue;
		flag = other.flag;
	}

	/**
	 * Clears the values and the time-share point; the product info and the schedule fields are
	 * kept.
	 */
	public void clear() {
		copyValues(new KLineData());
		lastVolume = 0L;
		currentVolume = 0L;
		date = 0;
		close = 0f;
		high = 0f;
		tickCount = 0L;
		vol = 0L;
		valueA = 0d;
		valueB = 0d;
		baseValue = 0f;
		flag = 0;
	}

	/** Takes a quote record (types 154, 201, 202): its product, prices and volume. */
	public void setRecord(PacketRecord record) {
		if (record == null) {
			return;
		}
		info.copyFrom(record.product);
		lastPrice = record.lastPrice;
		preClosePrice = record.preClose;
		preSettle = record.preSettle;
		openPrice = record.open;
		takeVolume(record.volume, 0L);
		updatePoint();
	}

	/** Applies a type-250 update record (protocol 2 and below). */
	public void applyEntry(PacketEntry entry) {
		if (entry == null) {
			return;
		}
		time = entry.time;
		lastPrice = entry.lastPrice;
		openPrice = entry.open;
		highPrice = entry.high;
		lowPrice = entry.low;
		takeVolume(entry.volume, entry.lastVolume);
		openInterest = entry.openInterest;
		setTop(entry.bidPrice, entry.bidVolume, entry.askPrice, entry.askVolume);
		updatePoint();
	}

	/**
	 * Applies a self-sized update record (protocol above 2), depth included. A quote with no
	 * product yet takes the record's product too.
	 */
	public void applyDelta(DeltaPacket delta) {
		if (delta == null) {
			return;
		}
		if (info.key.isEmpty() && delta.info != null) {
			info.copyFrom(delta.info);
		}
		time = delta.time;
		lastPrice = delta.lastPrice;
		openPrice = delta.open;
		highPrice = delta.high;
		lowPrice = delta.low;
		preClosePrice = delta.preClose;
		preSettle = delta.preSettle;
		takeVolume(delta.volume, delta.lastVolume);
		openInterest = delta.openInterest;
		int depth = Math.min(delta.depth, MAX_LEVELS);
		for (int i = 0; i < MAX_LEVELS; i++) {
			bids[i].price = i < depth && i < delta.bidPrices.length ? delta.bidPrices[i] : 0f;
			bids[i].volume = i < depth && i < delta.bidVolumes.length ? delta.bidVolumes[i] : 0L;
			asks[i].price = i < depth && i < delta.askPrices.length ? delta.askPrices[i] : 0f;
			asks[i].volume = i < depth && i < delta.askVolumes.length ? delta.askVolumes[i] : 0L;
		}
		bidLevels = depth;
		askLevels = depth;
		updatePoint();
	}

	/** Same as applyDelta; the name the option and list pagers use for a fresh record. */
	public void readFrom(DeltaPacket delta) {
		applyDelta(delta);
	}

	/**
	 * Applies a type-153 snapshot item (protocol 2 and below): only the values it carried
	 * (its first fieldCount values, in ListItem.FIELDS order) are taken.
	 */
	public void applyItem(ListItem item) {
		if (item == null) {
			return;
		}
		int n = item.fieldCount;
		if (n > 0) lastPrice = item.lastPrice;
		if (n > 1) openPrice = item.open;
		if (n > 2) highPrice = item.high;
		if (n > 3) lowPrice = item.low;
		if (n > 4) preClosePrice = item.preClose;
		if (n > 5) preSettle = item.preSettle;
		if (n > 6) takeVolume(item.volume, n > 7 ? item.lastVolume : 0L);
		if (n > 8) openInterest = item.openInterest;
		if (n > 9) {
			bids[0].price = item.bidPrice;
			bidLevels = Math.max(bidLevels, 1);
		}
		if (n > 10) bids[0].volume = item.bidVolume;
		if (n > 11) {
			asks[0].price = item.askPrice;
			askLevels = Math.max(askLevels, 1);
		}
		if (n > 12) asks[0].volume = item.askVolume;
		updatePoint();
	}

	/**
	 * Sets the total volume. lastVolume becomes the total before this trade: the one sent when
	 * non-zero, else the total held so far; the last trade's volume is the difference.
	 */
	private void takeVolume(long total, long previous) {
		long before = previous > 0L ? previous : volume;
		volume = total;
		lastVolume = before;
		currentVolume = before > 0L && total > before ? total - before : 0L;
	}

	/** Sets the best bid and ask as the only depth level. */
	private void setTop(float bidPrice, long bidVolume, float askPrice, long askVolume) {
		bids[0].price = bidPrice;
		bids[0].volume = bidVolume;
		asks[0].price = askPrice;
		asks[0].volume = askVolume;
		for (int i = 1; i < MAX_LEVELS; i++) {
			bids[i].copyFrom(null);
			asks[i].copyFrom(null);
		}
		bidLevels = 1;
		askLevels = 1;
	}

	/** Derives the time-share point from the values. */
	public void updatePoint() {
		date = time;
		close = lastPrice;
		high = averagePrice != 0f ? averagePrice : lastPrice;
		tickCount = volume;
		vol = currentVolume;
		valueA = openInterest;
		valueB = turnover;
		baseValue = preSettle != 0f ? preSettle : preClosePrice;
		flag = currentVolume > 0L ? 1 : 0;
	}

	/** Copies the quote values (prices, volumes, depth, option fields). */
	public void copyValues(KLineData v) {
		time = v.time;
		lastPrice = v.lastPrice;
		openPrice = v.openPrice;
		highPrice = v.highPrice;
		lowPrice = v.lowPrice;
		averagePrice = v.averagePrice;
		preClosePrice = v.preClosePrice;
		preSettle = v.preSettle;
		settlePrice = v.settlePrice;
		upperLimit = v.upperLimit;
		lowerLimit = v.lowerLimit;
		volume = v.volume;
		openInterest = v.openInterest;
		preOpenInterest = v.preOpenInterest;
		turnover = v.turnover;
		innerVolume = v.innerVolume;
		outerVolume = v.outerVolume;
		volumeDiff = v.volumeDiff;
		volumeRatio = v.volumeRatio;
		bidLevels = Math.min(v.bidLevels, MAX_LEVELS);
		askLevels = Math.min(v.askLevels, MAX_LEVELS);
		for (int i = 0; i < MAX_LEVELS; i++) {
			bids[i].copyFrom(v.bids[i]);
			asks[i].copyFrom(v.asks[i]);
		}
		strikePrice = v.strikePrice;
		contractUnit = v.contractUnit;
		optionType = v.optionType;
		exerciseStyle = v.exerciseStyle;
		underlying = v.underlying == null ? "" : v.underlying;
		expiryDate = v.expiryDate;
		remainingDays = v.remainingDays;
	}
}
