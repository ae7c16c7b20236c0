package com.pelnelio.java.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time formatting helpers.
 */
public final class Time {
	private Time() {
	}

	/**
	 * @return the date and time to the millisecond, e.g. "2024-05-01 13:04:05.123"
	 */
	public static String formatMillisecondDayTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
	}
}
