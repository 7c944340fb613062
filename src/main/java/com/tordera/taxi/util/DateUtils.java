/*
 * Time helpers. Each period method subtracts the two Date timestamps and divides by a millisecond
 * unit in floating point, so the result can be fractional and is negative when endDate comes
 * before startDate.
 */
package com.tordera.taxi.util;

import java.util.Date;
import java.util.Formatter;

public class DateUtils {
	public static final int MILLIS_IN_SECOND = 1000;
	public static final int MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60;
	public static final int MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;
	
	public static final int SECONDS_IN_MINUTE = 60;
	public static final int SECONDS_IN_HOUR = SECONDS_IN_MINUTE * 60;
	
	public static double getPeriodTotalHours(Date startDate, Date endDate) {
		return (endDate.getTime() - startDate.getTime()) / (double) MILLIS_IN_HOUR;
	}
	
	public static double getPeriodTotalMinutes(Date startDate, Date endDate) {
		return (endDate.getTime() - startDate.getTime()) / (double) MILLIS_IN_MINUTE;
	}
	
	public static double getPeriodTotalSeconds(Date startDate, Date endDate) {
		return (endDate.getTime() - startDate.getTime()) / (double) MILLIS_IN_SECOND;
	}
	
	public static String timeSpanToString(int seconds) {
		Formatter formatter = new Formatter();
		
		// Splits the count into parts: for 3725 seconds, hours is 1, minutes is (3725 - 3600) / 60
		// floored to 2, and secondsLeft is 5, which gives 1:02:05. Hours are not padded.
		int hours = (int) Math.floor(seconds / (float) SECONDS_IN_HOUR);
		int minutes = (int) Math.floor((seconds - hours * SECONDS_IN_HOUR) / (float) SECONDS_IN_MINUTE);
		int secondsLeft = seconds - hours * SECONDS_IN_HOUR - minutes * SECONDS_IN_MINUTE;
		return formatter.format("%d:%02d:%02d", hours, minutes, secondsLeft).toString();
	}
}
