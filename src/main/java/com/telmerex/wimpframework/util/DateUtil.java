/*
 * Formats and parses dates with commons-lang helpers; parseDate tries its three patterns in the
 * order given and answers null instead of throwing.
 */
package com.telmerex.wimpframework.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

public final class DateUtil {
	/**
	 * 按指定格式输出日期,例如"yyyy-MM-dd HH:mm"
	 */
	public static String getDateFormatString(Date date, String pattern) {
		return DateFormatUtils.format(date, pattern);
	}

	/**
	 * 解析"yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd HH:mm"或"yyyy-MM-dd"格式的字符串,无法解析时返回null
	 */
	public static Date parseDate(String str) {
		try {
			// A date-only text gives midnight of that day, as the JSON test shows.
			return DateUtils.parseDate(str, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" });
		} catch (ParseException e) {
			return null;
		}
	}
}
