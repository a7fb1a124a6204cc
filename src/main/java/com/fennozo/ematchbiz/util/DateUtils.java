/*
 * Date parsing and formatting built on SimpleDateFormat with Locale.CHINA. Every parser goes
 * through parse, which returns null for null or unparseable input, and the caller then picks a
 * fallback such as today or the next pattern. A new formatter is created on each call, so the
 * static methods can be used from several threads at once.
 */
package com.fennozo.ematchbiz.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public final class DateUtils {

	private static final String YEAR_MONTH_DAY = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";
	private static final String HOUR_MINUTE = "HH:mm";

	private DateUtils() {
	}

	private static Date parse(String pattern, String s) {
		if (s == null) {
			return null;
		}
		try {
			// trim drops surrounding spaces. DateFormat.parse reads only as much text as the
			// pattern needs and ignores the rest.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 解析yyyy-MM-dd（也接受yyyy-M-d，及后面带时间的字符串）。为空或无法解析时返回当天
	 */
	public static Date parseDateOrToday(String s) {
		Date date = parse(YEAR_MONTH_DAY, s);
		return date != null ? date : new Date();
	}

	/**
	 * 是否是今天
	 */
	public static boolean isTheSameDay(Date date) {
		return compareYearMonthDay(date, new Date()) == 0;
	}

	/**
	 * 与当前时间之差（毫秒），负数表示已过去
	 */
	public static long getTimeDiffer(Date date) {
		if (date == null) {
			// A null date gives 0, the same result as a date equal to now.
			return 0;
		}
		return date.getTime() - System.currentTimeMillis();
	}

	/**
	 * 解析yyyy-MM-dd HH:mm:ss（快递信息时间）
	 */
	public static Date genDateFromStr(String s) {
		// Patterns run from longest to shortest. Because parsing ignores trailing text, trying
		// yyyy-MM-dd first would drop the time from every input. Text with hours and minutes but
		// no seconds fails DATE_TIME and then matches DATE_MINUTE.
		Date date = parse(DATE_TIME, s);
		if (date == null) {
			date = parse(DATE_MINUTE, s);
		}
		if (date == null) {
			date = parse(YEAR_MONTH_DAY, s);
		}
		return date;
	}

	/**
	 * 同genDateFromStr，只保留年月日（当天0点）
	 */
	public static Date genYearMonthDayFromStr(String s) {
		return parse(YEAR_MONTH_DAY, s);
	}

	public static String getYearMonthDay(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(YEAR_MONTH_DAY, Locale.CHINA).format(date);
	}

	public static String getHourMinute(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(HOUR_MINUTE, Locale.CHINA).format(date);
	}

	/**
	 * 按天比较：同一天返回0，a晚于b返回1，a早于b返回-1
	 */
	public static int compareYearMonthDay(Date a, Date b) {
		if (a == null || b == null) {
			// A null on either side counts as earlier, so isTheSameDay(null) returns false.
			return -1;
		}
		// Calendar.getInstance uses the default time zone, so the day boundaries are local days.
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		// Packs year, month and day into one int so that a single comparison orders days. The
		// month is 0-based but below 100, so the order holds: January 5 and February 1 of one year
		// give year*10000+5 and year*10000+101.
		int da = ca.get(Calendar.YEAR) * 10000 + ca.get(Calendar.MONTH) * 100 + ca.get(Calendar.DAY_OF_MONTH);
		int db = cb.get(Calendar.YEAR) * 10000 + cb.get(Calendar.MONTH) * 100 + cb.get(Calendar.DAY_OF_MONTH);
		if (da == db) {
			return 0;
		}
		return da > db ? 1 : -1;
	}
}
