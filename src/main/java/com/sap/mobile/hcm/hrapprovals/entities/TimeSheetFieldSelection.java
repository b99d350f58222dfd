/*
 * Wraps one time-sheet field-selection row and exposes its FieldID property as text, which is an
 * empty string when the property is absent.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class TimeSheetFieldSelection extends DataCollectionItem
{
	public static final String COLLECTION_ID = "TimeSheetFieldSelectionCollection";
	private static final String FIELD_ID_PROP = "FieldID";


    @Override
    public String getCollectionItemId()
    {
    	return getItemId();
    }
    
    public String getFieldID()
    {
    	return getPropAsString(FIELD_ID_PROP, "");
    }
}
