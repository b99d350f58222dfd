/*
 * Wraps one time sheet calendar entry, exposing its dates, a numeric daily status, text flags read
 * as booleans, and the last change date and time. The change time arrives as text of the form
 * PTxx:xx:xx. getCachedChangeTimeAsDate parses it into a Date once and keeps the result on the
 * instance.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

import java.util.Date;

public class TimeSheetCalendar extends DataCollectionItem {

	public final static String COLLECTION_ID = "TimeSheetCalendarViewCollection";
	
	public final static String EMPLOYEE_NAME_PROP = "EmployeeName";
	public final static String START_DATE_PROP = "StartDate";
	public final static String END_DATE_PROP = "EndDate";
	public final static String DAILY_STATUS_PROP = "DailyStatus";
	public final static String REJECTED_ITEM_PROP = "RejectedItem";
	public final static String ALL_ITEMS_APPROVED_PROP = "AllItemsApproved";
	public final static String NON_WORKING_PROP = "NonWorking";
	public final static String DAILY_DIFFERENCE_PROP = "DailyDifference";
	public final static String EMPLOYEE_NUMBER_PROP = "EmployeeNumber";
	public final static String RELEASED_ITEM_PROP = "ReleasedItem";
	public static final String CHANGE_DATE_PROP = "ChangeDate";
	public static final String CHANGE_TIME_PROP = "ChangeTime";
	
	/**
	 * Values of getDailyStatus: 1 more, 2 less, 3 exact, 0 not recorded, and -1 when the fallback
	 * is used.
	 */
	public static final int MORE_TIME_RECORDED = 1;
	public static final int LESS_TIME_RECORDED = 2;
	public static final int EXACT_TIME_RECORDED = 3;
	public static final int NOT_RECORDED = 0;
	public static final int NO_DAILY_STATUS = -1;
	
	public static final int INTACT_IN_OFFLINE = 0;
	public static final int APPROVED_IN_OFFLINE = 1;
	public static final int REJECTED_IN_OFFLINE = 2;
	public static final int APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM = 3;
	public static final int REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM = 4;
	public static final int NO_DATA_IN_OFFLINE = -1235;
	
	private Date lastChangedTimeAsDateCache;
	
	public String getCollectionItemId()
	{
		return getItemId();
	}

	public String getEmployeeName() {
		return getPropAsString(EMPLOYEE_NAME_PROP, "");
	}
	
	public Date getStartDate() {
		return getPropAsDate(START_DATE_PROP, null);
	}

	public Date getEndDate() {
		return getPropAsDate(END_DATE_PROP, null);
	}
	
	public int getDailyStatus() {		
		return getPropAsInt(DAILY_STATUS_PROP, NO_DAILY_STATUS);
	}

	public boolean getRejectedItem() {
		// Each flag accepts true in any letter case; any other text, or the empty fallback, reads
		// as false.
		return "true".equalsIgnoreCase(getPropAsString(REJECTED_ITEM_PROP, ""));
	}

	public boolean getAllItemsApproved() {
		return "true".equalsIgnoreCase(getPropAsString(ALL_ITEMS_APPROVED_PROP, ""));
	}

	public boolean getNonWorking() {
		return "true".equalsIgnoreCase(getPropAsString(NON_WORKING_PROP, ""));
	}
	
	public String getDailyDifference() {
		return getPropAsString(DAILY_DIFFERENCE_PROP, "");
	}
	
	public String getEmployeeNumber() {
		return getPropAsString(EMPLOYEE_NUMBER_PROP, "");
	}

	public boolean getReleasedItem() {
		return "true".equalsIgnoreCase(getPropAsString(RELEASED_ITEM_PROP, ""));
	}
	
	public Date getChangeDate() {
		// Falls back to new Date(100), 100 ms after the epoch, so this getter's fallback is never
		// null.
		return getPropAsDate(CHANGE_DATE_PROP, new Date(100));
	}
	
	public String getChangeTime() {
		return getPropAsString(CHANGE_TIME_PROP, "PT00:00:00");
	}
	
	@SuppressWarnings("deprecation")
	public Date getCachedChangeTimeAsDate()
	{
		// Parsed once per instance; the cache is never cleared, so later reads keep the first
		// result.
		if(lastChangedTimeAsDateCache == null)
		{
			// String format:  PTxx:xx:xx
			String changeTime = getChangeTime();
			// Fixed offsets: for "PT14:05:30" the substrings are 14, 05 and 30. A shorter or
			// differently shaped string throws StringIndexOutOfBoundsException or
			// NumberFormatException.
			int hours = Integer.valueOf(changeTime.substring(2, 4));
			int minutes = Integer.valueOf(changeTime.substring(5, 7));
			int seconds = Integer.valueOf(changeTime.substring(8, 10));

			// The deprecated Date constructor is used to get a time-of-day object; it doesn't take timezones into account
			lastChangedTimeAsDateCache = new Date(0, 0, 1, hours, minutes, seconds);
		}
		
		// Year 0 means 1900 in that constructor, so the date part is always 1 January 1900 and
		// only the time of day carries information.
		return lastChangedTimeAsDateCache;
	}
}
