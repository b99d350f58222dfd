// Stand-in for the framework's data layer: the items of one entity-set query, in server order.
package com.sap.mobile.meps.core.data.entities;

import java.util.ArrayList;
import java.util.List;

public class DataCollection<T> extends EntityBase {
	private final List<T> items = new ArrayList<T>();

	/** The live, mutable list of items. */
	public List<T> getItems() {
		return items;
	}

	/** The first item, or null when the collection is empty. */
	public T getFirstItem() {
		return items.isEmpty() ? null : items.get(0);
	}
}
