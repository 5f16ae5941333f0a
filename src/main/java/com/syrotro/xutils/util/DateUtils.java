package com.syrotro.xutils.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/** Patterns picked by index when formatDate is given no pattern: date and time, date, time. */
	private static final String[] PATTERNS = { "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "HH:mm:ss" };

	public static Date getCurDate() {
		return new Date();
	}

	public static long getCurDateTime() {
		return System.currentTimeMillis();
	}

	public static String formatDate(long time, String pattern) {
		return formatDate(new Date(time), pattern);
	}

	/** The date in the pattern, or "" for no date. */
	public static String formatDate(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** The date in the pattern, or, when the pattern is empty, in PATTERNS[patternIndex]. */
	public static String formatDate(Date date, String pattern, int patternIndex) {
		return formatDate(date, pattern == null || pattern.length() == 0 ? PATTERNS[patternIndex] : pattern);
	}

	public static long parseLong(Date date) {
		return date.getTime();
	}

	/** The milliseconds of the text read in the pattern, or 0 when it does not match. */
	public static long parseLong(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text).getTime();
		} catch (ParseException e) {
			LogUtils.e(e.getMessage(), e);
			return 0;
		}
	}
}
