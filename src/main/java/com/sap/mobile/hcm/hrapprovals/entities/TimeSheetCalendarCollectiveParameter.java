/*
 * Holds the identifying fields of one collective time-sheet decision as a plain mutable bean:
 * every field starts as null, and the setters store values without checking or copying them.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import java.util.Date;

/**
 * The employee and month that a collective time-sheet decision of the month calendar covers.
 * ActionRequest fills the decision's parameters from it.
 */
public class TimeSheetCalendarCollectiveParameter {

	private String employeeNumber;
	private Date startDate;
	private Date endDate;
	/**
	 * The date and time of day of the change are kept apart: a Date here, and a String in
	 * changeTime.
	 */
	private Date changeDate;
	private String changeTime;

	public String getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}

	public String getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(String changeTime) {
		this.changeTime = changeTime;
	}
}
