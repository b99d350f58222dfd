// Stand-in for the framework's date formatters: the default patterns the app's screens use.
package com.sap.mobile.meps.core.util;

import java.text.SimpleDateFormat;

public class CustomDateFormatter extends SimpleDateFormat {
	private static final long serialVersionUID = 1L;

	public CustomDateFormatter(String pattern) {
		super(pattern);
	}

	/** e.g. "Wed, Dec 9, 2026" */
	public static CustomDateFormatter getDefaultDaySpelledDateFormatter() {
		return new CustomDateFormatter("EEE, MMM d, yyyy");
	}

	/** e.g. "December 2026" */
	public static CustomDateFormatter getDefaultMonthAndYearDateFormatter() {
		return new CustomDateFormatter("MMMM yyyy");
	}

	/** e.g. "14:05" */
	public static CustomDateFormatter getDefaultTimeFormatter() {
		return new CustomDateFormatter("HH:mm");
	}
}
