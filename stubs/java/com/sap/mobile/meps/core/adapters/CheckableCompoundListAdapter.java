// SKELETON (to be completed with the editable time sheet screens): stand-in for the framework's
// compound list adapter with check boxes.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ListView;

public abstract class CheckableCompoundListAdapter<T extends CompoundListItemAdapter> extends CompoundListAdapter<T> {

	public interface OnItemCheckedListener {
		void onItemChecked();
	}

	public CheckableCompoundListAdapter(Context context, ListView listView) {
		super(context);
	}

	public SparseBooleanArray getCheckedStates() {
		return new SparseBooleanArray();
	}

	public boolean isAnyItemChecked() {
		return false;
	}

	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
	}
}
