/*
 * A calendar day list item: identifier, non-working flag, status code and day number text.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.IListItem;

public interface ITimeSheetCalendarListItem extends IListItem {
	
	String getItemId();
	boolean isNonWorkingDay();
	int getDailyStatus();
	String getDayNumber();
}
