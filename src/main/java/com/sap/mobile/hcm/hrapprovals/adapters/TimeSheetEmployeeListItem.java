package com.sap.mobile.hcm.hrapprovals.adapters;

import com.sap.mobile.meps.core.adapters.ListItem;

import java.util.Date;

/**
 * Represents a compound list item corresponding to a weekly time sheet
 */
public class TimeSheetEmployeeListItem extends ListItem implements ITimeSheetEmployeeListItem, Cloneable {

	/**
	 * Identifier for this compound list item
	 */
	private String itemId;
	/**
	 * {@link Date} as start of the period for this item
	 */
	private Date startDate = null;
	/**
	 * {@link Date} as end of the period for this item
	 */
	private Date endDate = null;
	/**
	 * {@link String} representation of the date interval
	 */
	private String dateInterval = null;
	/**
	 * Whether or not this is a fully released request
	 */
	private boolean releasedItem = false;

	/**
	 * Mutator for the {@link #itemId} variable
	 * 
	 * @param id
	 *            The itemId value.
	 */
	public void setItemId(String id) {
		// The id is stored as given. Null is not rejected.
		itemId = id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getItemId() {
		return itemId;
	}

	/**
	 * Shallow cloning: field values are copied, referenced objects are not cloned.
	 * 
	 * @return The shallow copy of the item.
	 */
	public TimeSheetEmployeeListItem cloneShallow() {
		TimeSheetEmployeeListItem item = null;
		try {
			// Object.clone copies the fields only. The copy shares the same Date instances, so
			// changing a Date in place through one item also changes it in the other.
			item = (TimeSheetEmployeeListItem) this.clone();
		} catch (CloneNotSupportedException e) {
			// never occurs
		}
		// This is null only if clone throws. The class implements Cloneable, so for this class it
		// returns the copy.
		return item;
	}

	/**
	 * Accessor for the {@link #startDate} argument
	 * 
	 * @return the {@link #startDate}
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Mutator for the {@link #startDate} argument
	 * 
	 * @param startDate
	 *            - {@link Date} as the start of the interval
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Accessor for the {@link #endDate} argument
	 * 
	 * @return the {@link #endDate}
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Mutator for the {@link #endDate} argument
	 * 
	 * @param endDate
	 *            - {@link Date} as the end of the interval
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Accessor for the {@link #dateInterval} argument
	 * 
	 * @return the {@link #dateInterval}
	 */
	public String getDateInterval() {
		return dateInterval;
	}

	/**
	 * Mutator for the {@link #dateInterval} argument
	 * 
	 * @param dateInterval
	 *            - {@link String} representation of the selected interval
	 */
	public void setDateInterval(String dateInterval) {
		this.dateInterval = dateInterval;
	}

	/**
	 * Accessor for the {@link #releasedItem} argument
	 * 
	 * @return the {@link #releasedItem}
	 */
	@Override
	public boolean isReleasedItem() {
		return releasedItem;
	}

	/**
	 * Mutator for the {@link #releasedItem} argument
	 * 
	 * @param releasedItem
	 *            - whether or not this is a fully released request
	 */
	public void setReleasedItem(boolean releasedItem) {
		this.releasedItem = releasedItem;
	}

}
