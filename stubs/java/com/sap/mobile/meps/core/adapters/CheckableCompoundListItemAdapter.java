// Stand-in for the framework's section adapter with check boxes: its rows (checkable_list_item)
// can be checked in the CheckableCompoundListAdapter that holds the section.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;

import com.sap.mobile.meps.core.R;

public class CheckableCompoundListItemAdapter extends CompoundListItemAdapter {

	public CheckableCompoundListItemAdapter(Context context, CheckableCompoundListAdapter<? extends CompoundListItemAdapter> compound) {
		this(context, compound, null);
	}

	public CheckableCompoundListItemAdapter(Context context, CheckableCompoundListAdapter<? extends CompoundListItemAdapter> compound,
			String sectionName) {
		super(context, R.layout.checkable_list_item, sectionName);
	}
}
