// Stand-in for the framework's list adapter made of sections (CompoundListItemAdapters, each with
// its header). Items are routed to the section that selectOrCreateAdapterForNewName chooses. A
// long press selects one item in the whole list: selecting in one section clears the others.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
	private boolean notifyOnChange = true;

	public CompoundListAdapter(Context context) {
		this.context = context;
	}

	/** The section for the item; a new one is added to getAdapters() when none fits. */
	public abstract T selectOrCreateAdapterForNewName(IListItem item);

	public Context getContext() {
		return context;
	}

	public void add(IListItem item) {
		selectOrCreateAdapterForNewName(item).add(item);
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/** Drops every section. */
	public void clear() {
		adapters.clear();
		selectedItems.clear();
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/** The live list of sections, in display order. */
	public List<T> getAdapters() {
		return adapters;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}

	/** The items selected in any section. */
	public Set<IListItem> getSelectedItems() {
		return selectedItems;
	}

	@Override
	public void onCompoundSelectionChanged(CompoundListItemAdapter section) {
		selectedItems.clear();
		for (T other : adapters) {
			if (other != section) {
				other.getSelectedItems().clear();
			}
		}
		selectedItems.addAll(section.getSelectedItems());
		notifyDataSetChanged();
	}

	/** The item at a position of the whole list; null for a section header. */
	public IListItem getListItem(int position) {
		for (T section : adapters) {
			if (position < section.getCount()) {
				return section.getItem(position);
			}
			position -= section.getCount();
		}
		return null;
	}

	/** The section that holds the position. */
	@Override
	public T getItem(int position) {
		for (T section : adapters) {
			if (position < section.getCount()) {
				return section;
			}
			position -= section.getCount();
		}
		return null;
	}

	/** The position inside its section. */
	int positionInSection(int position) {
		for (T section : adapters) {
			if (position < section.getCount()) {
				return position;
			}
			position -= section.getCount();
		}
		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (T section : adapters) {
			count += section.getCount();
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getItemViewType(positionInSection(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled(positionInSection(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof AdapterView && ((AdapterView<?>) parent).getAdapter() == this) {
			((AdapterView<?>) parent).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> list, View view, int pos, long id) {
					IListItem item = getListItem(pos);
					if (item != null) {
						getItem(pos).toggleSelection(item);
					}
					return item != null;
				}
			});
		}
		return getItem(position).getView(positionInSection(position), convertView, parent);
	}
}
