package com.b.chart;

/**
 * Quote-table column definitions, shared by the option T table and the quote lists: the title of
 * each column type 0..49 and the default column set. It also keeps two chart settings that other
 * classes read through it: the selected indicator (KLineController) and the time-share point
 * count (TrendManager).
 */
public final class ColumnDefs {

	/** Header text by column type. */
	public static final String[] titles = {
			"名称", // 0
			"最新", // 1
			"涨跌", // 2
			"买价", // 3
			"卖价", // 4
			"买量", // 5
			"卖量", // 6
			"现手", // 7
			"持仓量", // 8
			"均价", // 9
			"开盘", // 10
			"最高", // 11
			"最低", // 12
			"昨收", // 13
			"成交量", // 14
			"涨幅", // 15
			"代码", // 16
			"时间", // 17
			"振幅", // 18
			"成交额", // 19
			"仓差", // 20
			"开仓", // 21
			"平仓", // 22
			"总开仓", // 23
			"总平仓", // 24
			"量差", // 25
			"量比", // 26
			"内盘", // 27
			"外盘", // 28
			"委比", // 29
			"委差", // 30
			"昨结", // 31
			"行权价", // 32
			"类型", // 33
			"时间价值", // 34
			"内在价值", // 35
			"杠杆比率", // 36
			"盈亏平衡", // 37
			"标的", // 38
			"到期日", // 39
			"剩余天数", // 40
			"行权方式", // 41
			"合约单位", // 42
			"买量/卖量", // 43
			"买价/卖价", // 44
			"涨停价", // 45
			"跌停价", // 46
			"结算价", // 47
			"昨持仓", // 48
			"成交额", // 49
	};

	/** Indicator shown under the K-line (440 = VOL, up to 460). */
	public static int currentType = 440;

	/** Points in one time-share day; TrendManager sets it from the product's sessions. */
	public static int trendPoints = 241;

	private static final byte[] DEFAULT_TYPES = { 0, 32, 33, 1, 2, 15, 3, 4, 5, 6, 14, 8, 20, 34, 35, 31, 40 };

	/**
	 * Column type shown for each sort format id of a list request (index = format id, -1 = none);
	 * QuoteManager.sendQuoteRequest maps the ids the same way.
	 */
	private static final int[] SORT_TYPES = { -1, 15, 2, 1, 9, 14, 3, 4, 7, 10, 31, 11, 12, 19, 18, 26, 29, 30,
			27, 28, -1, 13, 8, 25 };

	private ColumnDefs() {
	}

	/** The sort format id that sorts by a column type, or 0 when the type cannot be sorted by. */
	public static int sortFormatOf(int type) {
		for (int id = 1; id < SORT_TYPES.length; id++) {
			if (SORT_TYPES[id] == type) {
				return id;
			}
		}
		return 0;
	}

	/** A fresh copy of the default column set: name, strike, call/put, then prices and volumes. */
	public static byte[] defaultTypes() {
		return DEFAULT_TYPES.clone();
	}
}
