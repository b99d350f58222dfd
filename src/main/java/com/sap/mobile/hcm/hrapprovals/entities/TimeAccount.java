/*
 * Read-only view of one time account entry, giving its type name, validity and deduction periods,
 * time unit name and six balance quantities from the underlying item. Text and date getters fall
 * back to null, and quantity getters fall back to -1.1. Callers therefore test for these markers
 * rather than for empty strings or zero.
 */
package com.sap.mobile.hcm.hrapprovals.entities;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

import java.util.Date;

public class TimeAccount extends DataCollectionItem {

	public static final String COLLECTION_ID = "TimeAccountCollection";
	public static final String ENTITY_TYPE = "TimeAccount";
	
	public static final String SEQUENCE_ID_PROP = "SequenceID";
	public static final String START_DATE_PROP = "StartDate";
	public static final String END_DATE_PROP = "EndDate";
	public static final String TIME_ACCOUNT_TYPE_PROP = "TimeAccountType";
	public static final String TIME_ACCOUNT_TYPE_NAME_PROP = "TimeAccountTypeName";
	

	public static final String EMPLOYEE_NUMBER_PROP = "EmployeeNumber";
	public static final String ABSENCE_TYPE_PROP = "AbsenceType";
	public static final String TIME_UNIT_CODE_PROP = "TimeUnitCode";
	public static final String TIME_UNIT_NAME_PROP = "TimeUnitName";
	
	public static final String BALANCE_AVAILABLE_QUANTITY__PROP = "BalanceAvailableQuantity";
	public static final String BALANCE_ENTITLEMENT_QUANTITY_PROP = "BalanceEntitlementQuantity";
	public static final String BALANCE_USED_QUANTITY_PROP = "BalanceUsedQuantity";
	public static final String BALANCE_APPROVED_QUANTITY_PROP = "BalanceApprovedQuantity";
	public static final String BALANCE_REQUESTED_QUANTITY_PROP = "BalanceRequestedQuantity";
	public static final String BALANCE_PLANNED_QUANTITY__PROP = "BalancePlannedQuantity";

	public static final String DEDUCTION_START_DATE_PROP = "DeductionStartDate";
	public static final String DEDUCTION_END_DATE_PROP = "DeductionEndDate";
	
	/**
	 * Fallback values handed to every getter: null for text and dates, and -1.1 for quantities.
	 * This keeps a stored quantity of 0 distinguishable from the fallback.
	 */
	private static final String DUMMY_STRING = null;
	private static final Date DUMMY_DATE = null;
	private static final float DUMMY_FLOAT = -1.1f;

	public String getCollectionItemId()
	{
		return getItemId();
	}
	
	/**
	 * Deduction period, read separately from the account's own start and end dates; either end is
	 * null when the fallback is used.
	 */
	public Date getDeductionFrom() // Balance related
	{
		return getPropAsDate(DEDUCTION_START_DATE_PROP, DUMMY_DATE);
	}
	
	public Date getDeductionTo() // Balance related
	{
		return getPropAsDate(DEDUCTION_END_DATE_PROP, DUMMY_DATE);
	}
	
	public String getTimeAccountTypeName() {
		return getPropAsString(TIME_ACCOUNT_TYPE_NAME_PROP, DUMMY_STRING);
	}
	
	public Date getStartDate() {
		return getPropAsDate(START_DATE_PROP, DUMMY_DATE);
	}
	
	public Date getEndDate() {
		return getPropAsDate(END_DATE_PROP, DUMMY_DATE);
	}
	
	public String getTimeUnitName() {		
		return getPropAsString(TIME_UNIT_NAME_PROP, DUMMY_STRING);
	}
	
	/**
	 * Each balance getter reads one float property. Note that getUnapprovedQuantitiy reads the
	 * requested-quantity property. Without BalanceUsedQuantity, for example, getUsedQuantitiy
	 * returns -1.1, so totals across getters must leave that marker out.
	 */
	public float getAvailableEntitlementQuantitiy()
	{
		return getPropAsFloat(BALANCE_AVAILABLE_QUANTITY__PROP, DUMMY_FLOAT);
	}

	public float getFullEntitlementQuantitiy()
	{
		return getPropAsFloat(BALANCE_ENTITLEMENT_QUANTITY_PROP, DUMMY_FLOAT);
	}
	
	public float getUsedQuantitiy()
	{
		return getPropAsFloat(BALANCE_USED_QUANTITY_PROP, DUMMY_FLOAT);
	}
	
	public float getApprovedQuantitiy()
	{
		return getPropAsFloat(BALANCE_APPROVED_QUANTITY_PROP, DUMMY_FLOAT);
	}

	public float getUnapprovedQuantitiy()
	{
		return getPropAsFloat(BALANCE_REQUESTED_QUANTITY_PROP, DUMMY_FLOAT);
	}

	public float getPlannedQuantitiy()
	{
		return getPropAsFloat(BALANCE_PLANNED_QUANTITY__PROP, DUMMY_FLOAT);
	}
}
