/*
 * Read-only view of one leave request entry, where each getter reads one named property of the
 * underlying item. Missing text values come back as empty strings and missing dates as null.
 * Start, end and change dates are Date objects, while the matching times stay as strings, so a
 * full timestamp has to be built from both. The class keeps no state of its own beyond the item's
 * properties.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

import java.util.Date;

public class LeaveRequest extends DataCollectionItem {

	public static final String COLLECTION_ID = "LeaveRequestCollection";
	public static final String ENTITY_TYPE = "LeaveRequest";
	/**
	 * Offline states of a leave request: 0 intact, 1 approved and 2 rejected while offline. These
	 * are the same first three values TimeSheetCalendar uses.
	 */
	public static final int INTACT_IN_OFFLINE = 0;
	public static final int APPROVED_IN_OFFLINE = 1;
	public static final int REJECTED_IN_OFFLINE = 2;
	
	public static final String VERSION_PROP = "Version";
	public static final String REQUEST_ID_PROP = "RequestId";
	
	public static final String REQUESTER_NUMBER_PROP = "RequesterNumber";
	public static final String REQUESTER_NAME_PROP = "RequesterName";
	
	
	public static final String START_DAY_PROP = "StartDate";
	public static final String END_DAY_PROP = "EndDate";
	
	public static final String START_TIME_PROP = "StartTime";
	public static final String END_TIME_PROP = "EndTime";
	
	public static final String LEAVE_TYPE_ID_PROP = "LeaveType";
	public static final String LEAVE_TYPE_DESCRIPTION_PROP = "LeaveTypeDesc";
	
	public static final String CHANGE_DATE_PROP = "ChangeDate";
	public static final String CHANGE_TIME_PROP = "ChangeTime";
	
	public static final String ABSENCE_DAYS_PROP = "AbsenceDays";
	public static final String ABSENCE_HOURS_PROP = "AbsenceHours";
	public static final String ALL_DAY_FLAG_PROP = "AllDayFlag";
	public static final String NOTE_PROP = "Note";

	/**
	 * Returns the same value as getItemId, under a name that pairs with getCollectionId.
	 */
	public String getCollectionItemId() {
		return getItemId();
	}

	public String getRequestId() {
		return getPropAsString(REQUEST_ID_PROP, "");
	}

	public String getRequesterNumber() {
		return getPropAsString(REQUESTER_NUMBER_PROP, "");
	}
	
	public String getRequesterName() {
		return getPropAsString(REQUESTER_NAME_PROP, "");
	}

	/**
	 * Compares the raw property strings, not parsed dates. A request with neither date set
	 * compares two empty strings and yields true, and the same day written in two different text
	 * forms yields false.
	 */
	public boolean areStartAndEndDateSame() {
		String startDate = getPropAsString(START_DAY_PROP, "");
		String endDate = getPropAsString(END_DAY_PROP, "");
		return startDate.equals(endDate);
	}
	
	/**
	 * 
	 * @return returns the start date of the leave request, if existing, or null otherwise
	 */
	public Date getStartDate() {
		return getPropAsDate(START_DAY_PROP, null);
	}

	public String getStartTime()
	{
		return getPropAsString(START_TIME_PROP, "");	
	}
	
	/**
	 * @return returns the end date of the leave request, if existing, or null otherwise
	 */
	public Date getEndDate() {
		return getPropAsDate(END_DAY_PROP, null);
	}

	public String getEndTime()
	{
		return getPropAsString(END_TIME_PROP, "");
	}
	
	public String getLeaveTypeId() {
		return getPropAsString(LEAVE_TYPE_ID_PROP, "");
	}

	public String getLeaveTypeDescription() {
		return getPropAsString(LEAVE_TYPE_DESCRIPTION_PROP, "");
	}

	/**
	 * Instance counterpart of COLLECTION_ID, whereas Action exposes its id through a static
	 * method.
	 */
	public String getCollectionId() {
		return COLLECTION_ID;
	}

	public Date getChangeDate() {
		return getPropAsDate(CHANGE_DATE_PROP, null);
	}

	public String getChangeTime() {
		return getPropAsString(CHANGE_TIME_PROP, "");
	}

	/**
	 * Absence days and hours are returned as raw property text, not numbers, and an empty string
	 * means the fallback was used.
	 */
	public String getAbsenceDays() {
		return getPropAsString(ABSENCE_DAYS_PROP, "");
	}

	public String getAbsenceHours() {
		return getPropAsString(ABSENCE_HOURS_PROP, "");
	}

	public String getAllDayFlag() {
		return getPropAsString(ALL_DAY_FLAG_PROP, "");
	}

	public String getVersionNumber() {
		return getPropAsString(VERSION_PROP, "");
	}

	public String getNote() {
		return getPropAsString(NOTE_PROP, "");
	}
}
