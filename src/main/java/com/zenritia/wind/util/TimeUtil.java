/*
 * Parses date strings with caller-given SimpleDateFormat patterns to shift, compare or subtract
 * times. Each method catches a parse failure and returns a fallback value instead.
 */
package com.zenritia.wind.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtil {

	/**
	 * date（按 fromFormat）在 field（Calendar 的字段，如 Calendar.MINUTE）上加 amount，按 toFormat 返回
	 */
	public static String getDateFrom(String date, String fromFormat, int amount, String toFormat, int field) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat(fromFormat).parse(date));
			calendar.add(field, amount);
			return new SimpleDateFormat(toFormat).format(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse failure the input comes back unchanged, still in fromFormat rather than
			// toFormat.
			return date;
		}
	}

	/**
	 * first 早于 second 时返回 true
	 */
	public static boolean beforeThan(String first, String second, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.parse(first).before(sdf.parse(second));
		} catch (ParseException e) {
			e.printStackTrace();
			// Equal times also give false.
			return false;
		}
	}

	/**
	 * later 与 earlier 相差的整分钟数（只有数字）
	 */
	public static String getRemainTime(String later, String earlier, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date end = sdf.parse(later);
			Date start = sdf.parse(earlier);
			// Integer division truncates toward zero, so times 90 seconds apart give "1"; if later
			// precedes earlier, the count is negative.
			return "" + (end.getTime() - start.getTime()) / (60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
			return "0";
		}
	}
}
