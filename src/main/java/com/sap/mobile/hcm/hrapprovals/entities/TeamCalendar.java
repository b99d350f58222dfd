/*
 * Wraps one team calendar entry: employee number, names and start and end dates come back as plain
 * strings, and the manager and own-team flags are derived from their text. The attendance status
 * can be overridden in memory through setMarkedAttendendanceStatus, and getAttendanceStatus
 * prefers that override to the stored property.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class TeamCalendar extends DataCollectionItem {
	public final static String COLLECTION_ID = "TeamCalendarCollection";
	
	public final static String EMPLOYEE_NUMBER_PROP = "EmployeeNumber";
	public final static String EMPLOYEE_FIRST_NAME_PROP = "EmployeeFirstName";
	public final static String EMPLOYEE_LAST_NAME_PROP = "EmployeeLastName";
	public final static String START_DATE_PROP = "StartDate";
	public final static String END_DATE_PROP = "EndDate";
	public final static String IS_MANAGER_PROP = "IsManager";	
	public final static String IS_OWN_TEAM_PROP = "IsOwnTeam";	
	public final static String ATTENDANCE_STATUS_PROP = "AttendanceStatus";

	protected String markedAttendendanceStatus;
	
	public String getCollectionId()
	{
		return COLLECTION_ID;
	}
	
	public String getEmployeeNumber()
	{
		return getPropAsString(EMPLOYEE_NUMBER_PROP, "");
	}
	
	public String getEmployeeFirstName()
	{
		return getPropAsString(EMPLOYEE_FIRST_NAME_PROP, "");
	}
	
	public String getEmployeeLastName()
	{
		return getPropAsString(EMPLOYEE_LAST_NAME_PROP, "");
	}
	
	public String getStartDate()
	{
		return getPropAsString(START_DATE_PROP, "");
	}
	
	public String getEndDate()
	{
		return getPropAsString(END_DATE_PROP, "");
	}
	
	public boolean getIsManager()
	{
		// Case-insensitive match, so "TRUE" or "True" give true. Any other text, including the
		// empty fallback, gives false.
		return getPropAsString(IS_MANAGER_PROP, "").compareToIgnoreCase("true") == 0;
	}
	
	public boolean getIsOwnTeam()
	{
		return getPropAsString(IS_OWN_TEAM_PROP, "").compareToIgnoreCase("true") == 0;
	}
	
	public String getAttendanceStatus()
	{
		// Only null counts as no override. For example, after setMarkedAttendendanceStatus(null)
		// the stored property is read again, while an empty-string override hides it.
		return markedAttendendanceStatus == null? getPropAsString(ATTENDANCE_STATUS_PROP, "") : markedAttendendanceStatus;
	}
	
	public String getMarkedAttendendanceStatus()
	{
		return markedAttendendanceStatus;
	}
	
	public void setMarkedAttendendanceStatus(String markedAttendendanceStatus)
	{
		this.markedAttendendanceStatus = markedAttendendanceStatus; 
	}
	
	
}
