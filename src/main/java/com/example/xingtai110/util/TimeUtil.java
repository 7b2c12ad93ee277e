/*
 * Turns chat times stored as yyMMddHHmmss strings into display text, either the full date and time
 * or a time relative to now. Both public methods parse strictly through one helper and return the
 * input unchanged when it does not parse.
 */
package com.example.xingtai110.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @ClassName: TimeUtil
 * @Description: 聊天消息时间(yyMMddHHmmss)的显示格式
 */
public class TimeUtil {

	// 解析yyMMddHHmmss，不能解析时返回null
	private static Date parse(String time) {
		if (time == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(time, pos);
		// Non-lenient parsing rejects values such as month 13, and requiring the position to reach
		// the end rejects trailing text such as 231115061320x.
		return pos.getIndex() == time.length() ? date : null;
	}

	/**
	 * 完整时间，如2023-11-15 06:13:20
	 */
	public static String getFormatTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * 相对时间：刚刚、N分钟前、今天 HH:mm、昨天 HH:mm，更早为yy-MM-dd HH:mm
	 */
	public static String getRelativeTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// Future times fail diff >= 0 here and below, so they fall through to the calendar
		// comparisons.
		if (diff >= 0 && diff < 60 * 1000) {
			return "刚刚";
		}
		// For example, 150000 ms ago gives 150000 / 60000 = 2, shown as 2 followed by the
		// minutes-ago suffix.
		if (diff >= 0 && diff < 60 * 60 * 1000) {
			return diff / (60 * 1000) + "分钟前";
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar day = Calendar.getInstance();
		String hourMinute = new SimpleDateFormat("HH:mm").format(date);
		if (isSameDay(then, day)) {
			return "今天 " + hourMinute;
		}
		// Moving today's calendar back one day lets the same year and day-of-year test detect
		// yesterday, even across a year boundary.
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (isSameDay(then, day)) {
			return "昨天 " + hourMinute;
		}
		return new SimpleDateFormat("yy-MM-dd HH:mm").format(date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
