/*
 * A non-checkable counterpart of the checkable daily adapter. The base compound item adapter
 * builds each row, then the bottom labels take the text colours stored on the item.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.meps.core.adapters.CompoundListItemAdapter;

public class TimeSheetDailyListAdapter extends CompoundListItemAdapter {

	public TimeSheetDailyListAdapter(Context context, String sectionName) {
		super(context, sectionName);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every item in this section must be a TimeSheetDailyListItem, since the cast throws
		// otherwise.
		TimeSheetDailyListItem item = (TimeSheetDailyListItem) getItem(position);
		ViewGroup listItemView = (ViewGroup) super.getView(position, convertView, parent);
		TextView bottomLeftLabel = (TextView) listItemView.findViewById(R.id.bottom_left_label);
		// Labels that are absent from the layout are skipped.
		if(bottomLeftLabel != null)
			bottomLeftLabel.setTextColor(item.getBottomLeftTextColor());
		TextView bottomRightLabel = (TextView) listItemView.findViewById(R.id.bottom_right_label);
		if(bottomRightLabel != null)
			bottomRightLabel.setTextColor(item.getBottomRightTextColor());
		return listItemView;
	}

}
