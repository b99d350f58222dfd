/*
 * Calendar row holding a label and status passed to its constructor. getAttendanceStatus returns
 * that status and bypasses both the stored property and any marked override.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

public class TeamOverlap extends TeamCalendar {

	private String attendanceStatus;

	private String label;
	
	@Override
	public String getAttendanceStatus() {
		return attendanceStatus;
	}

	public String getLabel() {
		return label;
	}

	public TeamOverlap(String label, String attendanceStatus)
	{	
		this.attendanceStatus = attendanceStatus;
		this.label = label;
	}
	
}
