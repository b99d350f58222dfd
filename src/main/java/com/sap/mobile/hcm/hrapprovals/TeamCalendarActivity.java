/*
 * Shows a two-list team absence calendar, one week at a time: managers on top and employees below,
 * optionally narrowed to one employee and date range passed in as parameters. Each query loads
 * five weeks of attendance characters, one per day, centred on the week of a main date. Week
 * navigation shifts the adapters' index offset within those five weeks, and fires a new query only
 * when it steps past them. Query results are filtered by visibility and empty-row preferences, and
 * can get a combined team overlap row. The result is split between the two adapters. A settings
 * dialog writes those preferences and reloads.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.view.MAFDialog;
import com.sap.mobile.hcm.hrapprovals.adapters.TeamCalendarAdapter;
import com.sap.mobile.hcm.hrapprovals.entities.TeamCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TeamOverlap;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.EntityRequestStatus;
import com.sap.mobile.meps.core.data.IEntityQueryHandler;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.EntityBase;
import com.sap.mobile.meps.core.dialogs.ItemPickerDialog;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.DateAndTime;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TeamCalendarActivity extends HRApprovalsActivityBase<TeamCalendarActivity.Parameters> implements
		IEntityQueryHandler {

	private static final String SCREEN_LOADING_INTERACTION_STEP = "Team calendar loading";
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
	private static final String TAG = TeamCalendarActivity.class.getSimpleName();	
	private static final int DLG_TEAM_CALENDAR_SETTINGS = 1001;
	/**
	 * Lookup table for folding two attendance characters into one, used by getNewAttStatChar to
	 * build the team overlap row. For example, the entry "011" means a running value '0' meeting
	 * an incoming '1' yields '1'.
	 */
	private static String[] attStatMappings = new String[] {
			"000", "011", "022", "031", "044", "050", "101", "111", "121", "131", "141", "151", "202", "211",
			"222","231","244","252","301","311","321","331","341","351","404","411","424","431","444","454"
			// 1st char combined with 2nd char gives 3rd char
	};
	
	private ListView employeeList;
	private ListView managerList;
	/**
	 * Displayed week relative to the main date's week; navigation keeps it within -1..1 and resets
	 * it to 0 whenever the main date moves.
	 */
	private int weekOffset;
	/**
	 * Index of the first displayed day inside the five-week attendance string, always derived from
	 * weekOffset by calculateAdapterOffset.
	 */
	private int adapterOffset;
	private List<TeamCalendar> items;
	/**
	 * Full result of the last successful query; names and numbers are built in the same order, so
	 * an index into one matches the others.
	 */
	private List<TeamCalendar> allItems;
	private List<String> names;
	private String[] numbers;
	/**
	 * Visibility flags edited in the settings dialog, parallel to numbers and names; written to
	 * preferences only when the dialog's positive button is pressed.
	 */
	private boolean[] visibilities;
	boolean[] editableVisibilities; // TODO: not used
	private boolean showTeamOverlaps;
	private boolean hideEmptyRows;
	private CheckBox teamOverlapsCheckBox;
	private CheckBox hideEmptyRowsCheckBox;
	private View showTeamMemberSelection;
	private TextView countOfVisiblesTv;
	private Calendar endOfAttendancePeriod;
	private Calendar startOfAttendancePeriod;
	private Calendar mainDate;
	private boolean selectedMode;

	// state vars for restore state on data server error:
	private boolean stateVariablesValid = false;
	/**
	 * Snapshot taken before each navigation click and put back by entityQueryError, so a failed
	 * query leaves the view on the week it showed before.
	 */
	private int old_weekOffset;
	private int old_adapterOffset;
	private Calendar old_mainDate;
		
	/**
	 * Launch parameters that switch the screen into selected mode: the employee whose range is
	 * marked and whose row is always kept, and the start and end of that range.
	 */
	public static class Parameters {
		private String employeeNumber;
		private Calendar startDate;
		private Calendar endDate;

		public Parameters(String employeeNumber, Calendar startDate, Calendar endDate) {
			this.employeeNumber = employeeNumber;
			this.startDate = startDate;
			this.endDate = endDate;
		}
		
		public String getEmployeeNumber() {
			return employeeNumber;
		}

		public Calendar getStartDate() {
			return startDate;
		}

		public Calendar getEndDate() {
			return endDate;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.team_calendar_menu, menu);
		MAFUIFactory.getInstance().customizeOptionMenu(this, this.getResources());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled; only the settings entry does anything, opening
		// the settings dialog.
		switch (item.getItemId()) {
		case R.id.team_calendar_show_options_dialog:
			showDialog(DLG_TEAM_CALENDAR_SETTINGS);
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);

		// Drops the cached team calendar collection so the first load does not reuse results from
		// an earlier visit.
		CacheHandler.removeCollectionItems("TeamCalendarCollection", false);

		// weekOffset must be zero before setMainDate runs, since setMainDate derives adapterOffset
		// from it.
		weekOffset = 0;
		Parameters parameters = getParameter();
		// Offline mode uses the library's fixed offline date instead of the device clock; with
		// parameters, both modes centre on the parameter start date.
		if (AppContext.offlineMode) {
			if (parameters == null) {
				selectedMode = false;
				setMainDate(DateAndTime.OFFLINE_TODAY);
			} else {
				selectedMode = true;
				setMainDate(new Date(parameters.getStartDate().getTimeInMillis()));
			}
		} else {
			if (parameters == null) {
				// when there is no param, we show the current week:
				selectedMode = false;
				setMainDate(DateAndTime.getDefaultCalendarInstance());
			} else {
				selectedMode = true;
				// we show the range specified by parameters:
				setMainDate(parameters.getStartDate().getTime());
			}
		}
		
		setupScreen();
		// The first load passes false, while the settings dialog reloads with true after changing
		// preferences.
		refresh(false);
	}

	private void setMainDate(Date date) {
		Calendar calendar = DateAndTime.getDefaultCalendarInstance();
		calendar.setTime(date);
		setMainDate(calendar);
	}

	/**
	 * Clones the argument so later calendar arithmetic cannot change the caller's object.
	 * Recomputes the query window and the adapter offset, which is why callers set weekOffset
	 * first.
	 */
	private void setMainDate(Calendar date) {
		mainDate = (Calendar) date.clone();
		AppContext.getLogger().i(TAG, "Main date set to: " + new Date(date.getTimeInMillis()).toString());
		setAttendancePeriodBoundaries();
		adapterOffset = calculateAdapterOffset(weekOffset);
	}

	private int calculateAdapterOffset(int wOffset) {
		// Each week is seven characters and the main date's week starts at index 14 of the
		// five-week string, after two earlier weeks. Offsets -1, 0 and 1 give 7, 14 and 21.
		return (wOffset * 7) + 14;
	}

	private void setupScreen() {
		setContentViewNoFrame(R.layout.team_calendar_screen);
		setupDayLabels();
		setTeamCalendarTitle();

		setTitleIcon(R.drawable.launcher_ab);
		setTitle(R.string.team_calendar_title);
		employeeList = (ListView) findViewById(R.id.team_calendar_employee_listview);
		employeeList.setItemsCanFocus(false);
		// The employee adapter receives selectedMode; the manager adapter is always built with
		// false for both flags.
		TeamCalendarAdapter employeeAdapter = new TeamCalendarAdapter(this, R.id.team_calendar_title, true,
				selectedMode);
		employeeList.setAdapter(employeeAdapter);

		managerList = (ListView) findViewById(R.id.team_calendar_manager_listview);
		managerList.setItemsCanFocus(false);

		TeamCalendarAdapter managerAdapter = new TeamCalendarAdapter(this, R.id.team_calendar_title, false, false);
		managerList.setAdapter(managerAdapter);
	}

	private static void setAdapterOffsetForListView(ListView lv, int aOffset) {
		TeamCalendarAdapter adapter = (TeamCalendarAdapter) lv.getAdapter();
		// Changing the offset alone does not redraw the list; notifyDataSetChanged makes the rows
		// rebind with the new window.
		adapter.setIndexOffset(aOffset);
		adapter.notifyDataSetChanged();
	}

	public void onNavigationButtonClicked(View view) {
		int id = view.getId();

		// Must run before any field changes, so the error callback can return to the week shown at
		// the click.
		saveStateVariables(); // if query returns error, previous state is restored to ensure consistency

		if (id == R.id.previous_week_button) {
			weekOffset--;
			// Offsets -1 and 0 lie inside the loaded five weeks, so only the window moves.
			// Reaching -2 means the wanted week is two weeks before the main date. That week
			// becomes the new main date at offset 0, and a fresh query loads around it.
			if (weekOffset > -2) {
				// immediate update, no new query:
				adapterOffset = calculateAdapterOffset(weekOffset);
				setAdapterOffsetForListView(managerList, adapterOffset);
				setAdapterOffsetForListView(employeeList, adapterOffset);
				updatePresentation(allItems);
			} else {
				// new query must be fired:
				weekOffset = 0;
				Calendar previousWeek = (Calendar) mainDate.clone();
				previousWeek.add(Calendar.WEEK_OF_YEAR, -2);
				setMainDate(previousWeek);

				setupDayLabels();
				setTeamCalendarTitle();
				AppContext.getLogger().i("mainDate", mainDate.toString());
				refresh(false);
			}

		} else if (id == R.id.next_week_button) {
			weekOffset++;
			// Mirror of the previous-week case. From offset 1, a click reaches 2; the week two
			// after the main date becomes the new main date at offset 0, and its five weeks are
			// queried.
			if (weekOffset < 2) {
				// immediate update, no new query:
				adapterOffset = calculateAdapterOffset(weekOffset);
				setAdapterOffsetForListView(managerList, adapterOffset);
				setAdapterOffsetForListView(employeeList, adapterOffset);
				updatePresentation(allItems);
			} else {
				weekOffset = 0;

				// new data must be fetched:
				Calendar twoWeeksLater = (Calendar) mainDate.clone();
				twoWeeksLater.add(Calendar.WEEK_OF_YEAR, 2);
				setMainDate(twoWeeksLater);
				AppContext.getLogger().i("mainDate", mainDate.toString());
				setupDayLabels();
				setTeamCalendarTitle();
				refresh(false);
			}

		}
	}

	private void saveStateVariables() {
		stateVariablesValid = true;
		old_weekOffset = weekOffset;
		old_adapterOffset = adapterOffset;
		old_mainDate = (Calendar) mainDate.clone();
	}

	private void restoreStateVariables() {
		// Only acts after at least one navigation click has saved a snapshot. Setting weekOffset
		// before setMainDate lets adapterOffset be derived again from the restored offset.
		if (stateVariablesValid) {
			weekOffset = old_weekOffset;
			adapterOffset = old_adapterOffset;
			setMainDate(old_mainDate);
		}
	}

	@Override
	public EntityManager.ProcessCode entityQueryError(EntityDescriptor id, EntityRequestStatus errorType,
			String errorStr, boolean isLast) {
		// Restores the previous week before the base class handles the error, then redraws the
		// title and day labels that navigation had already changed.
		restoreStateVariables();
		setTeamCalendarTitle();
		setupDayLabels();
		return super.entityQueryError(id, errorType, errorStr, isLast);
	}

	@Override
	protected void refresh(boolean fromServer) {

		AppContext.getLogger().i("refresh", String.format("teamoverlaps: %b, hide empty rows: %b",
				((HRApprovalsPreferences) AppContext.getPreferences()).isShowTeamOverlaps(),
				((HRApprovalsPreferences) AppContext.getPreferences()).isHideEmptyRows()));

		// A load already in progress makes this call do nothing. The flag is cleared in
		// entityQuerySuccess on the last result, together with the waiting dialog and the
		// performance interval started here.
		if (!isRefreshing) {
			AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);

			showWaitingDialog(R.string.progress_dlg_loading);
			isRefreshing = true;
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
			String startDateParam = FilterBuilder.toFilterDate(startOfAttendancePeriod.getTime());
			String endDateParam = FilterBuilder.toFilterDate(endOfAttendancePeriod.getTime());
			AppContext.getLogger().d(TAG, "interval: " + startDateParam + " - " + endDateParam);

			FilterBuilder filter = new FilterBuilder();
			filter.addFilterParameterEQ("StartDate", startDateParam);
			filter.addFilterParameterEQ("EndDate", endDateParam);
			// In selected mode the query is also restricted to the parameter's employee number.
			if (selectedMode) {
				String employeeNumber = getParameter().getEmployeeNumber();
				filter.addFilterParameterEQ("EmployeeNumber", employeeNumber);
			}
			EntityDescriptor descriptor = EntityDescriptor.createForCollection(
					"TeamCalendarCollection", filter.toString(), TeamCalendar.class);
			// Puts the filter into the collection id, so queries for different date windows are
			// kept apart.
			descriptor.setFilterInCollectionId(true);
			EntityManager.getInstance().query(new EntityQuery(descriptor, normalOptions), this);
		}
	}

	/**
	 * Builds a five-week window: from the first day of the main date's week moved back two weeks,
	 * to the last day of that week moved forward two weeks. The start is set to the beginning of
	 * its day and the end to the end of its day.
	 */
	private void setAttendancePeriodBoundaries() {
		startOfAttendancePeriod = (Calendar) mainDate.clone();
		startOfAttendancePeriod.set(Calendar.DAY_OF_WEEK, startOfAttendancePeriod.getFirstDayOfWeek());
		startOfAttendancePeriod.add(Calendar.WEEK_OF_MONTH, -2);
		endOfAttendancePeriod = (Calendar) mainDate.clone();
		endOfAttendancePeriod.set(Calendar.DAY_OF_WEEK, endOfAttendancePeriod.getFirstDayOfWeek());
		endOfAttendancePeriod.add(Calendar.DAY_OF_MONTH, 6);
		endOfAttendancePeriod.add(Calendar.WEEK_OF_YEAR, +2);

		DateAndTime.setToStartOfDay(startOfAttendancePeriod);
		DateAndTime.setToEndOfDay(endOfAttendancePeriod);

		AppContext.getLogger().i(TAG,
				"Start of att. period calculated as: " + new Date(startOfAttendancePeriod.getTimeInMillis()).toString());
		AppContext.getLogger().i(TAG,
				"End of att. period calculated as: " + new Date(endOfAttendancePeriod.getTimeInMillis()).toString());
	}

	private void setTeamCalendarTitle() {
		Calendar displayedDate = (Calendar) mainDate.clone();
		// The title follows the displayed week, not the main date. It shows that week's month and
		// year and its week-of-year number through the localized format string.
		displayedDate.add(Calendar.WEEK_OF_YEAR, weekOffset);
		TextView titleTv = (TextView) findViewById(R.id.team_calendar_title);
		String title = CustomDateFormatter.getDefaultMonthAndYearDateFormatter().format(displayedDate.getTime()) + " "
				+ String.format(getString(R.string.team_calendar_CW), displayedDate.get(Calendar.WEEK_OF_YEAR));
		titleTv.setText(title);
	}

	private void setupDayLabels() {
		final int[] dayLabelsIds = {
				R.id.calendar_day_label1_item, 
				R.id.calendar_day_label2_item,
				R.id.calendar_day_label3_item,
				R.id.calendar_day_label4_item,
				R.id.calendar_day_label5_item,
				R.id.calendar_day_label6_item,
				R.id.calendar_day_label7_item
		};

		final int[] numberedDayLabelsIds = {
				R.id.calendar_day_numbered_label1, 
				R.id.calendar_day_numbered_label2,
				R.id.calendar_day_numbered_label3, 
				R.id.calendar_day_numbered_label4,
				R.id.calendar_day_numbered_label5, 
				R.id.calendar_day_numbered_label6,
				R.id.calendar_day_numbered_label7 
		};

		// day name labels:
		List<String> daysOfWeekList = getDayNamesOfWeek();

		int i;
		for (i = 0; i < 7; i++) {
			int id = dayLabelsIds[i];
			TextView label = (TextView) findViewById(id);
			label.setText(daysOfWeekList.get(i));
		}

		// numbered day labels:
		SimpleDateFormat formatter = new SimpleDateFormat("d");
		// Day numbers start at the first day of the displayed week, i.e. the main date's week
		// shifted by weekOffset.
		Calendar index = (Calendar) mainDate.clone();
		index.set(Calendar.DAY_OF_WEEK, index.getFirstDayOfWeek());
		index.add(Calendar.WEEK_OF_YEAR, weekOffset);

		for (i = 0; i < 7; i++) {
			int id = numberedDayLabelsIds[i];
			TextView label = (TextView) findViewById(id);
			// Saturday and Sunday numbers get the non-working-day colour; other labels keep
			// whatever colour they already have.
			if (index.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
					|| index.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				label.setTextColor(getResources().getColor(R.color.team_calendar_non_working_day_number_color));
			}

			label.setText(formatter.format(index.getTime()));
			index.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * When successful query has finished, updateList() method is called to
	 * update the list part of the screen.
	 */
	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast, boolean isFromCache) {
		// Only the team calendar collection updates the lists, but any last result ends the
		// loading state.
		if (id.getEntityType() == EntityDescriptor.EntityType.Collection
				&& "TeamCalendarCollection".equals(id.getCollectionId())) {
			updateList((DataCollection) entity);
		}
		if (isLast) {
			setupDayLabels();
			dismissWaitingDialog();
			isRefreshing = false;
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
		}
		return true;
	}

	private void updateList(DataCollection collection) {
		// Kept so that navigation within the loaded five weeks can redraw without a new query.
		allItems = collection.getItems();
		updatePresentation(allItems);
	}

	/**
	 * Rebuilds both adapters from allItems. names and numbers cover every loaded employee,
	 * including hidden ones, so the settings dialog can list them all. items holds only the rows
	 * that pass shouldAdd.
	 */
	private void updatePresentation(List<TeamCalendar> presentationItems) {
		setupDayLabels();
		setTeamCalendarTitle();

		TeamCalendarAdapter employeeAdapter = (TeamCalendarAdapter) employeeList.getAdapter();
		employeeAdapter.clear();
		TeamCalendarAdapter managerAdapter = (TeamCalendarAdapter) managerList.getAdapter();
		managerAdapter.clear();

		items = new ArrayList<TeamCalendar>();
		names = new ArrayList<String>();
		numbers = new String[allItems.size()];
		for (int i = 0; i < allItems.size(); i++) {
			TeamCalendar tc = allItems.get(i);
			names.add(tc.getEmployeeFirstName() + " " + tc.getEmployeeLastName());
			numbers[i] = tc.getEmployeeNumber();

			if (shouldAdd(tc, i)) {
				items.add(tc);
			}
		}

		// The overlap row is added before the manager rows and is built only from the rows that
		// passed the filters. An empty filtered list gets no overlap row, which also keeps
		// createTeamOverlapForItems away from its items.get(0).
		if (((HRApprovalsPreferences) AppContext.getPreferences()).isShowTeamOverlaps() && !items.isEmpty()) {
			TeamOverlap to = createTeamOverlapForItems();
			managerAdapter.add(to);
		}

		// this function must be invoked after removals are completed:
		if (selectedMode) {
			markSelectedItem();
		}

		for (TeamCalendar tc : items) {
			if (tc.getIsManager()) {
				managerAdapter.add(tc);
			} else {
				employeeAdapter.add(tc);
			}
		}

		// Both adapters are given the current offset, so a fresh query and in-window navigation
		// show the same week.
		managerAdapter.setIndexOffset(adapterOffset);
		employeeAdapter.setIndexOffset(adapterOffset);

		managerAdapter.notifyDataSetChanged();
		employeeAdapter.notifyDataSetChanged();
	}

	private boolean shouldAdd(TeamCalendar tc, int i) {
		boolean retVal = true;

		// Managers and, in selected mode, the selected employee are always kept. Other employees
		// need their visibility preference set and, with hide-empty-rows on, a non-empty displayed
		// week.
		if (tc.getIsManager() || (selectedMode && getParameter().getEmployeeNumber().equals(tc.getEmployeeNumber()))) {
			retVal = true;
		} else {
			if (!isVisible(tc.getEmployeeNumber())) {
				retVal = false;
			} else {
				if (((HRApprovalsPreferences) AppContext.getPreferences()).isHideEmptyRows()) {
					boolean empty = isEmptyAttendanceString(tc.getAttendanceStatus());
					if (empty) {
						retVal = false;
					}
				}
			}
		}
		return retVal;
	}

	// in this attendance string substring only the displayed part is left:
	private String getRelevantSubstringOfAttendanceString(String attendanceStatus) {
		// Walks the attendance string one day per character from the start of the five-week
		// window. It records the first index inside the displayed week and the first index after
		// it. At weekOffset 0, days 14 to 20 fall inside, so the result is characters 14 through
		// 20.
		Calendar index = (Calendar) startOfAttendancePeriod.clone();

		Calendar firstDisplayable = (Calendar) mainDate.clone();
		firstDisplayable.set(Calendar.DAY_OF_WEEK, firstDisplayable.getFirstDayOfWeek());
		firstDisplayable.add(Calendar.WEEK_OF_YEAR, weekOffset);
		DateAndTime.setToStartOfDay(firstDisplayable);

		Calendar lastDisplayable = (Calendar) mainDate.clone();
		lastDisplayable.add(Calendar.WEEK_OF_YEAR, weekOffset);
		lastDisplayable.set(Calendar.DAY_OF_WEEK, lastDisplayable.getFirstDayOfWeek());
		lastDisplayable.add(Calendar.DAY_OF_YEAR, 6);
		DateAndTime.setToEndOfDay(lastDisplayable);

		int firstIndex = -1;
		int lastIndex = -1;

		for (int i = 0; i < attendanceStatus.length(); i++) {
			if ((firstDisplayable.getTimeInMillis() <= index.getTimeInMillis())
					&& (index.getTimeInMillis() <= lastDisplayable.getTimeInMillis())) {
				if (firstIndex == -1) {
					firstIndex = i;
				}
			} else {
				if (firstIndex != -1) {
					lastIndex = i;
					break;
				}
			}
			index.add(Calendar.DAY_OF_YEAR, 1);
		}
		return attendanceStatus.substring(firstIndex, lastIndex);
	}

	private boolean isEmptyAttendanceString(String attendanceStatus) {
		String relevantPart = getRelevantSubstringOfAttendanceString(attendanceStatus);
		// A week counts as empty when none of the characters '1', '4' or '3' occurs in it; any
		// other character is ignored.
		return ((relevantPart.indexOf('1') == -1) && (relevantPart.indexOf('4') == -1) && (relevantPart.indexOf('3') == -1));
	}

	/**
	 * Marks the employee that was passed in the parameters
	 */
	private void markSelectedItem() {
		Parameters parameter = getParameter();
		TeamCalendar item = null;
		for (TeamCalendar tc : items) {
			if (tc.getEmployeeNumber().equals(parameter.employeeNumber)) {
				item = tc;
				break;
			}
		}

		// Normalizes the parameter's start and end calendars in place to whole days, so the range
		// check below includes the full first and last day.
		DateAndTime.setToStartOfDay(parameter.startDate);
		DateAndTime.setToEndOfDay(parameter.endDate);
		// An employee that the loaded collection lacks has no row to mark.
		if (item == null) {
			return;
		}
		// iterate through his attendance period:
		Calendar index = (Calendar) startOfAttendancePeriod.clone();

		String oldAttSTats = item.getAttendanceStatus();
		int attLength = oldAttSTats.length();
		char[] newAttStats = new char[attLength];

		for (int i = 0; i < attLength; i++) {
			newAttStats[i] = oldAttSTats.charAt(i);
			// Inside the parameter range, '1' becomes 'a' and '4' becomes 'r'; every other
			// character is copied unchanged. For example, "0140" with only the middle two days in
			// range gives "0ar0".
			if ((parameter.startDate.getTimeInMillis() <= index.getTimeInMillis())
					&& (index.getTimeInMillis() <= parameter.endDate.getTimeInMillis())) {
				if (newAttStats[i] == '1') {
					newAttStats[i] = 'a';
				} else {
					if (newAttStats[i] == '4') {
						newAttStats[i] = 'r';
					}
				}
			}
			index.add(Calendar.DAY_OF_YEAR, 1);
		}
		// The marked copy is stored separately. getAttendanceStatus keeps the original string,
		// which the overlap row and the empty-row test read.
		item.setMarkedAttendendanceStatus(new String(newAttStats));
	}

	private TeamOverlap createTeamOverlapForItems() {

		// Takes the string length from the first row; every other row is read at the same
		// positions, so each must be at least that long.
		int lengthOfAttStatString = items.get(0).getAttendanceStatus().length();
		char[] attStatChars = new char[lengthOfAttStatString];

		// we iterate across the attstats string:
		for (int attStatCharIndex = 0; attStatCharIndex < attStatChars.length; attStatCharIndex++) {
			// Each position is folded across all rows starting from '0'. For example, rows with
			// '1' and '4' give '0'+'1' → '1' by "011", then '1'+'4' → '1' by "141".
			char oldAttStatChar = '0';
			// for each character position we iterate through
			// all entities:
			for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
				TeamCalendar tc = items.get(itemIndex);
				String attStat = tc.getAttendanceStatus();
				char incomingAttStatChar = attStat.charAt(attStatCharIndex);
				oldAttStatChar = getNewAttStatChar(oldAttStatChar, incomingAttStatChar);
			}
			attStatChars[attStatCharIndex] = oldAttStatChar;
		}

		return new TeamOverlap("Team", new String(attStatChars));
	}
	
	private static char getNewAttStatChar(char oldAttStatChar, char incomingAttStatChar) {
		// Marked characters are folded as their originals, 'a' as '1' and 'r' as '4', so marking
		// cannot change the overlap result.
		char oldChar = removeSelectedPropertyFromAttstatChar(oldAttStatChar);
		char incomingChar = removeSelectedPropertyFromAttstatChar(incomingAttStatChar);
		for (String mapping : attStatMappings) {
			if (mapping.charAt(0) == oldChar && mapping.charAt(1) == incomingChar) {
				return mapping.charAt(2);
			}
		}
		// A pair with no entry in attStatMappings stops the fold with an exception rather than
		// guessing a result.
		throw new IllegalStateException("unknown attendance status combination: " + oldChar + incomingChar);
	}

	private static char removeSelectedPropertyFromAttstatChar(char attStatChar) {
		if (attStatChar == 'r') {
			attStatChar = '4';
		} else {
			if (attStatChar == 'a') {
				attStatChar = '1';
			}
		}
		return attStatChar;
	}

	private static List<String> getDayNamesOfWeek() {
		return getDatesOfWeekList(DateAndTime.getDefaultCalendarInstance(), new SimpleDateFormat("E"));
	}

	/**
	 * Moves the given calendar to the first day of its week and then forward six days, so callers
	 * should pass a calendar they do not reuse.
	 */
	private static List<String> getDatesOfWeekList(Calendar cal, SimpleDateFormat formatter) {
		List<String> days = new ArrayList<String>();
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		for (int i = 0; i < 7; i++) {
			days.add(formatter.format(cal.getTime()));
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return days;
	}

	// DIALOG HANDLING ---->

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		AppContext.getLogger().i(TAG,
				"Preparing dialog ID: " + Integer.toString(id) + ", dialog: " + dialog.toString()
						+ ", dialog's context: " + dialog.getContext().toString());

		super.onPrepareDialog(id, dialog, args);
		if (id == DLG_TEAM_CALENDAR_SETTINGS) {
			// Relies on numbers having been filled by a successful query, since the visibility
			// flags are built parallel to it.
			getSettings();
			teamOverlapsCheckBox.setChecked(showTeamOverlaps);
			hideEmptyRowsCheckBox.setChecked(hideEmptyRows);

			countOfVisiblesTv = (TextView) dialog.findViewById(R.id.team_calendar_settings_count_of_selected_team_members);
			setCountOfVisibles(countOfVisiblesTv, visibilities);
		}
	}

	/**
	 * Returns one flag per employee number, in the same order, each read from the stored
	 * visibility preference.
	 */
	private boolean[] fillByEmployeeNumbersFromPreferences(String[] eNums) {
		boolean[] array = new boolean[eNums.length];
		for (int i = 0; i < eNums.length; i++) {
			array[i] = isVisible(eNums[i]);
		}

		return array;
	}

	private void getSettings() {
		visibilities = fillByEmployeeNumbersFromPreferences(numbers);
		showTeamOverlaps = ((HRApprovalsPreferences) AppContext.getPreferences()).isShowTeamOverlaps();
		hideEmptyRows = ((HRApprovalsPreferences) AppContext.getPreferences()).isHideEmptyRows();
	}

	private void commitChanges() {
		// Copies the checkbox states and the picker's visibility flags into preferences; the
		// positive button then reloads with these settings.
		showTeamOverlaps = teamOverlapsCheckBox.isChecked();
		hideEmptyRows = hideEmptyRowsCheckBox.isChecked();

		((HRApprovalsPreferences) AppContext.getPreferences()).setTeamOverlaps(showTeamOverlaps);
		((HRApprovalsPreferences) AppContext.getPreferences()).setHideEmptyRows(hideEmptyRows);
		setVisibilityPreferencesByEmployeeNumber(numbers, visibilities);
	}

	private void setVisibilityPreferencesByEmployeeNumber(String[] employeeNumbers, boolean[] visiblities) {
		// Pairs each employee number with the flag at the same index; both arrays come from the
		// same query result.
		for (int i = 0; i < employeeNumbers.length; i++) {
			setVisible(employeeNumbers[i], visiblities[i]);
		}
	}

	private boolean isVisible(String employeeNumber) {
		return ((HRApprovalsPreferences) AppContext.getPreferences()).isVisibleInTeamCalendar(employeeNumber);
	}

	private void setVisible(String employeeNumber, boolean visiblity) {
		try {
			((HRApprovalsPreferences) AppContext.getPreferences()).setBooleanPreference(employeeNumber, visiblity);
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AppContext.getLogger().i(TAG, "Creating dialog ID: " + Integer.toString(id));

		Dialog dialog;
		if (id == DLG_TEAM_CALENDAR_SETTINGS) {
			// Builds the settings dialog once. The checkbox, the member-selection row and the
			// counter fields keep references to its views for onPrepareDialog and commitChanges.
			dialog = new MAFDialog(this);
			((MAFDialog) dialog).setTitle(getString(R.string.team_calendar_settings_dialog_title));
			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = factory.inflate(R.layout.team_calendar_settings_dialog, null, false);
			// Add a small padding to the left and right
			view.setPadding(16, 0, 16, 0);	
			
			teamOverlapsCheckBox = (CheckBox) view.findViewById(R.id.team_calendar_settings_overlap_checkbox);
			hideEmptyRowsCheckBox = (CheckBox) view.findViewById(R.id.team_calendar_settings_hide_empty_rows_checkbox);
			showTeamMemberSelection = (View) view.findViewById(R.id.team_calendar_settings_show_selection_of_team_members);
			teamOverlapsCheckBox.setChecked(showTeamOverlaps);
			hideEmptyRowsCheckBox.setChecked(hideEmptyRows);

			showTeamMemberSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemPickerDialog();
				}
			});

			((MAFDialog) dialog).setContentView(view);
			((MAFDialog) dialog).setPositiveButton(R.string.team_calendar_settings_positive_button_text,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Preferences are written before the reload, so the new query and the
							// following filtering see the new settings.
							commitChanges();
							refresh(true);
						}
					});
			((MAFDialog) dialog).setCancelable(true);
			// add cancel, no anything to do on cancel:
			((MAFDialog) dialog).setNegativeButton(R.string.team_calendar_settings_negative_button_text, null);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void showItemPickerDialog() {
		// The picker lists names in query order, so its checked positions match visibilities and
		// numbers index for index.
		ItemPickerDialog<String> itemPickerDialog = new ItemPickerDialog<String>(this, names);
		itemPickerDialog.setTitle(getResources().getString(R.string.team_calendar_settings_team_members_shown));
		itemPickerDialog.setButtons(
				getResources().getString(R.string.team_calendar_settings_positive_button_text),
				getResources().getString(R.string.team_calendar_settings_negative_button_text));
		itemPickerDialog.setSelectionButtonText(
				getString(R.string.team_calendar_settings_select_all_button_text),
				getString(R.string.team_calendar_settings_deselect_all_button_text));
		itemPickerDialog.setOnMultipleItemSelectedListener(new ItemPickerDialog.OnMultipleItemSelectedListener<String>() {
			@Override
			public void onMultipleItemSelected(boolean[] selectedItems) {
				// Picker results go only into the in-memory flags and the counter. They reach
				// preferences when the settings dialog's positive button is pressed.
				System.arraycopy(selectedItems, 0, visibilities, 0, visibilities.length);
				setCountOfVisibles(countOfVisiblesTv, visibilities);
			}
		});

		for (int i = 0; i < visibilities.length; i++) {
			itemPickerDialog.setCheckedAt(i, visibilities[i]);
		}
		itemPickerDialog.show();
	}

	private void setCountOfVisibles(TextView counter, boolean[] array) {
		counter.setText(String.format(
				getResources().getString(R.string.team_calendar_settings_count_of_selected_format_string), countTrue(array)));
	}

	private int countTrue(boolean[] array) {
		int counter = 0;
		// A null array counts as zero visible members.
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i]) {
					counter++;
				}
			}
		}
		return counter;
	}

	// DIALOG HANDLING <----

}
