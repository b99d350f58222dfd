// Stand-in for the framework's date utilities. "Now" is the clock's, or, when the system property
// "app.today" gives a day (yyyy-MM-dd, as tests do), that day at the clock's time of day.
package com.sap.mobile.meps.core.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateAndTime {
	/** The day that the offline demo data is built around. */
	public static final Date OFFLINE_TODAY = new GregorianCalendar(2026, Calendar.DECEMBER, 9).getTime();

	public static Date newDate() {
		return now().getTime();
	}

	/** A new calendar set to now, weeks starting on Monday (ISO week numbers). */
	public static Calendar getDefaultCalendarInstance() {
		Calendar calendar = now();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		return calendar;
	}

	private static Calendar now() {
		Calendar calendar = Calendar.getInstance();
		String today = System.getProperty("app.today");
		if (today != null) {
			String[] day = today.split("-");
			calendar.set(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
		}
		return calendar;
	}

	/** Whether value lies between start and end, both included. */
	public static boolean isBetween(Date start, Date value, Date end) {
		return isBetween(start.getTime(), value.getTime(), end.getTime());
	}

	public static boolean isBetween(long start, long value, long end) {
		return start <= value && value <= end;
	}

	public static boolean isSameDay(Date a, Date b) {
		if (a == null || b == null) {
			return false;
		}
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static void setToStartOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void setToEndOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	public static Date setToFirstMilliOfDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setToStartOfDay(calendar);
		return calendar.getTime();
	}

	public static Date setToLastMilliOfDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setToEndOfDay(calendar);
		return calendar.getTime();
	}
}
