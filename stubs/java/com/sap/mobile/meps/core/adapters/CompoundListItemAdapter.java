// SKELETON (to be completed with the time sheet screens): stand-in for the framework's section
// adapter, one section of a CompoundListAdapter.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;

public class CompoundListItemAdapter extends ListItemAdapter {

	public interface OnCompoundSelectionChangedListener {
		void onCompoundSelectionChanged(CompoundListItemAdapter section);
	}

	public CompoundListItemAdapter(Context context) {
		super(context);
	}

	public CompoundListItemAdapter(Context context, String sectionName) {
		super(context);
	}

	public void setOnCompoundSelectionChangedListener(OnCompoundSelectionChangedListener listener) {
	}
}
