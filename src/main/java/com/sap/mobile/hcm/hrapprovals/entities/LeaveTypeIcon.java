/*
 * Maps one leave type icon entry to its leave type id and to the bitmap that getPropAsIcon returns
 * for the Icon2Binary property.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import android.graphics.Bitmap;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class LeaveTypeIcon extends DataCollectionItem {

	public final static String COLLECTION_ID = "LeaveTypeIconCollection";
	
	private static final String LEAVE_TYPE_ID_PROP = "LeaveType";
	private static final String LEAVE_REQUEST_LIST_ICON_PROP = "Icon2Binary";
	

	// Restricts the icon query to the required icon sizes and styles.
	public final static String QUERY_FILTER = "?$filter=Icon1Size EQ '96' AND Icon1Style EQ 'W' AND Icon2Size EQ '96' AND Icon2Style EQ 'C'";
	
	public String getLeaveTypeId() {
		return getPropAsString(LEAVE_TYPE_ID_PROP, "");
	}
	
	/**
	 * Reads the second icon, which QUERY_FILTER requests at size 96 with style C. The first icon
	 * the filter names is not read here.
	 */
	public Bitmap getLeaveRequestListIcon() {
		return getPropAsIcon(LEAVE_REQUEST_LIST_ICON_PROP);
	}

	
	
}
