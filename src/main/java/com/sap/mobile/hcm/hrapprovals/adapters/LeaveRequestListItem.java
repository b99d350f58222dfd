/*
 * A list item carrying a string identifier, with a shallow copy helper.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.ListItem;

public class LeaveRequestListItem extends ListItem implements ILeaveRequestListItem, Cloneable {

	private String itemId;
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
	
	/**
	 * The copy shares field references with the original. If clone() throws, the exception is
	 * dropped and null is returned.
	 */
	public LeaveRequestListItem cloneShallow(){
		LeaveRequestListItem res = null;
		try {
			res = (LeaveRequestListItem)clone();
		} catch (CloneNotSupportedException ex) {
		} 
		return res;
	}
}
