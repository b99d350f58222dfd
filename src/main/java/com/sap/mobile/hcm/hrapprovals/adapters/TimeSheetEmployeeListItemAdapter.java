package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.HRApprovalsPreferences;
import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.adapters.CompoundListItemAdapter;
import com.sap.mobile.meps.core.adapters.IListItem;
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <code>ListItemAdapter</code> specific for the time sheet employee items by month/week
 */
public class TimeSheetEmployeeListItemAdapter extends CompoundListItemAdapter {

	/**
	 * Set by the three-argument constructor, else to the first added item. getActualPeriod() and
	 * getEmployeeName() need it to be non-null.
	 */
	private TimeSheetEmployeeListItem item = null;

	/**
	 * Whether the section header shows the period (<code>true</code>) or the employee name; default
	 * <code>true</code>
	 */
	private boolean groupByPeriod = true;

	/**
	 * {@link List} of the start dates for the items of this adapter
	 */
	private List<Date> startDates = null;

	/**
	 * {@link List} of the end dates for the items of this adapter
	 */
	private List<Date> endDates = null;

	/**
	 * {@link String} as concatenation of the first start date and last end date of the items represented in this
	 * adapter
	 */
	private String dateInterval = null;

	/**
	 * Constructs this adapter.
	 * 
	 * @param context
	 *            - Application or activity context.
	 */
	public TimeSheetEmployeeListItemAdapter(Context context) {
		super(context);
		this.startDates = new ArrayList<Date>();
		this.endDates = new ArrayList<Date>();
	}

	/**
	 * Constructs this adapter.
	 * 
	 * @param context
	 *            - Application or activity context.
	 * @param item
	 *            - A sample item to obtain period and employee name.
	 * @param groupByPeriod
	 *            - whether the section header shows the period or the employee name
	 */
	public TimeSheetEmployeeListItemAdapter(Context context, TimeSheetEmployeeListItem item, boolean groupByPeriod) {
		super(context);
		this.item = item;
		this.groupByPeriod = groupByPeriod;
		this.startDates = new ArrayList<Date>();
		this.endDates = new ArrayList<Date>();
	}

	/**
	 * Returns the actual period for the list items in this adapter.
	 * 
	 * @return Actual period of the items.
	 */
	public String getActualPeriod() {
		// The period is the sample item's middle label and the employee name is its top label, so
		// every item in this adapter should share them.
		return this.item.getMiddleLabelText();
	}

	/**
	 * Returns the employee name for the list items in this adapter.
	 * 
	 * @return Employee name of the items.
	 */
	public String getEmployeeName() {
		return this.item.getTopLabelText();
	}

	/**
	 * Accessor for the interval as {@link String}
	 * 
	 * @return {@link #dateInterval}
	 */
	public String getDateInterval() {
		return this.dateInterval;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(IListItem item) {
		// startDates and endDates grow together and stay parallel to the items in insertion order.
		// Items that are not TimeSheetEmployeeListItem fail this cast after super.add has already
		// taken them.
		super.add(item);
		if (this.item == null) {
			this.item = (TimeSheetEmployeeListItem) item;
		}
		this.startDates.add(((TimeSheetEmployeeListItem) item).getStartDate());
		this.endDates.add(((TimeSheetEmployeeListItem) item).getEndDate());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position 0 is the section header. All other positions are drawn by the parent adapter.
		if (position == 0) {
			// reuse the suggested View or create a new one
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.list_section_header, null, false);
			}
			// Requires the application preferences to be an HRApprovalsPreferences instance.
			boolean isViewByMonth = ((HRApprovalsPreferences) AppContext.getPreferences()).isViewByMonth();
			TextView headerLeftLabel = (TextView) convertView.findViewById(R.id.section_left_title);
			TextView headerRightLabel = (TextView) convertView.findViewById(R.id.section_right_title);
			// Recomputed on every header bind, so getDateInterval() stays null until the header is
			// first drawn. After that it reflects only the items added by that time.
			this.dateInterval = constructDateInterval();
			// The right label is written only in week view with groupByPeriod. Month view sets the
			// left label alone.
			if (isViewByMonth) {
				if (this.groupByPeriod) {
					headerLeftLabel.setText(getActualPeriod());
				} else {
					headerLeftLabel.setText(getEmployeeName());
				}
			} else {
				if (this.groupByPeriod) {
					headerLeftLabel.setText(getActualPeriod());
					headerRightLabel.setText(this.dateInterval);
				} else {
					headerLeftLabel.setText(getEmployeeName());
				}
			}
			return convertView;
		}

		return super.getView(position, convertView, parent);
	}

	/**
	 * Retrieves the first start date and the last end date from the lists and returns them as {@link String}
	 * 
	 * @return {@link String} representing the date interval for all items represented in this adapter
	 */
	private String constructDateInterval() {
		// Uses the first start date and the last end date in insertion order, not the earliest and
		// the latest. With weeks A then B added, the result is A's start, " - ", then B's end.
		// With no items it is an empty string.
		StringBuilder exp = new StringBuilder();
		if (this.startDates.size() > 0) {
			exp.append(Converter.toStringAsDate(startDates.get(0), CustomDateFormatter
					.getDefaultDaySpelledDateFormatter()));
			exp.append(" - ");
		}
		if (this.endDates.size() > 0) {
			exp.append(Converter.toStringAsDate(endDates.get(endDates.size() - 1), CustomDateFormatter
					.getDefaultDaySpelledDateFormatter()));
		}
		return exp.toString();
	}
}
