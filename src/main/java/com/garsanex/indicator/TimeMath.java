/*
 * Static helpers that add up session lengths and trading minutes from a KeyRecord's sessions and a
 * day schedule, plus an array difference.
 */
package com.garsanex.indicator;

import com.common.DateTimeValue;
import com.garsanex.model.CalcResult;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.Settings;

public final class TimeMath {
	public static double subtractSum(double value, double[] values, long count) {
		if (values == null) {
			return 0;
		}
		long sum = 0L;
		// Only the first count-1 entries are summed, and the long accumulator drops fractions on
		// each add, so 10 minus {1.5, 2.5} with count 3 gives 7.
		for (int i = 0; i < count - 1L; i++) {
			sum += values[i];
		}
		return value - sum;
	}

	public static int totalSpan(KeyRecord record) {
		try {
			byte sessionCount = record.sessionCount;
			int total = 0;
			for (int j = 0; j < sessionCount; j++) {
				int start = record.sessions[j].start;
				int end = record.sessions[j].end;
				int span = Math.abs(end - start);
				total += span;
				// The first session counts one extra, so sessions 540-690 and 780-900 give
				// 150+1+120 = 271.
				if (j == 0)
					total++;
			}
			return total;
		} catch (Exception exception) {
			exception.toString();
		}
		return 0;
	}

	public static int countMinutes(KeyRecord record, CalcResult tradingDay) {
		byte sessionCount = record.sessionCount;

		CalcResult day = new CalcResult();
		day.copyFrom(tradingDay);

		DateTimeValue value = new DateTimeValue();
		value.set(Settings.startYear);
		long time = TimeRules.toEpochSeconds(value);
		long limit = time - time % 60L;

		long openTime = day.openTime;
		long closeTime = day.closeTime;
		int count = 0;
		for (int j = 0; j < sessionCount; j++) {
			long start = day.sessions[j].start;
			long end = day.sessions[j].end;
			// Each session counts the open-to-close minute steps that fall in [start, end) and are
			// not past the Settings.startYear limit.
			for (long minute = openTime; minute <= closeTime; minute += 60L)
				if ((minute > limit) || (minute < start) || (minute >= end))
					continue;
				else
					count++;
		}
		return count;
	}
}
