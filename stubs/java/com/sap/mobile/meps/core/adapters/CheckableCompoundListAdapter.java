// Stand-in for the framework's compound list adapter with check boxes. The ListView keeps the check
// state (the app sets its choice mode); a tap on a row of a checkable section checks it, and the
// listener hears of every change. Rows of other sections cannot be checked.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sap.mobile.meps.core.R;

public abstract class CheckableCompoundListAdapter<T extends CompoundListItemAdapter> extends CompoundListAdapter<T> {

	public interface OnItemCheckedListener {
		void onItemChecked();
	}

	private final ListView listView;
	private OnItemCheckedListener checkedListener;

	public CheckableCompoundListAdapter(Context context, ListView listView) {
		super(context);
		this.listView = listView;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				notifyDataSetChanged();
				if (checkedListener != null) {
					checkedListener.onItemChecked();
				}
			}
		});
	}

	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
		checkedListener = listener;
	}

	/** The ListView's check states by position in the whole list. */
	public SparseBooleanArray getCheckedStates() {
		return listView.getCheckedItemPositions();
	}

	public boolean isAnyItemChecked() {
		return listView.getCheckedItemCount() > 0;
	}

	@Override
	public void clear() {
		listView.clearChoices();
		super.clear();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) instanceof CheckableCompoundListItemAdapter && super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		CheckBox box = (CheckBox) row.findViewById(R.id.list_item_checkbox);
		if (box != null) {
			box.setChecked(listView.isItemChecked(position));
		}
		return row;
	}
}
