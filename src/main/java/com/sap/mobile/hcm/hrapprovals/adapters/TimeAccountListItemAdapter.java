/*
 * Fills time account rows from the time_account_list_item layout. The base adapter supplies the
 * row, then each label is set from the item. Optional labels are hidden when their text is null,
 * and the balance is shown as a rounded whole number.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sap.maf.uicontrols.MAFColorPalette;
import com.sap.maf.uicontrols.adapter.MAFArrayAdapter;
import com.sap.maf.uicontrols.view.MAFTextView;
import com.sap.mobile.hcm.hrapprovals.R;

public class TimeAccountListItemAdapter extends MAFArrayAdapter<ITimeAccountListItem> {


	/**
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param objects The objects to represent in the ListView.
	 */
	public TimeAccountListItemAdapter(Context context, ITimeAccountListItem[] objects) {
		super(context, R.layout.time_account_list_item, objects);
		
	}

	public TimeAccountListItemAdapter(Context context) {
		super(context, R.layout.time_account_list_item, R.id.time_account_list_top_label);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ITimeAccountListItem item = getItem(position);  
		ViewGroup listItemView = (ViewGroup) super.getView(position, convertView, parent);
		listItemView.setBackgroundColor(MAFColorPalette.getInstance().getBackground_Color());
		String topLabelText = item.getTopLabelText();
		MAFTextView topLabel = (MAFTextView) listItemView.findViewById(R.id.time_account_list_top_label);
		// The top label always stays visible; a null text simply becomes empty.
		if(topLabelText == null)
			topLabelText = "";
		topLabel.setText(topLabelText);
		
		setLabel(listItemView, R.id.time_account_list_middle_label, item.getMiddleLabelText());
		setLabel(listItemView, R.id.time_account_list_bottom_label, item.getBottomLeftLabelText());
		
		float remainingPart = item.getAvailableBalance();
		// Math.round rounds half up, so 7.5 shows "8", 7.49 shows "7" and -0.5 shows "0".
		String remainingPartText = Integer.toString(Math.round(remainingPart));
		setLabel(listItemView, R.id.time_account_list_available_balance_counter, remainingPartText);

		return listItemView;
	}

	/**
	 * Visibility is set in both branches, so a reused row that was hidden for an earlier item
	 * shows again when this item has text.
	 */
	private void setLabel(ViewGroup listItemView, int resourceId, String label){
		MAFTextView labelView = (MAFTextView) listItemView.findViewById(resourceId);
		if(label != null ) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(label);
		}
		else labelView.setVisibility(View.GONE);
	}
}
