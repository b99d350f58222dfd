/*
 * A list item that also exposes a string identifier.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.IListItem;

public interface ILeaveRequestListItem extends IListItem {
	public String getItemId();
}
