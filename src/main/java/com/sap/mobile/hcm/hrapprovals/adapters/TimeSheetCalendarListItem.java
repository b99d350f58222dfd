/*
 * A plain value holder for one calendar day of a time sheet. Besides the calendar item interface,
 * it stores a daily difference text that the interface does not expose, so that text is only
 * reachable through this concrete type.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.ListItem;

public class TimeSheetCalendarListItem extends ListItem implements ITimeSheetCalendarListItem, Cloneable {

	private String itemId;
	private boolean nonWorkingDay;
	private String dailyDifference;
	private int dailyStatus;
	private String dayNumber;
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
	
	@Override
	public String getDayNumber(){
		return dayNumber;
	}
	
	public void setDayNumber(String dayNumber){
		this.dayNumber = dayNumber;
	}

	/**
	 * The copy shares references such as the identifier and day number strings. If clone() throws,
	 * null is returned.
	 */
	public TimeSheetCalendarListItem cloneShallow(){
		TimeSheetCalendarListItem res = null;
		try {
			res = (TimeSheetCalendarListItem)clone();
		} catch (CloneNotSupportedException ex) {
		} 
		return res;
	}

	/**
	 * @param nonWorkingDay the nonWorkingDay to set
	 */
	public void setNonWorkingDay(boolean nonWorkingDay) {
		this.nonWorkingDay = nonWorkingDay;
	}

	/**
	 * @return the nonWorkingDay
	 */
	@Override
	public boolean isNonWorkingDay() {
		return nonWorkingDay;
	}

	/**
	 * @param dailyStatus the dailyStatus to set
	 */
	public void setDailyStatus(int dailyStatus) {
		this.dailyStatus = dailyStatus;
	}

	/**
	 * @return the dailyStatus
	 */
	@Override
	public int getDailyStatus() {
		return dailyStatus;
	}

	/**
	 * Not part of ITimeSheetCalendarListItem. The value is stored and returned unchanged, and is
	 * null until set.
	 */
	public void setDailyDifference(String dailyDifference) {
		this.dailyDifference = dailyDifference;
	}

	public String getDailyDifference(){
		return dailyDifference;
	}
	
}
