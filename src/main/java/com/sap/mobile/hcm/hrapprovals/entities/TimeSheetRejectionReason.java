/*
 * Wraps one rejection reason as a code and description pair read from the inherited property
 * store; either value reads as an empty string when its property is missing.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class TimeSheetRejectionReason extends DataCollectionItem
{
	public static final String COLLECTION_ID = "TimeSheetRejectionReasonsCollection";
	public static final String REASON_CODE_PROP = "ReasonCode";
	public static final String REASON_DESC_PROP = "ReasonDesc";
	
	@Override
	public String getCollectionItemId()
	{
		return getItemId();
	}
	
	public String getReasonCode() {
		return getPropAsString(REASON_CODE_PROP, "");
	}
	
	public String getReasonDesc() {
		return getPropAsString(REASON_DESC_PROP, "");
	}

}
