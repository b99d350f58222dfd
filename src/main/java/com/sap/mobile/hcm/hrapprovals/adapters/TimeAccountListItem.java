/*
 * A list item holding an identifier and a float available balance, plus a shallow copy helper.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.ListItem;

public class TimeAccountListItem extends ListItem implements ITimeAccountListItem{

	private String itemId;
	private float availbleBalance;
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
	
	/**
	 * The copy shares field references with the original. If clone() throws
	 * CloneNotSupportedException, null is returned instead.
	 */
	public TimeAccountListItem cloneShallow(){
		TimeAccountListItem res = null;
		try {
			res = (TimeAccountListItem)clone();
		} catch (CloneNotSupportedException ex) {
		} 
		return res;
	}

	/**
	 * @param availableBalance the availbleBalance to set
	 */
	public void setAvailableBalance(float availableBalance) {
		this.availbleBalance = availableBalance;
	}
	
	/**
	 * @return the availbleBalance
	 */
	public float getAvailableBalance() {
		return availbleBalance;
	}
}
