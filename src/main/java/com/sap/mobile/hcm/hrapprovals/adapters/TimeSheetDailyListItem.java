package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.ListItem;

/**
 * Row data for the daily timesheet lists; both daily adapters apply the two colours to the bottom
 * labels.
 */
public class TimeSheetDailyListItem extends ListItem {
	
	private boolean isPending;
	/**
	 * Passed straight to TextView.setTextColor, so these must be ARGB colour values, not resource
	 * ids; the default 0 draws fully transparent text.
	 */
	private int bottomLeftTextColor;
	private int bottomRightTextColor;
	private String itemId;
	
	/**
	 * @return the isPending
	 */
	public boolean isPendingItem() {
		return isPending;
	}

	/**
	 * @param isPending the isPending to set
	 */
	public void setIsPendingItem(boolean isPending) {
		this.isPending = isPending;
	}

	/**
	 * @return the bottomLeftTextColor
	 */
	public int getBottomLeftTextColor() {
		return bottomLeftTextColor;
	}

	/**
	 * @param bottomLeftTextColor the bottomLeftTextColor to set
	 */
	public void setBottomLeftTextColor(int bottomLeftTextColor) {
		this.bottomLeftTextColor = bottomLeftTextColor;
	}

	/**
	 * @return the bottomRightTextColor
	 */
	public int getBottomRightTextColor() {
		return bottomRightTextColor;
	}

	/**
	 * @param bottomRightTextColor the bottomRightTextColor to set
	 */
	public void setBottomRightTextColor(int bottomRightTextColor) {
		this.bottomRightTextColor = bottomRightTextColor;
	}
	

	public String getItemId(){
		return this.itemId;
	}
	
	public void setItemId(String itemId){
		this.itemId = itemId;
	}

}
