// SKELETON (to be completed with the time sheet screens): stand-in for the framework's list
// adapter made of sections.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CompoundListAdapter<T extends CompoundListItemAdapter> extends BaseAdapter
		implements CompoundListItemAdapter.OnCompoundSelectionChangedListener {
	private final Context context;
	private final List<T> adapters = new ArrayList<T>();
	private final Set<IListItem> selectedItems = new LinkedHashSet<IListItem>();

	public CompoundListAdapter(Context context) {
		this.context = context;
	}

	public abstract T selectOrCreateAdapterForNewName(IListItem item);

	public Context getContext() {
		return context;
	}

	public void add(IListItem item) {
		selectOrCreateAdapterForNewName(item).add(item);
	}

	public void clear() {
		adapters.clear();
	}

	public List<T> getAdapters() {
		return adapters;
	}

	public IListItem getListItem(int position) {
		return null;
	}

	public Set<IListItem> getSelectedItems() {
		return selectedItems;
	}

	public void setNotifyOnChange(boolean notify) {
	}

	@Override
	public void onCompoundSelectionChanged(CompoundListItemAdapter section) {
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public T getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
