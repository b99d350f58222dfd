/*
 * Reads the same three properties of the same item count collection as ItemCountCollectionItem:
 * two counts as integers falling back to 0, and the calendar period as text falling back to empty.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class ItemCounts extends DataCollectionItem {

	public final static String COLLECTION_ID = "ItemCountCollection";

	private static final String LEAVE_APPROVAL_COUNT_PROP = "LeaveApprovalCount";
	private static final String TIME_SHEET_COUNT_PROP = "TimeSheetCount";
	private static final String CALENDAR_PERIOD_PROP = "CalendarPeriod";
	
	public int getLeaveApprovalCount() {
		return getPropAsInt(LEAVE_APPROVAL_COUNT_PROP, 0);
	}
	
	public int getTimeSheetCount() {
		return getPropAsInt(TIME_SHEET_COUNT_PROP, 0);
	}

	public String getCalendarPeriod() {
		return getPropAsString(CALENDAR_PERIOD_PROP, "");
	}
	
}
