// Part of the stand-ins for the framework's checkable list adapters: the rows' check state, kept
// by the ListView (the app sets its choice mode). A tap on a row checks it; the adapter redraws
// and the listener hears of every change.
package com.sap.mobile.meps.core.adapters;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sap.mobile.meps.core.R;

final class ListViewChecks implements AdapterView.OnItemClickListener {
	final ListView listView;
	private final BaseAdapter adapter;
	CheckableListItemAdapter.OnItemCheckedListener listener;

	ListViewChecks(ListView listView, BaseAdapter adapter) {
		this.listView = listView;
		this.adapter = adapter;
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onItemChecked();
		}
	}

	boolean isAnyItemChecked() {
		return listView.getCheckedItemCount() > 0;
	}

	/** Shows the row's check state in its check box, if it has one. */
	View show(View row, int position) {
		CheckBox box = (CheckBox) row.findViewById(R.id.list_item_checkbox);
		if (box != null) {
			box.setChecked(listView.isItemChecked(position));
			box.jumpDrawablesToCurrentState(); // a reused row shows its state at once
		}
		return row;
	}
}
