/*
 * Renders the rows of a checkable compound list section. The base adapter builds each row, and
 * then its two bottom labels are recoloured from the colours stored on the item.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.meps.core.adapters.CheckableCompoundListAdapter;
import com.sap.mobile.meps.core.adapters.CheckableCompoundListItemAdapter;
import com.sap.mobile.meps.core.adapters.CompoundListItemAdapter;

public class CheckableTimeSheetDailyListAdapter extends CheckableCompoundListItemAdapter {

	public CheckableTimeSheetDailyListAdapter(Context context,
			CheckableCompoundListAdapter<CompoundListItemAdapter> compound, String sectionName) {
		super(context, compound, sectionName);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because of this cast, every item added to this section must be a TimeSheetDailyListItem,
		// or getView throws ClassCastException.
		TimeSheetDailyListItem item = (TimeSheetDailyListItem) getItem(position);
		ViewGroup listItemView = (ViewGroup) super.getView(position, convertView, parent);
		TextView bottomLeftLabel = (TextView) listItemView.findViewById(R.id.bottom_left_label);
		// Either label may be absent from the inflated layout, so each one is recoloured only when
		// it is found.
		if(bottomLeftLabel != null)
			bottomLeftLabel.setTextColor(item.getBottomLeftTextColor());
		TextView bottomRightLabel = (TextView) listItemView.findViewById(R.id.bottom_right_label);
		if(bottomRightLabel != null)
			bottomRightLabel.setTextColor(item.getBottomRightTextColor());
		return listItemView;
	}
	
}
