/*
 * Wraps one row of the employee time-sheet list as typed reads over the inherited property store,
 * with an empty string or a null date for a missing property. ActionRequest reads an item's
 * employee number, start, end and change dates and change time to build the parameters of a
 * decision call, so these getters' defaults flow into the request URL.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

import java.util.Date;

public class TimeSheetEmployee extends DataCollectionItem
    {
		public static final String COLLECTION_ID = "TimeSheetEmployeeListViewCollection";
		public static final String EMPLOYEE_NAME_PROP = "EmployeeName";
		public static final String EMPLOYEE_NUMBER_PROP = "EmployeeNumber";
		public static final String START_DATE_PROP = "StartDate";
		public static final String END_DATE_PROP = "EndDate";
		public static final String ACTUAL_PERIOD_PROP = "ActualPeriod";
		public static final String CALENDAR_PERIOD_PROP = "CalendarPeriod";
		public static final String CHANGE_DATE_PROP = "ChangeDate";
		public static final String CHANGE_TIME_PROP = "ChangeTime";
		public static final String WARNING_FLAG_PROP = "WarningFlag";
		public static final String RELEASED_ITEM_PROP = "ReleasedItem";
	   
        
	    @Override
	    public String getCollectionItemId()
	    {
	    	return getItemId();
	    }
	    
	    public String getEmployeeNumber()
	    {
	    	return getPropAsString(EMPLOYEE_NUMBER_PROP, "");
	    }

	    public String getEmployeeName()
	    {
	    	return getPropAsString(EMPLOYEE_NAME_PROP, "");
	    }
	    
	    public Date getStartDate()
	    {
	    	// Dates default to null when the property is absent, and callers that format them,
	    	// such as ActionRequest's date parameters, receive that null.
	    	return getPropAsDate(START_DATE_PROP, null);
	    }
	    
	    public Date getEndDate()
	    {
	    	return getPropAsDate(END_DATE_PROP, null);
	    }
	    
	    public String getActualPeriod()
	    {
	    	return getPropAsString(ACTUAL_PERIOD_PROP, "");
	    }
	    
	    public String getCalendarPeriod()
	    {
	    	return getPropAsString(CALENDAR_PERIOD_PROP, "");
	    }
	    
	    public Date getChangeDate()
	    {
	    	return getPropAsDate(CHANGE_DATE_PROP, null);
	    }
	    public String getChangeTime()
	    {
	    	return getPropAsString(CHANGE_TIME_PROP, "");
	    }
	    
	    /**
	     * Only the text "true", in any letter case, yields true; a missing property, "X", "1" or
	     * any other value yields false.
	     */
	    public boolean hasWarningFlag(){
			String warningFlagAsStr = getPropAsString(WARNING_FLAG_PROP, "");
	    	if ("true".equalsIgnoreCase(warningFlagAsStr))
	    	{
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    /**
	     * Follows the same rule as hasWarningFlag.
	     */
	    public boolean getReleasedItem(){
			String releasedItemAsStr = getPropAsString(RELEASED_ITEM_PROP, "");
	    	if ("true".equalsIgnoreCase(releasedItemAsStr))
	    	{
	    		return true;
	    	}
	    	
	    	return false;
	    }
	}
