/*
 * Lists team members' attendance over a seven-day window, plus an optional legend row. Each
 * TeamCalendar item carries one attendance status string with one character per day, and getView
 * draws seven shapes from the characters starting at indexOffset. A shape's status and selection
 * come from its own character. Its left and right edges depend on whether a matching leave run
 * continues into neighbouring characters, skipping non-working days. When the legend is enabled,
 * getCount reports one extra position, and that last position shows sample shapes instead of an
 * item.
 */
package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.hcm.hrapprovals.TeamCalendarShape;
import com.sap.mobile.hcm.hrapprovals.entities.TeamCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TeamOverlap;
import com.sap.mobile.meps.core.AppContext;

public class TeamCalendarAdapter extends ArrayAdapter<TeamCalendar> {

	private static final String TAG = TeamCalendarAdapter.class.getSimpleName();
	/**
	 * Index of the first displayed day within each attendance status string. The string must hold
	 * at least indexOffset + 7 characters, or charAt throws.
	 */
	private int indexOffset = 2;
	private boolean showLegend;
	private boolean showSelected;
	/**
	 * Day view ids in display order; shape i gets the status character at indexOffset + i.
	 */
	private int [] teamCalendarListItemDayIds = 
		{ R.id.team_calendar_list_item_day_1,
		  R.id.team_calendar_list_item_day_2,
		  R.id.team_calendar_list_item_day_3, 
		  R.id.team_calendar_list_item_day_4,
		  R.id.team_calendar_list_item_day_5,
		  R.id.team_calendar_list_item_day_6,
		  R.id.team_calendar_list_item_day_7 };
	
	/**
	 * Characters that may occur in an attendance status string. Any other character makes
	 * setupShapedViewByAttendanceStatus throw IllegalArgumentException.
	 */
	public static final char APPROVED_AND_SELECTED_ATTSTAT = 'a';
	public static final char APPROVED_ATTSTAT = '1';
	public static final char PARTIAL_ATTSTAT = '3';
	public static final char NON_EXISTING_ATTSTAT = '5';
	public static final char NON_WORKING_ATTSTAT = '0';
	public static final char WORKING_DAY_ATTSTAT = '2';
	public static final char REQUESTED_ATTSTAT = '4';
	public static final char REQUESTED_AND_SELECTED_ATTSTAT = 'r';
	
	public TeamCalendarAdapter(Context context, int textViewResourceId, boolean showLegend, boolean showSelected) {
		super(context, textViewResourceId);
		this.showLegend = showLegend;
		this.showSelected = showSelected;
	}
	
    /**
     * Only stores and logs the value. Rows already drawn keep their old window until the list
     * redraws them.
     */
    public void setIndexOffset(int offset){
    	this.indexOffset = offset;
    	AppContext.getLogger().i(TAG, "Offset set to: " + Integer.toString(offset));
    }
	    
    /**
     * With three items and showLegend true this returns 4, and position 3 becomes the legend row.
     */
    @Override
    public int getCount() {
    	int count = super.getCount();
    	if(showLegend) count++;
    	return count;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = null;
		
		// super.getCount() excludes the legend, so only the extra trailing position matches here.
		if(position == super.getCount()){ 
			itemView = inflater.inflate(R.layout.team_calendar_legend, null, false);
			TeamCalendarShape sampleApprovedShape = (TeamCalendarShape) itemView.findViewById(R.id.team_calendar_legend_approved);
			// Arguments follow the same order as in setupShapedViewByAttendanceStatus (left,
			// right, selected, status).
			sampleApprovedShape.setup(TeamCalendarShape.ENDED, TeamCalendarShape.ENDED, false, TeamCalendarShape.APPROVED);
			
			TeamCalendarShape sampleRequestedShape = (TeamCalendarShape) itemView.findViewById(R.id.team_calendar_legend_requested);
			sampleRequestedShape.setup(TeamCalendarShape.ENDED, TeamCalendarShape.ENDED, false, TeamCalendarShape.REQUESTED);
			
			TeamCalendarShape sampleSelectedShape = (TeamCalendarShape) itemView.findViewById(R.id.team_calendar_legend_selected);
			sampleSelectedShape.setup(TeamCalendarShape.ENDED, TeamCalendarShape.ENDED, true, TeamCalendarShape.REQUESTED);
			
			LinearLayout sampleSelectedOuterLayout = (LinearLayout)itemView.findViewById(R.id.team_calendar_legend_selected_outer_layout);
			sampleSelectedOuterLayout.setVisibility(showSelected ? View.VISIBLE : View.GONE);
		} else {

			// A new row is inflated on every call, so no view state carries over from earlier
			// rows.
			itemView = inflater.inflate(R.layout.team_calendar_list_item, null, false);
			
			TeamCalendar item = super.getItem(position);
			
			String attendanceStatus = item.getAttendanceStatus();
			
			TextView nameLabel = (TextView)itemView.findViewById(R.id.team_calendar_list_item_name);
			// Overlap rows show their own label with a group icon. Other rows show either the "me"
			// string, for a manager in the own team, or the abbreviated employee name, and
			// managers also get a manager icon.
			if(item instanceof TeamOverlap){
				nameLabel.setText((((TeamOverlap)item).getLabel()));
				ImageView iconLabel = (ImageView)itemView.findViewById(R.id.team_calendar_list_item_icon);
				iconLabel.setImageResource(R.drawable.group_32);
				iconLabel.setVisibility(View.VISIBLE);
			} else {
				if(item.getIsManager() && item.getIsOwnTeam()){
					nameLabel.setText(getContext().getResources().getString(R.string.team_calendar_me));
				} else nameLabel.setText(createEmployeeNameToDisplay(item.getEmployeeFirstName(), item.getEmployeeLastName()));
				
				if(item.getIsManager()){
					ImageView iconLabel = (ImageView)itemView.findViewById(R.id.team_calendar_list_item_icon);
					iconLabel.setImageResource(R.drawable.manager_32);
					iconLabel.setVisibility(View.VISIBLE);
				}
			}
			// Edge lookups scan the whole string, not just the seven visible days, so a leave run
			// that continues beyond the window keeps its outer edge open.
			for(int i=0; i<7; i++){
				int id = teamCalendarListItemDayIds[i];
				TeamCalendarShape shape = (TeamCalendarShape)itemView.findViewById(id);
				setupShapedViewByAttendanceStatus(shape, attendanceStatus, indexOffset + i);
			}
		}
		return itemView;
	}
	
	/**
	 * Joins the first letter of the first name, a dot and a space, then the last name: "First" and
	 * "Last" give "F. Last". An empty first name makes substring throw.
	 */
	private CharSequence createEmployeeNameToDisplay(String employeeFirstName,
			String employeeLastName) {
		return employeeFirstName.substring(0, 1) + ". " + employeeLastName;
	}

	/**
	 * i is the absolute index into the status string, already shifted by indexOffset.
	 */
	private void setupShapedViewByAttendanceStatus(TeamCalendarShape shape, String attendanceStatus, int i){
		
		char attSt = attendanceStatus.charAt(i);
		int leftSetting = TeamCalendarShape.UNDETERMINED, rightSetting = TeamCalendarShape.UNDETERMINED, status = TeamCalendarShape.REQUESTED;
		boolean isSelected = false;
		// The background starts as the working colour, and only the non-working cases replace it.
		// Non-leave cases keep UNDETERMINED edges and an unselected state.
		shape.setBackgroundColor(AppContext.getAppContext().getResources().getColor(R.color.team_calendar_working_bg_color));
		
		// Partial counts as approved, and non-existing as non-working. Only leave states get edge
		// settings, and an unknown character throws.
		switch(attSt){
		case APPROVED_AND_SELECTED_ATTSTAT: 	status = TeamCalendarShape.APPROVED; leftSetting = getLeftSetting(i, attendanceStatus); rightSetting = getRightSetting(i, attendanceStatus); isSelected = true; break;
		case PARTIAL_ATTSTAT:
		case APPROVED_ATTSTAT:       			status = TeamCalendarShape.APPROVED; leftSetting = getLeftSetting(i, attendanceStatus); rightSetting = getRightSetting(i, attendanceStatus); break;
		case NON_EXISTING_ATTSTAT:
		case NON_WORKING_ATTSTAT:    			status = TeamCalendarShape.NON_WORKING; shape.setBackgroundColor(AppContext.getAppContext().getResources().getColor(R.color.team_calendar_non_working_bg_color)); break;
		case WORKING_DAY_ATTSTAT:    			status = TeamCalendarShape.WORKING; break;
		case REQUESTED_AND_SELECTED_ATTSTAT:  	status = TeamCalendarShape.REQUESTED; isSelected = true; leftSetting = getLeftSetting(i, attendanceStatus); rightSetting = getRightSetting(i, attendanceStatus); break;
		case REQUESTED_ATTSTAT: 				status = TeamCalendarShape.REQUESTED; leftSetting = getLeftSetting(i, attendanceStatus); rightSetting = getRightSetting(i, attendanceStatus); break;
		default :
			throw new IllegalArgumentException("shape settings: "+attSt);
		}

		shape.setup(leftSetting, rightSetting, isSelected, status);
	}

	/**
	 * Returns UNDETERMINED (0) if the run continues to the right, skipping '0' days; ENDED (1)
	 * if it ends. Examples: "1001" at index 0 gives 0, "12" at 0 gives 1, "10" at 0 gives 1, and
	 * the last index gives 0.
	 */
	private int getRightSetting(int actualIndex, String attendanceStatus) {
		boolean nonWorkingFound = false;
		char actual = attendanceStatus.charAt(actualIndex);
		// Only NON_WORKING_ATTSTAT ('0') is skipped. A NON_EXISTING_ATTSTAT ('5') neighbour ends
		// the run, even though it is drawn as non-working.
		for(int index = actualIndex; index < attendanceStatus.length() - 1; index++){
			char next = attendanceStatus.charAt(index+1);
			if(areEquivalent(next, actual)) return TeamCalendarShape.UNDETERMINED;
			if(next != NON_WORKING_ATTSTAT) return TeamCalendarShape.ENDED;
			nonWorkingFound = true;
		}
		return nonWorkingFound ? TeamCalendarShape.ENDED : TeamCalendarShape.UNDETERMINED;
	}

	/**
	 * Mirror of getRightSetting, scanning leftwards. "101" at index 2 skips the '0' and meets '1',
	 * giving UNDETERMINED. "21" at 1 gives ENDED. "01" at 1 reaches the start after a skip and
	 * gives ENDED. Index 0 gives UNDETERMINED.
	 */
	private int getLeftSetting(int actualIndex, String attendanceStatus) {
		boolean nonWorkingFound = false;
		char actual = attendanceStatus.charAt(actualIndex);
		for(int index = actualIndex; index > 0 ; index--){
			char previous = attendanceStatus.charAt(index-1);
			if(areEquivalent(actual, previous)) return TeamCalendarShape.UNDETERMINED;
			if(previous != NON_WORKING_ATTSTAT) return TeamCalendarShape.ENDED;
			nonWorkingFound = true;
		}
		return nonWorkingFound ? TeamCalendarShape.ENDED : TeamCalendarShape.UNDETERMINED;
	}
	
	/**
	 * Two characters join one run when they are equal or both are leave, so approved and requested
	 * days, selected or not, merge into a single run.
	 */
	private static boolean areEquivalent(char c1, char c2){
		return c1 == c2 || areBothLeave(c1,c2);
	}

	private static boolean areBothLeave(char c1, char c2){
		return isLeave(c1) && isLeave(c2);
	}
	
	/**
	 * PARTIAL_ATTSTAT is not leave here, so a partial day joins only with another partial day,
	 * even though it is drawn as approved.
	 */
	private static boolean isLeave(char c){
		return c == APPROVED_ATTSTAT || c == APPROVED_AND_SELECTED_ATTSTAT || c == REQUESTED_AND_SELECTED_ATTSTAT || c == REQUESTED_ATTSTAT;
	}
}
