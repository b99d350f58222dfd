// Stand-in for the framework's comparator of entities by their properties, applied in the order
// the sort fields were added. Dates compare by time, numbers by value, other text ignoring case;
// a missing value comes first.
package com.sap.mobile.meps.core.util;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataEntriesComparator<T extends DataCollectionItem> implements Comparator<T> {
	private static final Pattern ODATA_DATE = Pattern.compile("/Date\\((-?\\d+).*");
	private final List<String> fields = new ArrayList<String>();
	private final List<Boolean> descending = new ArrayList<Boolean>();

	public void addSortFieldAscending(String field) {
		fields.add(field);
		descending.add(false);
	}

	public void addSortFieldDescending(String field) {
		fields.add(field);
		descending.add(true);
	}

	@Override
	public int compare(T a, T b) {
		for (int i = 0; i < fields.size(); i++) {
			int result = compareValues(a.getPropertyValue(fields.get(i)), b.getPropertyValue(fields.get(i)));
			if (result != 0) {
				return descending.get(i) ? -result : result;
			}
		}
		return 0;
	}

	private static int compareValues(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Matcher ma = ODATA_DATE.matcher(a);
		Matcher mb = ODATA_DATE.matcher(b);
		if (ma.matches() && mb.matches()) {
			return Long.compare(Long.parseLong(ma.group(1)), Long.parseLong(mb.group(1)));
		}
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}
}
