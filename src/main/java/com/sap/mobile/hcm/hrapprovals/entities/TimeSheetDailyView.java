/*
 * Wraps one daily time-sheet record as typed reads over the inherited property store, where each
 * getter looks up a named property and falls back to a fixed default when it is absent. The
 * processing status code drives the pending check. ActionRequest reads an item's employee number,
 * counter, change date and change time to fill the parameters of an approve or reject call.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

import java.util.Date;

public class TimeSheetDailyView extends DataCollectionItem
    {
		public static final String COLLECTION_ID = "TimeSheetDailyViewCollection";
		public static final String CALENDAR_DAY_PROP = "CalendarDay";
		public static final String CHANGE_DATE_PROP = "ChangeDate";
		public static final String CHANGE_TIME_PROP = "ChangeTime";
		public static final String COUNTER_PROP = "RecordCounter";
		public static final String DAILY_DIFFERENCE_PROP = "DailyDifference";
		public static final String DAILY_STATUS_PROP = "DailyStatus";
		public static final String EMPLOYEE_NAME_PROP = "EmployeeName";
		public static final String EMPLOYEE_NUMBER_PROP = "EmployeeNumber";
		public static final String PROCESSING_STATUS_PROP = "ProcessingStatus";
		public static final String PROCESSING_STATUS_DESC_PROP = "ProcessingStatusDescription";
		public static final String RECORDED_HOURS_PROP = "RecordedHours";

		public static final String TASK_DESCRIPTION_PROP = "TaskDescription";
		public static final String REJECTION_DESCRIPTION_PROP = "RejectionDescription";
		
		/**
		 * Parameter name for the record counter in a function-import call; it differs from the
		 * entity property name RecordCounter.
		 */
		public static final String FUNCTION_IMPORT_RECORD_COUNTER_PARAM_NAME = "Counter";

		/**
		 * Server processing status codes; a missing status property reads as UNKNOWN_PROC_STATUS
		 * (50).
		 */
		public static final int APPROVED_PROC_STATUS = 30;
		public static final int REJECTED_PROC_STATUS = 40;
		public static final int UNKNOWN_PROC_STATUS = 50;
		public static final int RELEASED_FOR_APPROVAL_PROC_STATUS = 20;
		
		/**
		 * These codes 0 to 2 form a separate scale from the processing status codes above, and no
		 * method in this class reads them.
		 */
		public static final int INTACT_IN_OFFLINE = 0;
		public static final int APPROVED_IN_OFFLINE = 1;
		public static final int REJECTED_IN_OFFLINE = 2;
		
	    @Override
	    public String getCollectionItemId()
	    {
	    	return getItemId();
	    }

	    public String getDailyDifference()
	    {
	    	// Returned as text rather than a number, so callers format it themselves; a missing
	    	// property reads as "0.00".
	    	return getPropAsString(DAILY_DIFFERENCE_PROP, "0.00");
	    }
	    
	    public int getDailyStatus()
	    {
	    	return getPropAsInt(DAILY_STATUS_PROP, TimeSheetCalendar.NO_DAILY_STATUS);
	    }
	    
	    public String getEmployeeNumber()
	    {
	    	return getPropAsString(EMPLOYEE_NUMBER_PROP, "");
	    }

	    public String getEmployeeName()
	    {
	    	return getPropAsString(EMPLOYEE_NAME_PROP, "");
	    }
	    
	    /**
	     * Pending means neither approved (30) nor rejected (40), so a record at 20 counts as
	     * pending, and so does one with no status, which reads as 50.
	     */
	    public boolean isProcessingStatusPending()
	    {
	    	if(isApproved())
	    		return false;
	    	if(isRejected())
		    	return false;
	    	return true;
	    }
	    
	    private boolean isApproved(){
	        return (getProcessingStatusCode() == APPROVED_PROC_STATUS);
	    }
	    private boolean isRejected(){
	        return (getProcessingStatusCode() == REJECTED_PROC_STATUS);
	   }
		public int getProcessingStatusCode(){
			return getPropAsInt(PROCESSING_STATUS_PROP, UNKNOWN_PROC_STATUS);
		}

		public String getTaskDescription(){
			return getPropAsString(TASK_DESCRIPTION_PROP, "");
		}   
		public String getProcessingStatusDescription()
		{
	    	return getPropAsString(PROCESSING_STATUS_DESC_PROP, "");
		}
		public String getRecordedHours(){
			return getPropAsString(RECORDED_HOURS_PROP, "");
		}	
		public Date getChangeDate(){
			return getPropAsDate(CHANGE_DATE_PROP, null);
		}
		public Date getCalendarDay(){
			return getPropAsDate(CALENDAR_DAY_PROP, null);
		}
		public String getChangeTime(){
			return getPropAsString(CHANGE_TIME_PROP, "");
		}
		public String getCounter(){
			return getPropAsString(COUNTER_PROP,"");
		}
	}
