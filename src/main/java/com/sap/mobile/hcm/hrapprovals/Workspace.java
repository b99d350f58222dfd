/*
 * Stores two counts on top of WorkspaceBase, one for leave requests and one for time sheet
 * entries; each starts at zero and its setter replaces it without any checks.
 */
package com.sap.mobile.hcm.hrapprovals;

import com.sap.mobile.meps.core.WorkspaceBase;

/**
 * Workspace for HR Approvals Application
 *
 */
public class Workspace extends WorkspaceBase {
	private int leaveRequestCount = 0;
	private int timeSheetEntryCount = 0;
	
	public void setLeaveRequestCount(int count){
		this.leaveRequestCount = count;
	}
	
	public int getLeaveRequestCount(){
		return this.leaveRequestCount;
	}
	
	public void setTimeSheetCount(int count){
		this.timeSheetEntryCount = count;
	}
	
	public int getTimeSheetCount(){
		return this.timeSheetEntryCount;
	}
}
