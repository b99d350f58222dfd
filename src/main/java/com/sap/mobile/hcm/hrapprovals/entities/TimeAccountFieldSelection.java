/*
 * Describes one field selection entry: a process code, reference collection and field name
 * identify a field, and two flags mark it as required or read-only. A default field value is given
 * as text.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class TimeAccountFieldSelection extends DataCollectionItem {
	
	public static final String COLLECTION_ID = "FieldSelectionCollection";
	public static final String ENTITY_TYPE = "FieldSelection";

	public static final String PROCESS_CODE_PROP = "ProcessCode";
	public static final String REFERENC_COLL_PROP = "ReferenceColl";
	public static final String FIELD_NAME_PROP = "FieldName";
	public static final String REQUIRED_IND_PROP = "RequiredInd";
	public static final String READ_ONLY_PROP = "ReadOnlyInd";
	public static final String DEF_FIELD_VALUE_PROP = "DefaultFieldValue";

	public String getProcessCode() {
		return getPropAsString(PROCESS_CODE_PROP, "");
	}
	
	public String getReferenceColl() {
		return getPropAsString(REFERENC_COLL_PROP, "");
	}
	
	public String getFieldName() {
		return getPropAsString(FIELD_NAME_PROP, "");
	}
	
	public String getDefFieldValueName() {
		return getPropAsString(DEF_FIELD_VALUE_PROP, "");
	}
	
	public boolean getRequiredFlag() {
		return getPropAsBoolean(REQUIRED_IND_PROP, false);
	}
	
	/**
	 * The fallbacks differ: a missing required indicator gives false, but a missing read-only
	 * indicator gives true. An entry with neither flag therefore yields an optional, read-only
	 * field.
	 */
	public boolean getReadOnlyFlag() {
		return getPropAsBoolean(READ_ONLY_PROP, true);
	}
}
