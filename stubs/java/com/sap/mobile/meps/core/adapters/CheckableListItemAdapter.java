// Stand-in for the framework's list adapter with check boxes: rows of checkable_list_item, checked
// through the ListView (ListViewChecks).
package com.sap.mobile.meps.core.adapters;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sap.mobile.meps.core.R;

public class CheckableListItemAdapter extends ListItemAdapter {

	public interface OnItemCheckedListener {
		void onItemChecked();
	}

	private final ListViewChecks checks;

	public CheckableListItemAdapter(ListView listView) {
		super(listView.getContext(), R.layout.checkable_list_item);
		checks = new ListViewChecks(listView, this);
	}

	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
		checks.listener = listener;
	}

	/** The ListView's check states by position. */
	public SparseBooleanArray getCheckedStates() {
		return checks.listView.getCheckedItemPositions();
	}

	public boolean isAnyItemChecked() {
		return checks.isAnyItemChecked();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return checks.show(super.getView(position, convertView, parent), position);
	}
}
