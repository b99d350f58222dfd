/*
 * A list item exposing an identifier and a released flag.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.IListItem;

public interface ITimeSheetEmployeeListItem extends IListItem {

	String getItemId();
	boolean isReleasedItem();
}
