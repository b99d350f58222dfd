// SKELETON (to be completed with the editable time sheet screens): stand-in for the framework's
// section adapter with check boxes.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;

public class CheckableCompoundListItemAdapter extends CompoundListItemAdapter {

	public CheckableCompoundListItemAdapter(Context context, CheckableCompoundListAdapter<? extends CompoundListItemAdapter> compound) {
		super(context);
	}

	public CheckableCompoundListItemAdapter(Context context, CheckableCompoundListAdapter<? extends CompoundListItemAdapter> compound,
			String sectionName) {
		super(context, sectionName);
	}
}
