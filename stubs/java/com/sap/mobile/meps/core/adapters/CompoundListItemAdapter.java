// Stand-in for the framework's section adapter: one section of a CompoundListAdapter. Position 0
// is the section's header (the section name; subclasses may draw their own), the items follow.
// A selection made in the section is reported to the compound adapter before the listener.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CompoundListItemAdapter extends ListItemAdapter {
	static final int HEADER_VIEW_TYPE = 0;
	static final int ITEM_VIEW_TYPE = 1;

	/** Implemented by the compound adapter that holds the section. */
	public interface OnCompoundSelectionChangedListener {
		void onCompoundSelectionChanged(CompoundListItemAdapter section);
	}

	private final String sectionName;
	private OnCompoundSelectionChangedListener compoundListener;

	public CompoundListItemAdapter(Context context) {
		this(context, (String) null);
	}

	public CompoundListItemAdapter(Context context, String sectionName) {
		super(context);
		this.sectionName = sectionName;
	}

	CompoundListItemAdapter(Context context, int layoutId, String sectionName) {
		super(context, layoutId);
		this.sectionName = sectionName;
	}

	public void setOnCompoundSelectionChangedListener(OnCompoundSelectionChangedListener listener) {
		compoundListener = listener;
	}

	@Override
	protected void selectionChanged() {
		if (compoundListener != null) {
			compoundListener.onCompoundSelectionChanged(this);
		}
		super.selectionChanged();
	}

	/** The header and the items. */
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	/** The item at the position; null for the header. */
	@Override
	public IListItem getItem(int position) {
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0 && super.isEnabled(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position != 0) {
			return super.getView(position, convertView, parent);
		}
		// A ViewGroup: subclasses look their row labels up in every view they get from here.
		FrameLayout frame = convertView instanceof FrameLayout ? (FrameLayout) convertView : new FrameLayout(getContext());
		if (frame.getChildCount() == 0) {
			frame.addView(new TextView(getContext()));
		}
		TextView header = (TextView) frame.getChildAt(0);
		float density = getContext().getResources().getDisplayMetrics().density;
		header.setPadding((int) (8 * density), (int) (4 * density), (int) (8 * density), (int) (4 * density));
		header.setBackgroundColor(0xFFE3E8EE);
		header.setTextColor(0xFF1F4E79);
		header.setText(sectionName);
		return frame;
	}
}
