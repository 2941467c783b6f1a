/*
 * Formats dates and times and turns millisecond spans into short readable durations. A replaceable
 * static Formatter supplies the DateFormat objects used by getFullDate and getTime, and both take
 * their time zone from the Calendar they are given. getLocalCalendar and getGMTCalendar build such
 * calendars, and the getDate variants give midnight-GMT calendars. getElapsedTime converts a span
 * to minutes and climbs through minutes, hours, days and weeks, or switches to months and years
 * once the span reaches one average month.
 */
package com.brinorio;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeFormat {
	
	public static interface Formatter {
		public DateFormat getDateFormat();
		public DateFormat getTimeFormat();
	}
	
	/**
	 * Each call builds a new DateFormat in the default locale. getFullDate and getTime change the
	 * returned format's time zone, so fresh instances keep one call from affecting another.
	 */
	private static Formatter formatter = new Formatter() {
		public DateFormat getDateFormat() {
			return DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		
		public DateFormat getTimeFormat() {
			return DateFormat.getTimeInstance(DateFormat.SHORT);
		}
	};
	
	/**
	 * Replaces the formatter for every caller in the process. If a replacement returns shared
	 * DateFormat instances, each formatting call will change their time zone.
	 */
	public static void setFormatter(Formatter formatter) {
		TimeFormat.formatter = formatter;
	}
	
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	
	public static Calendar getLocalCalendar(Date timestamp) {
		if (timestamp == null) return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timestamp);
		return calendar;
	}
	
	public static Calendar getGMTCalendar(Date timestamp) {
		if (timestamp == null) return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(GMT);
		calendar.setTime(timestamp);
		return calendar;
	}
	
	public static String getFullDate(Calendar timestamp) {
		DateFormat format = formatter.getDateFormat();
		// Taking the zone from the calendar makes a GMT calendar print GMT wall-clock time rather
		// than local time.
		format.setTimeZone(timestamp.getTimeZone());
		return format.format(timestamp.getTime());
	}
	
	public static Calendar getDate(Date date) {
		// Truncates to midnight of the date's GMT day, not its local day.
		Calendar calendar = Calendar.getInstance(GMT);
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/**
	 * month is zero-based, as Calendar.MONTH is (0 is January).
	 */
	public static Calendar getDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance(GMT);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return calendar;
	}
	
	public static String getFullDateTime(Calendar timestamp) {
		return getFullDate(timestamp) + " " + getTime(timestamp);
	}
	
	public static String getTime(Calendar timestamp) {
		DateFormat format = formatter.getTimeFormat();
		format.setTimeZone(timestamp.getTimeZone());
		return format.format(timestamp.getTime());
	}
	
	/**
	 * Builds zero-padded 24-hour text from the calendar's own zone; 9:05:03 gives "09:05:03".
	 */
	public static String getFullTime(Calendar timestamp) {
		int hrs = timestamp.get(Calendar.HOUR_OF_DAY);
		int mins = timestamp.get(Calendar.MINUTE);
		int secs = timestamp.get(Calendar.SECOND);
		
		String time = "";
		if(hrs < 10) time += "0";
		time += hrs + ":";
		if(mins < 10) time += "0";
		time += mins + ":";
		if(secs < 10) time += "0";
		time += secs;
		return time;
	}
	
	/**
	 * durations[i] is how many names[i] units make one names[i+1]. The last entry is
	 * Long.MAX_VALUE, so weeks never roll over into a larger unit.
	 */
	private static final long[] durations = new long[] {
		60, 24, 7, Long.MAX_VALUE
	};
	
	private static final String[] names = new String[] {
		"minute", "hour", "day", "week"
	};
	
	/**
	 * An amount of 1 gives the singular name, with a "1 " prefix only when showOne is set. Any
	 * other amount, including 0, gives the count and a plural name ("0 minutes").
	 */
	private static String unit(long amount, String name, boolean showOne) {
		if(amount == 1) {
			if(showOne) return "1 " + name; 
			return name;
		}
		return amount + " " + name + "s";
	}
	
	/**
	 * span is in milliseconds and its sign is ignored. roundUp takes ceiling minutes (61000
	 * gives 2); otherwise it rounds half up (89999 gives 1, 90000 gives 2).
	 */
	public static String getElapsedTime(long span, boolean roundUp, boolean showOne, boolean insideDate) {
		long mins;
		if (roundUp)
			mins = (Math.abs(span)+60*1000-1)/(60*1000);
		else
			mins = (Math.abs(span)+30*1000)/(60*1000);
		// Whole days are used only to count months.
		long days = Math.abs(span)/(24*60*60*1000);
		
		// Divides by the average month length; 45 days gives 1 month, and anything under about
		// 30.44 days takes the unit loop.
		int months = (int)(days/30.4368499);
		if (months == 0) {
			for (int i=0; i<durations.length; i++) {
				long duration = durations[i];
				// With insideDate the first two steps divide without returning, so mins becomes
				// whole days and the result is given in days or weeks; 5 hours gives "0 days".
				if (insideDate && i < 2) {
					// just divide by the duration, making no distinction with the last
					// hours and days after now on dates
					mins = mins/duration;
				} else if (mins < duration) {
					// 45 minutes stops here at i=0 and gives "45 minutes".
					return unit(mins, names[i], showOne);
				} else if (mins < 2*duration) {
					// Between one and two of the next unit both parts are shown: 90 minutes gives
					// "1 hour 30 minutes", and 60 minutes gives "1 hour 0 minutes".
					return unit(mins/duration, names[i+1], true) + " " + unit((mins-duration), names[i], true);
				} else {
					// 180 minutes becomes 3 hours, and i=1 then returns "3 hours".
					mins = mins/duration;
				}
			}
		}
		
		//1 sec is 1000, 1 min is 60*1000, 1 hour is 60*60*1000, 1 day is 24*60*60*1000, 1 month is 30.4368499*24*60*60*1000
		int years = months/12;
		// 400 days gives 13 months, which becomes 1 year and 1 month, shown as "1 year 1 month".
		months = months%12;
		if (years > 0) {
			return unit(years,"year",true) + " " + unit(months,"month",true);
		} else {
			// Months are only reached when months is at least 1, so this is never "0 months".
			return unit(months,"month",showOne);
		}
		
	}
	
}
