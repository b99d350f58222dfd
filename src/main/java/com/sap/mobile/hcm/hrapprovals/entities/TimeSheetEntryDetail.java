/*
 * Names the collection and entity type for time-sheet entry details and adds no getters to the
 * inherited item.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class TimeSheetEntryDetail extends DataCollectionItem
    {
		public static final String COLLECTION_ID = "TimeSheetEntryDetailCollection";
		public static final String ENTITY_TYPE = "TimeSheetEntryDetail";
	}
