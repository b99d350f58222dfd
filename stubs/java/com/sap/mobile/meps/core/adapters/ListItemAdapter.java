// Stand-in for the framework's list adapter: shows IListItems in rows of a layout (by default
// list_item) whose views it finds by the ids top_label, middle_label, bottom_left_label,
// bottom_right_label, left_icon, middle_icon and right_icon, each of them optional. In SINGLE
// selection mode a long press on a row selects it (a second long press deselects it); selected rows
// are highlighted and the listener hears of every change.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.meps.core.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ListItemAdapter extends ArrayAdapter<IListItem> {
	private static final int SELECTED_COLOR = 0xFFCCE5FF;

	public enum SelectionMode {
		NONE, SINGLE
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(Set<IListItem> selectedItems);
	}

	public interface SearchCondition {
		boolean isCompliant(IListItem item);
	}

	private final int layoutId;
	private final Set<IListItem> selectedItems = new LinkedHashSet<IListItem>();
	private SelectionMode selectionMode = SelectionMode.NONE;
	private OnSelectionChangedListener selectionListener;

	public ListItemAdapter(Context context) {
		this(context, R.layout.list_item);
	}

	public ListItemAdapter(Context context, int layoutId) {
		this(context, new ArrayList<IListItem>(), layoutId);
	}

	/** Rows of the given layout, starting with the given items. */
	public ListItemAdapter(Context context, List<IListItem> items, int layoutId) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
	}

	public void setSelectionMode(SelectionMode mode) {
		selectionMode = mode;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		selectionListener = listener;
	}

	/** The live set of selected items. */
	public Set<IListItem> getSelectedItems() {
		return selectedItems;
	}

	/** Selects the item alone, or deselects it when it is selected. */
	public void toggleSelection(IListItem item) {
		if (selectionMode == SelectionMode.NONE) {
			return;
		}
		boolean wasSelected = selectedItems.contains(item);
		selectedItems.clear();
		if (!wasSelected) {
			selectedItems.add(item);
		}
		notifyDataSetChanged();
		selectionChanged();
	}

	/** Tells the selection listener of a change. */
	protected void selectionChanged() {
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(selectedItems);
		}
	}

	/** The first item that meets the condition, or null. */
	public IListItem searchFirst(SearchCondition condition) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i) != null && condition.isCompliant(getItem(i))) {
				return getItem(i);
			}
		}
		return null;
	}

	@Override
	public void remove(IListItem item) {
		selectedItems.remove(item);
		super.remove(item);
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		if (selectionMode != SelectionMode.NONE && parent instanceof AdapterView
				&& ((AdapterView<?>) parent).getAdapter() == this) {
			((AdapterView<?>) parent).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> list, View view, int pos, long id) {
					toggleSelection((IListItem) list.getItemAtPosition(pos));
					return true;
				}
			});
		}
		bind(row, getItem(position), selectedItems.contains(getItem(position)));
		return row;
	}

	/** Fills a row's views from the item. */
	static void bind(View row, IListItem item, boolean selected) {
		setText(row, R.id.top_label, item.getTopLabelText());
		setText(row, R.id.middle_label, item.getMiddleLabelText());
		setText(row, R.id.bottom_left_label, item.getBottomLeftLabelText());
		setText(row, R.id.bottom_right_label, item.getBottomRightLabelText());
		setIcon(row, R.id.left_icon, item.getLeftIcon());
		setIcon(row, R.id.middle_icon, item.getMiddleIcon());
		setIcon(row, R.id.right_icon, item.getRightIcon());
		row.setAlpha(item.isEnabled() ? 1f : 0.4f);
		row.setBackgroundColor(selected ? SELECTED_COLOR : 0);
	}

	private static void setText(View row, int id, String text) {
		TextView view = (TextView) row.findViewById(id);
		if (view != null) {
			view.setText(text);
			view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	private static void setIcon(View row, int id, Bitmap icon) {
		ImageView view = (ImageView) row.findViewById(id);
		if (view != null) {
			if (icon != null) {
				view.setImageBitmap(icon);
			}
			view.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		}
	}
}
