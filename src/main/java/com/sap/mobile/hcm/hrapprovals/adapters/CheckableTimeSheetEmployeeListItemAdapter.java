/*
 * Builds one checkable section of time sheet entries, grouped either by period or by employee.
 * Each added item goes to the base adapter; when grouping by period, its start and end dates are
 * also collected in add order. Position 0 is a section header whose left text comes from the
 * reference item. In non-monthly view with period grouping, the header's right text spans the
 * first start date to the last end date. All other positions are drawn by the base adapter.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.HRApprovalsPreferences;
import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.adapters.CheckableCompoundListAdapter;
import com.sap.mobile.meps.core.adapters.CheckableCompoundListItemAdapter;
import com.sap.mobile.meps.core.adapters.CompoundListItemAdapter;
import com.sap.mobile.meps.core.adapters.IListItem;
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckableTimeSheetEmployeeListItemAdapter extends CheckableCompoundListItemAdapter {

	/**
	 * Reference item for the header. It must be set by the constructor or by the first add before
	 * getView reaches position 0, because both label getters dereference it.
	 */
	private TimeSheetEmployeeListItem item = null;
	private boolean groupByPeriod = true;
	/**
	 * Parallel to endDates, and filled only when groupByPeriod is true.
	 */
	private List<Date> startDates = null;
	private List<Date> endDates = null;
	
	public CheckableTimeSheetEmployeeListItemAdapter(Context context, CheckableCompoundListAdapter<? extends CompoundListItemAdapter> compound, TimeSheetEmployeeListItem item
			, boolean groupByPeriod){
		super(context, compound);
		this.item = item;
		this.groupByPeriod = groupByPeriod;
		startDates = new ArrayList<Date>();
		endDates = new ArrayList<Date>();
	}
	
	/**
	 * With this constructor, item is the first added object and groupByPeriod stays true, so every
	 * added object must be a TimeSheetEmployeeListItem.
	 */
	public CheckableTimeSheetEmployeeListItemAdapter(Context context, CheckableCompoundListAdapter<CompoundListItemAdapter> compound){
		super(context, compound);
		startDates = new ArrayList<Date>();
		endDates = new ArrayList<Date>();
	}
	
	public String getActualPeriod(){
		return item.getMiddleLabelText();
	}
	
	public String getEmployeeName(){
		return item.getTopLabelText();
	}
	
	@Override
	public void add(IListItem object) {
		super.add(object);
		// Only the first added object becomes the reference item; later adds never replace it.
		if(item == null) item = (TimeSheetEmployeeListItem)object;
		
		if(groupByPeriod){
			startDates.add(((TimeSheetEmployeeListItem)object).getStartDate());
			endDates.add(((TimeSheetEmployeeListItem)object).getEndDate());
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(position == 0){
			View resView;
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				resView = inflater.inflate(R.layout.list_section_header, null, false);
			} else resView = convertView;
				
			// The month-view choice is read from the global preferences on every header render, so
			// a change takes effect on the next redraw.
			boolean viewByMonth = ((HRApprovalsPreferences)AppContext.getPreferences()).isViewByMonth();
			TextView header_left_label = ((TextView)resView.findViewById(R.id.section_left_title));
			TextView header_right_label = ((TextView)resView.findViewById(R.id.section_right_title));
					
					if(viewByMonth){
					if(groupByPeriod) header_left_label.setText(getActualPeriod());
					else header_left_label.setText(getEmployeeName());
					} else {
					if(groupByPeriod){
					header_left_label.setText(getActualPeriod());
					header_right_label.setText(constructDateInterval());
					} else header_left_label.setText(getEmployeeName());
					}
					
					return resView;
		} else return super.getView(position, convertView, parent);
	}
	
	/**
	 * Uses list order rather than sorting. If starts were added as d1, d2 and ends as e1, e2, the
	 * text is formatted d1, then " - ", then formatted e2. With no dates at all the text is empty.
	 */
	private String constructDateInterval(){
		StringBuilder exp = new StringBuilder();
		if(startDates.size() > 0){
			exp.append(Converter.toStringAsDate(startDates.get(0), CustomDateFormatter.getDefaultDaySpelledDateFormatter()));
			exp.append(" - ");
		}
		if(endDates.size() > 0){
			exp.append(Converter.toStringAsDate(endDates.get(endDates.size()-1), CustomDateFormatter.getDefaultDaySpelledDateFormatter()));
		}
		return exp.toString();
	}
}
