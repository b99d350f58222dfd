/*
 * Wraps one item of the action collection and reads its action code, text, character,
 * additional-info flag and entity set name from the underlying item, each with an empty-string
 * fallback. The comment and rejection reason are held only in fields on this object, not in the
 * item's properties, so both start as null.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class Action extends DataCollectionItem {

	public static final String COLLECTION_ID = "ActionCollection";
	private static final String ACTION_PROP = "Action";
	private static final String ACTION_TEXT_PROP = "ActionText";
	private static final String ACTION_CHAR_PROP = "ActionChar";
	private static final String SHOW_ADD_INFO_PROP = "ShowAddInfo";
	private static final String ENTITY_SET_NAME_PROP = "EntitySetName";
	
	public static final String DECISION_PROP = "Decision";
	public static final String COMMENT_PROP = "Comment";
	
	public static final String REJECT_CODE_PROP = "RejectCode";
	
	/**
	 * Not read from the item's properties: stays null until setComment is called, and
	 * getPropAsString never reads it.
	 */
	private String comment = null;
	
	private String rejectionReason = null;
	
	public static String getCollectionId() {
		return COLLECTION_ID;
	}

	public String getEntitySetName() {
		return getPropAsString(ENTITY_SET_NAME_PROP, "");
	}
	
	public String getAction() {
		return getPropAsString(ACTION_PROP, "");
	}
	
	public String getActionTextProp() {
		return getPropAsString(ACTION_TEXT_PROP, "");
	}
	
	public String getShowAddInfoProp() {
		return getPropAsString(SHOW_ADD_INFO_PROP, "");
	}
	
	public String getActionCharProp() {
		return getPropAsString(ACTION_CHAR_PROP, "");
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

	public void setRejectionReason(String rejectionReason) {
		this.rejectionReason = rejectionReason;
	}
}
