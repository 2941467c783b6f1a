/*
 * Tests TimeFormat's date, time and elapsed-time strings, replacing its static formatter where a
 * test needs fixed patterns.
 */
package com.brinorio;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class TimeFormatTest {
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	/**
	 * The formatter is static state shared by every test, so it is reset to medium date and short
	 * time after each one.
	 */
	@After
	public void resetFormatter() {
		TimeFormat.setFormatter(new TimeFormat.Formatter() {
			public DateFormat getDateFormat() {
				return DateFormat.getDateInstance(DateFormat.MEDIUM);
			}

			public DateFormat getTimeFormat() {
				return DateFormat.getTimeInstance(DateFormat.SHORT);
			}
		});
	}

	@Test
	public void fullDateTimeIsInTheCalendarsZone() {
		TimeFormat.setFormatter(new TimeFormat.Formatter() {
			public DateFormat getDateFormat() {
				return new SimpleDateFormat("yyyy-MM-dd");
			}

			public DateFormat getTimeFormat() {
				return new SimpleDateFormat("HH:mm");
			}
		});
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
		// Midnight from getDate plus 23 hours 30 minutes, shown in a GMT+02:00 calendar, is
		// expected to read 01:30 on January 2, so the output must follow the calendar's zone
		// rather than the default one.
		calendar.setTimeInMillis(TimeFormat.getDate(2020, 0, 1).getTimeInMillis() + 23 * 60 * MINUTE + 30 * MINUTE);
		assertEquals("2020-01-02 01:30", TimeFormat.getFullDateTime(calendar));
	}

	@Test
	public void fullTimeIsZeroPadded() {
		Calendar calendar = TimeFormat.getDate(2020, 5, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 5);
		calendar.set(Calendar.SECOND, 7);
		assertEquals("09:05:07", TimeFormat.getFullTime(calendar));
	}

	@Test
	public void elapsedTimeUnits() {
		assertEquals("45 minutes", TimeFormat.getElapsedTime(45 * MINUTE, false, true, false));
		// With the second flag set, 61 seconds round up to 2 minutes; the -75 minutes case below
		// shows that the sign is dropped.
		assertEquals("2 minutes", TimeFormat.getElapsedTime(61000, true, true, false));
		assertEquals("1 hour 15 minutes", TimeFormat.getElapsedTime(-75 * MINUTE, false, true, false));
		assertEquals("3 hours", TimeFormat.getElapsedTime(180 * MINUTE, false, true, false));
		assertEquals("2 days", TimeFormat.getElapsedTime(2 * DAY, false, true, false));
		// The last flag reports whole days only, so 3 hours gives 0 days; with the third flag
		// false, 40 days give the bare unit with no count.
		assertEquals("0 days", TimeFormat.getElapsedTime(180 * MINUTE, false, true, true));
		assertEquals("month", TimeFormat.getElapsedTime(40 * DAY, false, false, false));
		assertEquals("1 year 1 month", TimeFormat.getElapsedTime(400 * DAY, false, true, false));
	}
}
