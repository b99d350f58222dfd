/*
 * Typed getters and setters over the PreferencesBase store for this app's settings. Every getter
 * checks that its key exists before reading and otherwise returns a fixed default. Every accessor
 * catches SDMPreferencesException and only prints its stack trace, so a failed read also yields
 * the default and a failed write is not reported to the caller. Two settings are stored as strings
 * and read back by comparing with one expected value.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.content.Context;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.supportability.ISDMLogger;
import com.sap.mobile.meps.core.PreferencesBase;

public class HRApprovalsPreferences extends PreferencesBase {

	public static final String LEAVE_REQUEST_TYPE_LAST_ACTION_KEY = "LR_LAST_ACTION";
	public static final String TEAM_CALENDAR_HIDE_EMPTY_ROWS_KEY = "HideEmptyRows";
	public static final String TEAM_CALENDAR_SHOW_TEAM_OVERLAPS_KEY = "ShowTeamOverlaps";
	public static final String TIME_SHEET_TYPE_LAST_ACTION_KEY = "TS_LAST_ACTION";
	public static final String TIME_ENTRIES_PREFERENCE_KEY = "time_entries_preference";
	public static final String GROUP_BY_PERIOD_KEY = "GroupByPeriod";
	private static final String GROUP_BY_PERIOD_VALUE="period";
	private static final String GROUP_BY_NAME_VALUE="name";

	public HRApprovalsPreferences(Context context, ISDMLogger sdmLogger) {
		super(context, sdmLogger);
	}

	/**
	 * Returns -1 when no time sheet action time has been stored or the read fails; the leave
	 * request getter below follows the same rule.
	 */
	public long getLastTimeSheetActionTime() {
		long time = -1;

		try {
			if (containsPreference(TIME_SHEET_TYPE_LAST_ACTION_KEY)) {
				time = this
						.getLongPreference(TIME_SHEET_TYPE_LAST_ACTION_KEY);
			}

		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

		return time;
	}
	
	public long getLastLeaveRequestActionTime() {
		long time = -1;

		try {
			if (containsPreference(LEAVE_REQUEST_TYPE_LAST_ACTION_KEY)) {
				time = this
						.getLongPreference(LEAVE_REQUEST_TYPE_LAST_ACTION_KEY);
			}

		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

		return time;
	}
	
	public void setLastLeaveRequestActionTime(long time) {

		try {
			this.setLongPreference(LEAVE_REQUEST_TYPE_LAST_ACTION_KEY, time);

		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

	}
	
	public void setLastTimeSheetActionTime(long time) {

		try {
			this.setLongPreference(TIME_SHEET_TYPE_LAST_ACTION_KEY, time);

		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

	}

	
	
	/**
	 * Defaults to true when the key has never been set; the team overlaps getter below does the
	 * same.
	 */
	public boolean isHideEmptyRows() {
		boolean result = true;
		try {
			if (containsPreference(TEAM_CALENDAR_HIDE_EMPTY_ROWS_KEY)) {
				result = getBooleanPreference(TEAM_CALENDAR_HIDE_EMPTY_ROWS_KEY);
			}
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public void setHideEmptyRows(boolean hideEmptyRows) {
		try {
			setBooleanPreference(TEAM_CALENDAR_HIDE_EMPTY_ROWS_KEY, hideEmptyRows);
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isShowTeamOverlaps() {
		boolean result = true;
		try {
			if (containsPreference(TEAM_CALENDAR_SHOW_TEAM_OVERLAPS_KEY)) {
				result = getBooleanPreference(TEAM_CALENDAR_SHOW_TEAM_OVERLAPS_KEY);
			}
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public void setTeamOverlaps(boolean teamOverlaps) {
		try {
			setBooleanPreference(TEAM_CALENDAR_SHOW_TEAM_OVERLAPS_KEY, teamOverlaps);
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The employee number itself is the key, one boolean per employee; employees with no stored
	 * value count as visible.
	 */
	public boolean isVisibleInTeamCalendar(String employeeNumber) {
		boolean result = true;
		try {
			if (containsPreference(employeeNumber)) {
				result = getBooleanPreference(employeeNumber);
			}
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public void setVisibleInTeamCalendar(String employeeNumber, boolean visible) {
		try {
			setBooleanPreference(employeeNumber, visible);
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the exact string "month" reads as true; "week", any other value or a missing key gives
	 * false.
	 */
	public boolean isViewByMonth() {
		boolean result = false;
		try {
			if (containsPreference(TIME_ENTRIES_PREFERENCE_KEY)) {
				String timeEntriesView = getStringPreference(TIME_ENTRIES_PREFERENCE_KEY);
				result = "month".equals(timeEntriesView);
			}
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void setViewByMonth(boolean ViewByMonth) {
		try {
		    String value = ViewByMonth ? "month" : "week";
			setStringPreference(TIME_ENTRIES_PREFERENCE_KEY, value);
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Defaults to true when unset; a stored "name", or any value other than "period", gives false.
	 * EditableTimeSheetEmployeeListActivity uses this to choose period or employee grouping.
	 */
	public boolean isGroupByPeriod() {
		boolean result = true;
		try {
			if (containsPreference(GROUP_BY_PERIOD_KEY)) {
				String pref = getStringPreference(GROUP_BY_PERIOD_KEY);
				result =  GROUP_BY_PERIOD_VALUE.equals(pref);
			}
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Writes "period" or "name", the two values isGroupByPeriod reads back.
	 */
	public void setGroupByPeriod(boolean groupByPeriod) {
		try {
			 String value = groupByPeriod ? GROUP_BY_PERIOD_VALUE : GROUP_BY_NAME_VALUE;
			setStringPreference(GROUP_BY_PERIOD_KEY, value);
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}
	
	
}
