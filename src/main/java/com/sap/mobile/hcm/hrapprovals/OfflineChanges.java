/*
 * Holds, in memory only, the approval changes made while offline. Leave-request and
 * time-sheet-entry states are kept by id, and per-employee records keep the state, rejected hours,
 * daily recorded-time status and last-change time for each day. The per-day maps use the date cut
 * to midnight in the default time zone, so any time of day reaches the same entry. Each per-day
 * put through the public API also stamps the current time as that day's last change, which
 * getLastTSChangeInPeriod reads back. A lookup with nothing stored returns one of the *_IN_OFFLINE
 * constants, never null.
 */
package com.sap.mobile.hcm.hrapprovals;

import com.sap.mobile.hcm.hrapprovals.entities.LeaveRequest;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetDailyView;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.util.DateAndTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OfflineChanges {
	/**
	 * This class maintains per personnel number changes done to the approval statuses of
	 * leave requests and time sheet entries. It also holds statuses of daily recorded times
	 * for time sheet reviews.
	 */
	private class PersonalChanges {
		private Map<Date,Integer> fullDayApprovedOrRejectedStates; // day and states
		private Map<Date,Float> rejectedHoursInOffline;
		private Map<Date,Integer> fullDayMoreLessExactTimeRecorded; // day and daily statuses
		/**
		 * Its keys are the entry days as callers pass them, cloned but not cut to midnight (see
		 * putLastTSChange).
		 */
		private Map<Date,Date> timesheetEntryChangeTimeStamp; // day and date of last changing time-sheet entry for this day
		
		private PersonalChanges() {
			fullDayApprovedOrRejectedStates=new HashMap<Date,Integer>();
			fullDayMoreLessExactTimeRecorded=new HashMap<Date,Integer>();
			rejectedHoursInOffline=new HashMap<Date,Float>();
			timesheetEntryChangeTimeStamp=new HashMap<Date,Date>();
		}
		
		/**
		 * The method scans every stored day and keeps the greatest change time among days that
		 * DateAndTime.isBetween places inside the period. For example, if day 3 was changed at
		 * 10:00 and day 5 at 09:00, and both are in range, the 10:00 Date is returned; if no day
		 * matches, the result is null.
		 */
		private Date getLastTSChangeInPeriod(Date startOfPeriod, Date endOfPeriod) {
			Set<Date> keySet = timesheetEntryChangeTimeStamp.keySet();
			long retVal=-1;
			for(Date key : keySet) {
				// checking if it is in the period
				long time = timesheetEntryChangeTimeStamp.get(key).getTime();
				if(DateAndTime.isBetween(startOfPeriod.getTime(), key.getTime(), endOfPeriod.getTime())) {
					if(time > retVal) {
						retVal = time;
					}
				}
			}
			
			return retVal==-1 ? null : new Date(retVal);
		}
		
		private void putLastTSChange(Date dateOfTSEntry, Date changeDate) {
			// Cloning keeps a later change to the caller's Date from shifting the stored key.
			Date entryDate = (Date) dateOfTSEntry.clone();
			timesheetEntryChangeTimeStamp.put(entryDate, changeDate);
		}
		
		private int getDayMoreLessExactTimeRecorded(Date day) {
			Date date = truncToFirstMilliOfDay(day);
			Integer retVal = fullDayMoreLessExactTimeRecorded.get(date);
			// A day with no entry yields TimeSheetCalendar.NO_DATA_IN_OFFLINE;
			// getRejectedHoursInOffline falls back to the same constant, widened to float.
			return retVal==null ? TimeSheetCalendar.NO_DATA_IN_OFFLINE : retVal.intValue();
		}
		
		private void putDayMoreLessExectTimeRecorded(Date day, Integer state) {
			Date date = truncToFirstMilliOfDay(day);
			fullDayMoreLessExactTimeRecorded.put(date, state);
		}
		
		private float getRejectedHoursInOffline(Date day) {
			Date date = truncToFirstMilliOfDay(day);
			Float retVal = rejectedHoursInOffline.get(date);
			return retVal==null ? TimeSheetCalendar.NO_DATA_IN_OFFLINE : retVal.floatValue();
		}
		
		private void putRejectedHoursInOffline(Date day, Float hours) {
			Date date = truncToFirstMilliOfDay(day);
			rejectedHoursInOffline.put(date, hours);
		}
		
		/**
		 * @param day the day to set
		 * @param state the approved or rejected state
		 */
		private void putFullDayApprovedOrRejectedState(Date day, Integer state) {
			Date date = truncToFirstMilliOfDay(day);
			fullDayApprovedOrRejectedStates.put(date, state);
		}
		
		/**
		 * @param day the day to check
		 * @return 0 if unknown, otherwise the stored approved or rejected state
		 */
		private int getFullDayApprovedOrRejectedState(Date day) {
			Date date = truncToFirstMilliOfDay(day);
			Integer retval = fullDayApprovedOrRejectedStates.get(date);
			// A day with nothing stored yields TimeSheetCalendar.INTACT_IN_OFFLINE.
			return retval ==null ? TimeSheetCalendar.INTACT_IN_OFFLINE : retval.intValue();
		}
	}
	
	/*********************************************************************************
	 * Members
	 *********************************************************************************/
	private Map<String,PersonalChanges> personalChanges;
	/**
	 * These two maps are keyed only by id and are shared across all employees.
	 */
	private Map<String,Integer> leaveRequestStates; // leave-request id and states
	private Map<String,Integer> timeSheetEntryStates; // time-sheet-entry id and states
	/**
	 * The single instance is created when the class loads; getInstance only guards access to it.
	 */
	private static final OfflineChanges instance=new OfflineChanges();
	
	/*********************************************************************************
	 * Constructor
	 *********************************************************************************/
	private static final String TAG=OfflineChanges.class.getSimpleName();
	private OfflineChanges() {
		personalChanges=new HashMap<String,PersonalChanges>();
		leaveRequestStates=new HashMap<String,Integer>();
		timeSheetEntryStates=new HashMap<String,Integer>();
	}
	
	/*********************************************************************************
	 * Factory Method
	 *********************************************************************************/
	public static OfflineChanges getInstance() {
		// The getter throws whenever the app is online, so callers must check
		// AppContext.offlineMode first.
		if (!AppContext.offlineMode) {
			throw new RuntimeException("OfflineChanges requested when not in offline mode...");
		}
		return instance;
	}
	
	/*********************************************************************************
	 * Public methods
	 *********************************************************************************/
	public void clear() {
		personalChanges.clear();
		leaveRequestStates.clear();
		timeSheetEntryStates.clear();
	}
	
	/**
	 * A lookup for an unknown employee creates and stores an empty record, even when it comes from
	 * a getter, so the per-employee methods never see null.
	 */
	public PersonalChanges getChangesFor(String employeeNumber) {
		PersonalChanges retVal=personalChanges.get(employeeNumber);
		if (retVal==null) {
			retVal=new PersonalChanges();
			personalChanges.put(employeeNumber, retVal);
		}
		return retVal;
	}
	
	public int getLeaveRequestState(String id) {
		Integer retVal=leaveRequestStates.get(id);
		return retVal==null ? LeaveRequest.INTACT_IN_OFFLINE : retVal.intValue();
	}

	public void putLeaveRequestState(String id, Integer state) {
		leaveRequestStates.put(id, state);
	}
	
	public void putFullDayApprovedOrRejectedState(String employeeNumber, Date day, Integer state) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		changes.putFullDayApprovedOrRejectedState(day,state);
		// The state is stored under the midnight-cut day, but the change stamp uses the day as
		// passed. putLastTSChange(String, ...) is the variant that cuts the day first.
		changes.putLastTSChange(day, DateAndTime.newDate());
	}
	
	public int getFullDayApprovedOrRejectedState(String employeeNumber, Date day) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		return changes.getFullDayApprovedOrRejectedState(day);
	}

	public void putTimeSheetEntryState(String id, Integer state) {
		timeSheetEntryStates.put(id, state);
	}
	
	public void putTimeSheetHoursByOffline(String employeeNumber, Date day, Float hours) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		changes.putRejectedHoursInOffline(day,hours);
		changes.putLastTSChange(day, DateAndTime.newDate());
	}
	
	public float getTimeSheetHoursInOffline(String employeeNumber, Date day) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		return changes.getRejectedHoursInOffline(day);
	}
	
	public int getTimeSheetDailyStatuses(String employeeNumber, Date day) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		return changes.getDayMoreLessExactTimeRecorded(day);
	}
	
	public void putTimeSheetDailyStatuses(String employeeNumber, Date day, Integer state) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		changes.putDayMoreLessExectTimeRecorded(day,state);
		changes.putLastTSChange(day, DateAndTime.newDate());
	}
	
	public int getTimeSheetEntryState(String id) {
		Integer retval=timeSheetEntryStates.get(id);
		return retval==null ? TimeSheetDailyView.INTACT_IN_OFFLINE : retval.intValue();
	}

	public void putLastTSChange(String employeeNumber, Date pDateOfTSEntry, Date changeDate) {
		// The entry date is cut to midnight here before it reaches the inner map, unlike the
		// stamps written by the put methods above.
		Date dateOfTSEntry = truncToFirstMilliOfDay(pDateOfTSEntry);
		PersonalChanges changes = getChangesFor(employeeNumber);
		changes.putLastTSChange(dateOfTSEntry, changeDate);
	}
	
	public Date getLastTSChangeInPeriod(String employeeNumber, Date startOfPeriod, Date endOfPeriod) {
		PersonalChanges changes = getChangesFor(employeeNumber);
		return changes.getLastTSChangeInPeriod(startOfPeriod, endOfPeriod);
	}
	
	/**
	 * Works on a clone, so the caller's Date is left unchanged; hours, minutes and seconds are
	 * cleared using the deprecated setters, in the default time zone, and then the milliseconds.
	 */
	private static Date truncToFirstMilliOfDay(Date day) {
		Date truncated = (Date) day.clone();
		truncated.setHours(0);
		truncated.setMinutes(0);
		truncated.setSeconds(0);
		// floorMod also keeps times before 1970 correct: -1500 ms gives a remainder of 500 and
		// becomes -2000, whereas % would give -500 and round toward zero.
		truncated.setTime(truncated.getTime() - Math.floorMod(truncated.getTime(), 1000L));
		return truncated;
	}

}
