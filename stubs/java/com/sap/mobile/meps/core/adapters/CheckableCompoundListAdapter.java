// Stand-in for the framework's compound list adapter with check boxes (ListViewChecks); only rows
// of checkable sections can be checked.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class CheckableCompoundListAdapter<T extends CompoundListItemAdapter> extends CompoundListAdapter<T> {

	public interface OnItemCheckedListener extends CheckableListItemAdapter.OnItemCheckedListener {
	}

	private final ListViewChecks checks;

	public CheckableCompoundListAdapter(Context context, ListView listView) {
		super(context);
		checks = new ListViewChecks(listView, this);
	}

	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
		checks.listener = listener;
	}

	/** The ListView's check states by position in the whole list. */
	public SparseBooleanArray getCheckedStates() {
		return checks.listView.getCheckedItemPositions();
	}

	public boolean isAnyItemChecked() {
		return checks.isAnyItemChecked();
	}

	@Override
	public void clear() {
		checks.listView.clearChoices();
		super.clear();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) instanceof CheckableCompoundListItemAdapter && super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return checks.show(super.getView(position, convertView, parent), position);
	}
}
