// Stand-in for the framework's list adapter with check boxes: rows of checkable_list_item. The
// ListView keeps the check state (the app sets its choice mode); a tap on a row checks it, and the
// listener hears of every change.
package com.sap.mobile.meps.core.adapters;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sap.mobile.meps.core.R;

public class CheckableListItemAdapter extends ListItemAdapter {

	public interface OnItemCheckedListener {
		void onItemChecked();
	}

	private final ListView listView;
	private OnItemCheckedListener checkedListener;

	public CheckableListItemAdapter(ListView listView) {
		super(listView.getContext(), R.layout.checkable_list_item);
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

	/** The ListView's check states by position. */
	public SparseBooleanArray getCheckedStates() {
		return listView.getCheckedItemPositions();
	}

	public boolean isAnyItemChecked() {
		return listView.getCheckedItemCount() > 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		CheckBox box = (CheckBox) row.findViewById(R.id.list_item_checkbox);
		box.setChecked(listView.isItemChecked(position));
		box.jumpDrawablesToCurrentState(); // a reused row shows its state at once
		return row;
	}
}
