// Stand-in for the framework's OData $filter builder: equality conditions joined with AND.
package com.sap.mobile.meps.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FilterBuilder {
	private final StringBuilder filter = new StringBuilder();

	/** Adds "name EQ 'value'"; a value made by toFilterDate stays unquoted. */
	public void addFilterParameterEQ(String name, String value) {
		filter.append(filter.length() == 0 ? "?$filter=" : " AND ");
		filter.append(name).append(" EQ ");
		if (value == null || value.equals("null") || value.startsWith("datetime'")) {
			filter.append(value);
		} else {
			filter.append('\'').append(value.replace("'", "''")).append('\'');
		}
	}

	/** The query part, e.g. "?$filter=CalendarPeriod EQ 'W'", or "" without conditions. */
	@Override
	public String toString() {
		return filter.toString();
	}

	/** An OData datetime literal of the date's wall-clock time, e.g. "datetime'2026-12-09T00:00:00'". */
	public static String toFilterDate(Date date) {
		if (date == null) {
			return "null";
		}
		return "datetime'" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date) + "'";
	}
}
