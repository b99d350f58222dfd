// SKELETON (to be completed with the editable leave request list): stand-in for the framework's
// list adapter with check boxes.
package com.sap.mobile.meps.core.adapters;

import android.util.SparseBooleanArray;
import android.widget.ListView;

public class CheckableListItemAdapter extends ListItemAdapter {

	public interface OnItemCheckedListener {
		void onItemChecked();
	}

	public CheckableListItemAdapter(ListView listView) {
		super(listView.getContext());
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
