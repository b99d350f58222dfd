// Stand-in for the framework's value-to-text conversions.
package com.sap.mobile.meps.core.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Converter {
	private static final Pattern ODATA_TIME = Pattern.compile("PT(\\d+)H(\\d+)M(\\d+)S");

	/** The date in the formatter's pattern; "" for no date. */
	public static String toStringAsDate(Date date, CustomDateFormatter formatter) {
		return date == null ? "" : formatter.format(date);
	}

	/**
	 * Like toStringAsDate, but a date of today is shown as its time of day when todayAsTime is
	 * set; null for no date.
	 */
	public static String toStringAsDate(Date date, CustomDateFormatter formatter, boolean todayAsTime) {
		if (date == null) {
			return null;
		}
		if (todayAsTime && DateAndTime.isSameDay(date, DateAndTime.newDate())) {
			return CustomDateFormatter.getDefaultTimeFormatter().format(date);
		}
		return formatter.format(date);
	}

	/** "start - end" in the formatter's pattern. */
	public static String toStringAsDuration(Date start, Date end, CustomDateFormatter formatter) {
		return toStringAsDate(start, formatter) + " - " + toStringAsDate(end, formatter);
	}

	/** An OData time such as "PT14H05M30S" as "14:05"; other text unchanged, null as "". */
	public static String toStringAsOdataTime(String odataTime) {
		if (odataTime == null) {
			return "";
		}
		Matcher m = ODATA_TIME.matcher(odataTime);
		return m.matches() ? m.group(1) + ":" + m.group(2) : odataTime;
	}

	/** The day, followed by the OData time of day when withTime is set; "" for no date. */
	public static String toDateTimeExpression(boolean withTime, Date date, String odataTime) {
		String day = toStringAsDate(date, CustomDateFormatter.getDefaultDaySpelledDateFormatter());
		if (!withTime || day.length() == 0 || odataTime == null || odataTime.length() == 0) {
			return day;
		}
		return day + " " + toStringAsOdataTime(odataTime);
	}
}
