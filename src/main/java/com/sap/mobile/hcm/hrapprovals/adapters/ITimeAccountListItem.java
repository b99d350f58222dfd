/*
 * A list item exposing an identifier and a float available balance.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.IListItem;

public interface ITimeAccountListItem extends IListItem {
	public String getItemId();
	public float getAvailableBalance();
}
