/*
 * Shows one employee's time sheet month as a calendar grid and lets an approver approve or reject
 * the whole month. refresh runs one chained query for the month's daily items, the available
 * actions and the rejection reasons; entityQuerySuccess stores each result, and the final callback
 * redraws the grid and shows the footer when any day has a released item. Each in-month cell is
 * styled from its daily item, with offline overrides applied last. The approve or reject buttons
 * open a dialog whose callback sends an ActionRequest for the whole month; on success the cached
 * collections are dropped, subscribers are notified and the screen closes.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.view.MAFDialogBuilder;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetEmployeeListItem;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendarCollectiveParameter;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetEmployee;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetRejectionReason;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.activities.AbstractMonthlyCalendar;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.EntityRequestStatus;
import com.sap.mobile.meps.core.data.ICollectionChangedHandler;
import com.sap.mobile.meps.core.data.IEntityCustomRequestHandler;
import com.sap.mobile.meps.core.data.IEntityQueryHandler;
import com.sap.mobile.meps.core.data.RequestBase;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.EntityBase;
import com.sap.mobile.meps.core.util.DateAndTime;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Monthly calendar of a specific employee.
 */
public class TimeSheetMonthlyCalendarActivity extends AbstractMonthlyCalendar<TimeSheetEmployeeListItem> implements
		IEntityQueryHandler, DialogInterface.OnClickListener, IEntityCustomRequestHandler, ICollectionChangedHandler  {
	
	/**
	 * The approve/reject request and the screen load use the same interval name. Each one starts
	 * it, and the matching success callback stops it.
	 */
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
	private static final String APPROVE_REJECT_INTERACTION_STEP = "Approve / reject";
	private static final String SCREEN_LOADING_INTERACTION_STEP = "Time sheet calendar loading";

	/**
	 * Read from the cache in onCreateOnAppConsistent. Its start date sets the month that is shown,
	 * and its number and name feed the queries and the title.
	 */
	private TimeSheetEmployee timeSheetEmployee = null;
	/**
	 * Daily items of the shown month, replaced on each calendar query. Every in-month date drawn
	 * must have a matching item here, or the lookup throws.
	 */
	private List<TimeSheetCalendar> dailyItems;
	/**
	 * Index of the last daily item matched by date, used as a search cursor. A value of -1 means
	 * the next lookup scans from the start.
	 */
	private int previouslyMatchedIndex = -1;
	private String employeeNumberParameter;
	private String employeeNameParameter;

	/**
	 * Index of the chosen rejection reason, or -1 when none is chosen. It is set when the dialog
	 * is built, changed by the list clicks, and reset after a reject is sent.
	 */
	private int selRejReasonIndex = -1;
	
	private List<TimeSheetRejectionReason> rejectionReasonList = null;
	/**
	 * The approve and reject actions are filled only by processActions. The flags record whether
	 * the last action query held each action, and they drive whether the buttons are enabled.
	 */
	private Action approveAction;
	private boolean approveActionExists;
	private Action rejectAction;
	private boolean rejectActionExists;

	private Button approveButton;
	private Button rejectButton;
	
	/**
	 * Keeps the most recently built dialog of each kind, so the shared dialog callback can tell
	 * them apart by identity.
	 */
	private AlertDialog approveConfDialog = null;
	private AlertDialog rejectionReasonDialog = null;

	/**
	 * Online, this holds the in-month daily item with the newest change date and time seen while
	 * drawing. Its change stamp goes with the approve/reject request.
	 */
	private TimeSheetCalendar latestChangedTimeSheetCalendar;
	
	/**
	 * Orders daily items by change date, and by cached change time when the dates are equal. For
	 * example, equal dates with times of 10:00 and 09:30 return 1, and identical stamps return 0.
	 * When the dates differ, diff is nonzero, so ">= 0" works as "> 0".
	 */
	private static Comparator<TimeSheetCalendar> comparatorByChanged = new  Comparator<TimeSheetCalendar>() {
		@Override
		public int compare(TimeSheetCalendar object1, TimeSheetCalendar object2) {
			boolean greaterThan = false;
			boolean equals = false;
			
			long diff = object1.getChangeDate().getTime() - object2.getChangeDate().getTime();
			
			if (diff == 0) {
				Date changeTimeAsDate1 = object1.getCachedChangeTimeAsDate();
				Date changeTimeAsDate2 = object2.getCachedChangeTimeAsDate();
				
				diff = changeTimeAsDate1.getTime() - changeTimeAsDate2.getTime();
				
				greaterThan = (diff > 0);
				equals = (diff == 0);
			} else
				greaterThan = (diff >= 0);
			
			return greaterThan ? 1 : equals ? 0 : -1;
		}
	};
	
	/**
	 * Runs once for each in-month cell drawn. Offline, the last item drawn simply wins. Online,
	 * the first item is taken, and after that an item replaces it only when the comparator rates
	 * it strictly newer.
	 */
	private void updateTheLatestChangedTimeSheetCalendar(TimeSheetCalendar latest) {
		if (AppContext.offlineMode)
			latestChangedTimeSheetCalendar = latest;
		else if (latestChangedTimeSheetCalendar == null)
			latestChangedTimeSheetCalendar = latest;
		else {
			// currently on-line mode
			// looking for latest calendar
			if (comparatorByChanged.compare(latest, latestChangedTimeSheetCalendar) > 0) 
				latestChangedTimeSheetCalendar = latest;
		}
	}
	
	/**
	 * Callback to process the event of one of the alert dialogs. 
	 * Performs the actual approve or reject movement. 
	 */
	@Override
	public void onClick(DialogInterface dialog, int index) {
		// Online, this reads latestChangedTimeSheetCalendar, so at least one in-month cell must
		// have been drawn before a dialog button is pressed.
		if (!AppContext.offlineMode)
			AppContext.getLogger().i(TAG, "latest changed changed at:" + latestChangedTimeSheetCalendar.getChangeDate().toString() + ", at "+latestChangedTimeSheetCalendar.getChangeTime());
		
		// Create action parameter object
		TimeSheetCalendarCollectiveParameter collectiveParams = new TimeSheetCalendarCollectiveParameter();
		// The request always covers the full displayed month, from its first to its last
		// millisecond, not a single day.
		collectiveParams.setEmployeeNumber(employeeNumberParameter);
		collectiveParams.setStartDate(getFirstMiliSecondOfMonth());
		collectiveParams.setEndDate(getLastMiliSecondOfMonth());
		
		// Only online requests carry the change stamp of the newest daily item. Offline requests
		// go without it.
		if (!AppContext.offlineMode) {
			collectiveParams.setChangeDate(latestChangedTimeSheetCalendar.getChangeDate());
			collectiveParams.setChangeTime(latestChangedTimeSheetCalendar.getChangeTime());
		}
		
		// The step and interval started here are stopped in entityCustomRequestSuccess.
		AppContext.getPerformanceAgent().startInteractionStep(APPROVE_REJECT_INTERACTION_STEP);
		AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
		
		// The confirmation dialog
		if (dialog == approveConfDialog) {
			// The shared action object is reused, so the leftover rejection reason from an earlier
			// reject is cleared before approving.
			Action triggeredAction = approveAction;
			triggeredAction.setRejectionReason(null);
			
			ActionRequest actionRequest = new ActionRequest(collectiveParams, triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
		}
		// The rejection reason dialog
		else if (dialog == rejectionReasonDialog) {
			// When there is no selection, for example because the reason list was empty, nothing
			// is sent and the waiting dialog is not shown.
			if (selRejReasonIndex == -1)
				return;
			
			Action triggeredAction = rejectAction;
			triggeredAction.setRejectionReason(rejectionReasonList.get(selRejReasonIndex).getReasonCode());
			
			ActionRequest actionRequest = new ActionRequest(collectiveParams, triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
			
			// The selection is cleared so that a later dialog starts from its own preselection.
			selRejReasonIndex = -1;
		}
		
		// The waiting dialog is dismissed in entityCustomRequestSuccess.
		showWaitingDialog(R.string.action_process_dlg_title);
	}	
	
	/**
	 * Handles the query of items.
	 */
	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast, boolean isFromCache) {
		AppContext.getLogger().i(TAG, "query success");
		
		// The three collections come from one chained query in refresh. Each result only updates
		// its field, and redrawing waits for the last one.
		if (id.getEntityType() == EntityDescriptor.EntityType.Collection) {
			if (id.getCollectionId().equals("TimeSheetCalendarViewCollection")) {
				updateList((DataCollection)entity);
			} else if (id.getCollectionId().equals("ActionCollection")) {
				processActions((DataCollection)entity);
			} else if (id.getCollectionId().equals("TimeSheetRejectionReasonsCollection")) {
				rejectionReasonList = ((DataCollection) entity).getItems();
			}
		}

		// isLast marks the end of the chained query. Only then is the grid redrawn, the refresh
		// guard released, and the interval from refresh stopped.
		if (isLast) {
			contentChanged();
			isRefreshing = false;
			dismissWaitingDialog();
			
			// The approve/reject footer is shown only when at least one day of the month has a
			// released item.
			boolean released = isThereAnyReleasedItem(dailyItems);
			setFooterVisible(released);
			
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
		}
		
		return true;
	}

	/**
	 * Returns true on the first released item. An empty list gives false.
	 */
	private boolean isThereAnyReleasedItem(List<TimeSheetCalendar> items) {
		for (TimeSheetCalendar tsc : items) 
			if (tsc.getReleasedItem()) 
				return true;
		
		return false;
	}

	/**
	 * Init method called from the framework.
	 */
	@Override
	public void onCreateOnAppConsistent(Bundle savedInstanceState) {
		/* Getting the time sheet employee object to get the start date which is needed
		 * for initializing the header. */
		EntityQueryOptions queryOptions = new EntityQueryOptions(false, true, false);
		
		// The list item that opened this screen carries the cache id of the employee entry.
		TimeSheetEmployeeListItem p = getParameter();
		String itemId = p.getItemId();
		
		timeSheetEmployee = (TimeSheetEmployee) EntityManager.getInstance().queryFirstFromCache(
					new EntityQuery(EntityDescriptor.createForCollectionItem("TimeSheetEmployeeListViewCollection", itemId, TimeSheetEmployee.class), queryOptions)
		);
		
		// The main date must be set before super.onCreateOnAppConsistent, because the inherited
		// header is built from it.
		setMainDate(timeSheetEmployee.getStartDate().getTime());
		
		employeeNumberParameter = timeSheetEmployee.getEmployeeNumber();
		employeeNameParameter = timeSheetEmployee.getEmployeeName();
	
		// Disable previous and next buttons.
		setNavigable(false);
		
		// The footer setup and the first load run only after the inherited screen setup.
		// refresh(false) allows the data to come from the cache.
		super.onCreateOnAppConsistent(savedInstanceState);
		
		setup();
		refresh(false);
	}
	
	/**
	 * After navigation, the footer and buttons are rebuilt and the data is reloaded the same way
	 * as on creation.
	 */
	@Override
	public void onPostNavigation() {
		super.onPostNavigation();
		setup();
		refresh(false);
	}
	
	@Override
	protected void setup() {
		super.setup();
		
		// add footer layout to framework's one
		View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		approveRejectFooter.setLayoutParams(lp);
		addViewToFooter(approveRejectFooter);
		
		// setup the buttons
		approveButton = (Button) findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
		
		rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(this);
		
		rejectButton.setText(getString(R.string.approver_footer_reject_all));
		approveButton.setText(getString(R.string.approver_footer_approve_all));
		
		approveButton.setEnabled(true);
		rejectButton.setEnabled(true);
	}
	
	
	@Override
	public void onClick(View v) {
		// The approve button is clicked
		if (approveButton == v) {
			createActionConfDialog().show();
		} 
		// The reject button is clicked
		else if (rejectButton == v) {
			createRejectionReasonDialog().show();
		}
		else {
			super.onClick(v);			
		}
	}
	
	/**
	 * Creates the rejection reason dialog.
	 * @return AlertDialog dialog to be shown. 
	 */
	private AlertDialog createRejectionReasonDialog() {
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);
		
		dialogBuilder.setTitle(R.string.rejection_reason_dialog_title);
		
		CharSequence[] items = new CharSequence[rejectionReasonList.size()];
		for (int i = 0; i < rejectionReasonList.size(); ++i) {
			items[i] = rejectionReasonList.get(i).getReasonDesc();
		}
		
		// Mirrors the checked item 0 passed below, so that confirming without tapping picks the
		// first reason. An empty list leaves no selection.
		selRejReasonIndex = items.length > 0 ? 0 : -1;
		
		dialogBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				selRejReasonIndex = index;
			}
		});
		
		// The activity's handler is attached to the negative button slot, and the positive slot
		// gets no listener, so that button only closes the dialog.
		dialogBuilder.setNegativeButton(R.string.rejection_reason_dialog_negative_button_text, this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.rejection_reason_dialog_positive_button_text, null);
		
		rejectionReasonDialog = dialogBuilder.create();
		
		return rejectionReasonDialog;
	}

	/**
	 * Creates the confirmation action dialog.
	 * @return AlertDialog dialog to be shown. 
	 */
	private AlertDialog createActionConfDialog() {
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);
		
		dialogBuilder.setTitle(R.string.approve_confirmation_dialog_title);
		dialogBuilder.setMessage(R.string.approve_confirmation_dialog_msg);
		
		// Same button wiring as the rejection dialog: only the negative slot calls back into
		// onClick(DialogInterface, int).
		dialogBuilder.setNegativeButton(R.string.approve_confirmation_dialog_negative_button_text, this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.approve_confirmation_dialog_positive_button_text, null);
		
		approveConfDialog = dialogBuilder.create();
		
		return approveConfDialog;
	}

	/**
	 * Stores the approve and reject actions of the calendar collection and enables the buttons
	 * of those that exist.
	 * @param actions
	 */
	private void processActions(DataCollection actions) {
		List<Action> actionList = actions.getItems();
		
		approveActionExists = false;
		rejectActionExists = false;
	
		for (Action a: actionList) {
			// process only the actions related to the actual collection
			if ("TimeSheetCalendarViewCollection".equals(a.getEntitySetName())) {
				if ("PREPARE_APPROVE".equals(a.getAction())) {
					approveActionExists = true;
					approveAction = a;					
				} else if ("PREPARE_REJECT".equals(a.getAction())) {
					rejectActionExists = true;
					rejectAction = a;	
				}	
			}
		}
		approveButton.setEnabled(approveActionExists);
		rejectButton.setEnabled(rejectActionExists);
	}	
	
	/**
	 * Updates the list of daily items.
	 * @param collectionOfDailyItems
	 */
	private void updateList(DataCollection collectionOfDailyItems) {
		// A new list makes the old cursor meaningless, so the next lookup starts with a full scan.
		dailyItems = collectionOfDailyItems.getItems();

		previouslyMatchedIndex = -1;
	}

	/**
	 * Looks for daily item related to specified date.
	 * @param date Date which daily item is needed for.
	 * @return TimeSheetCalendar corresponding daily item.
	 */
	private TimeSheetCalendar lookupForDailyItem(Date date) {
		// Cells are usually drawn in date order, so the item after the last match is tried first.
		// For example, if the 5th was found at index 4, the 6th is checked at index 5 before any
		// scan. A miss or an out-of-range index falls back to a scan from index 0. A date with no
		// item throws.
		AppContext.getLogger().i(TAG, "looking for daily item at day: " + date.toString());
		// optimistic case, items are in the right order
		if (previouslyMatchedIndex != -1) {
			++previouslyMatchedIndex;
			
			try {
				TimeSheetCalendar calendar = dailyItems.get(previouslyMatchedIndex);
				
				if (DateAndTime.isSameDay(calendar.getStartDate(), date))
					return calendar;
			} catch (IndexOutOfBoundsException e) {
				previouslyMatchedIndex = -1; // do nothing, because search from start is needed
			}
		}
		
		// look from the beginning if not found in next elements, or items are not in
		// the right order 
		for (int i = 0; i < dailyItems.size(); ++i) {
			if (DateAndTime.isSameDay(dailyItems.get(i).getStartDate(), date)) {
				previouslyMatchedIndex = i;
				return dailyItems.get(i);
			}
		}
		
		// if get to here, then the item wasn't found
		throw new RuntimeException("daily item not found for date: " + date.toString());
	}
	
	/**
	 * Creates the menu for top right corner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the refresh and legend entries, then lets the UI factory restyle the menu.
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.time_sheet_monthly_calendar_menu, menu);
		MAFUIFactory.getInstance().customizeOptionMenu(this, getResources());
		return true;
	}
	
	/**
	 * Called when menu item from options menu of title-bar and actionbar buttons is pressed. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh forces a server read, unlike the cache-allowed load on creation. The legend
		// opens a static dialog. Every item is reported as handled.
		switch (item.getItemId()) {
		case R.id.time_sheet_monthly_calendar_refresh:
			refresh(true);
			break;
			
		case R.id.time_sheet_monthly_calendar_show_legend:
			Dialog legendDialog = new LegendDialog(this);
			legendDialog.show();
			break;
			
		default:
			break;
		}

		return true;
	}
	
	@Override
	protected void onDisplayCalendarItem(Date date, View calendarItem) {
		TextView label = ((TextView)calendarItem.findViewById(R.id.calendar_item_label));
		label.setText(Integer.toString(date.getDate()));
		
		label.setTextColor(getResources().getColor(R.color.time_sheet_monthly_calendar_working_day_text_color));
		
		if (!isDateInMonth(date)) {
			setupCalendarItemForNonWorking(calendarItem, getResources());
		} else { // date in month
			// Order matters here: the lookup tracks the newest change, the server data sets the
			// base style, and the offline overlay comes last so it wins.
			TimeSheetCalendar dailyItem = lookupForDailyItem(date);
			updateTheLatestChangedTimeSheetCalendar(dailyItem);
			
			setupCalendarItemByDailyItem(date, calendarItem, dailyItem);
			markCalendarItemForOfflineMode(date, calendarItem, dailyItem);
		}
	}

	private void markCalendarItemForOfflineMode(Date date, View calendarItem, TimeSheetCalendar dailyItem) {
		/* If offline is on, modified elements must be handled also. */
		if (AppContext.offlineMode) {
			int fullDayState = OfflineChanges.getInstance().getFullDayApprovedOrRejectedState(employeeNumberParameter, date);
			
			// An offline approval shows the approved icon only when the server status is not
			// less-time-recorded. An offline rejection always shows the rejected icon.
			if (dailyItem.getDailyStatus() != TimeSheetCalendar.LESS_TIME_RECORDED && (fullDayState == TimeSheetCalendar.APPROVED_IN_OFFLINE || fullDayState == TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM))
				setCalendarItemForAllItemsApproved(calendarItem, getResources());
			else if (fullDayState == TimeSheetCalendar.REJECTED_IN_OFFLINE || fullDayState == TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM)
				setCalendarItemForRejectedItem(calendarItem, getResources());
			
			// An offline daily status replaces the background chosen from server data.
			// NO_DATA_IN_OFFLINE leaves it as is, and any other unknown value throws.
			int dailyStatus = OfflineChanges.getInstance().getTimeSheetDailyStatuses(employeeNumberParameter, date);
			if (dailyStatus != TimeSheetCalendar.NO_DATA_IN_OFFLINE) {
				switch (dailyStatus) {
				case TimeSheetCalendar.MORE_TIME_RECORDED:
					setupCalendarItemForMoreTimeRecorded(calendarItem, getResources());
					break;
				case TimeSheetCalendar.LESS_TIME_RECORDED:
					setupCalendarItemForLessTimeRecorded(calendarItem, getResources());
					break;
				case TimeSheetCalendar.EXACT_TIME_RECORDED:
					setupCalendarItemForExactTimeRecorded(calendarItem, getResources());
					break;
				default:
					throw new RuntimeException("daily status in offline data unknown: " + Integer.toString(dailyStatus));
				}
			}
		}
	}
	
	/**
	 * Shows the white dot that marks the main date's cell.
	 */
	private static void setupCalendarItemForToday(View calendarItem) {
		TextView todayDot = ((TextView)calendarItem.findViewById(R.id.calendar_item_today_dot));
		todayDot.setVisibility(View.VISIBLE);
		todayDot.setTextColor(Color.WHITE);
	}

	private static void setupCalendarItemForExactTimeRecorded(View calendarItem, Resources resources) {
		((TextView)calendarItem.findViewById(R.id.calendar_item_label)).setTextColor(Color.WHITE);
		calendarItem.setBackgroundColor(resources.getColor(R.color.time_sheet_monthly_calendar_maintained_correctly_bgcolor));		
	}
	
	/**
	 * Greys the cell and hides the status icon. It is used both for days outside the month and for
	 * non-working days.
	 */
	private static void setupCalendarItemForNonWorking(View calendarItem, Resources resources) {
		TextView label = (TextView)calendarItem.findViewById(R.id.calendar_item_label);
		label.setTextColor(resources.getColor(R.color.time_sheet_monthly_calendar_out_of_scope_text_color));
		calendarItem.setBackgroundColor(resources.getColor(R.color.time_sheet_monthly_calendar_out_of_scope_bgcolor));
		ImageView iconView = (ImageView)calendarItem.findViewById(R.id.calendar_item_icon);
		
		iconView.setVisibility(View.INVISIBLE);
	}

	private static void setupCalendarItemForMoreTimeRecorded(
			View calendarItem, Resources resources) {
		((TextView)calendarItem.findViewById(R.id.calendar_item_label)).setTextColor(Color.WHITE);
		calendarItem.setBackgroundColor(resources.getColor(R.color.time_sheet_monthly_calendar_overtime_bgcolor));
	}
	
	private static void setupCalendarItemForLessTimeRecorded(
			View calendarItem, Resources resources) {
		((TextView)calendarItem.findViewById(R.id.calendar_item_label)).setTextColor(Color.WHITE);
		calendarItem.setBackgroundColor(resources.getColor(R.color.time_sheet_monthly_calendar_missing_hours_bgcolor));
	}
	
	private static void setupCalendarItemForNotRecorded(
			View calendarItem, Resources resources) {
		((TextView)calendarItem.findViewById(R.id.calendar_item_label)).setTextColor(Color.BLACK);
		calendarItem.setBackgroundColor(resources.getColor(R.color.time_sheet_monthly_calendar_no_entries_bgcolor));
	}
	
	/**
	 * The approved and rejected helpers share one ImageView, so whichever runs last decides the
	 * icon.
	 */
	private static void setCalendarItemForAllItemsApproved(
			View calendarItem, Resources resources) {
		ImageView icon = (ImageView) calendarItem.findViewById(R.id.calendar_item_icon);
		
		icon.setImageDrawable(resources.getDrawable(R.drawable.calendar_entry_ok));
		icon.setVisibility(View.VISIBLE);
	}
	
	private static void setCalendarItemForRejectedItem(View calendarItem,
			Resources resources) {
		ImageView icon = (ImageView) calendarItem.findViewById(R.id.calendar_item_icon);
		
		icon.setImageDrawable(resources.getDrawable(R.drawable.calendar_entry_rejected));
		icon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Calendar item setup.
	 * @param date
	 * @param calendarItem
	 * @param dailyItem
	 */
	private void setupCalendarItemByDailyItem(Date date, View calendarItem, TimeSheetCalendar dailyItem) {
		// The dot compares against the main date, which comes from the employee's start date, not
		// the device clock.
		if (date.getDate() == getMainDate().getDate() &&
			date.getMonth() == getMainDate().getMonth() &&
			date.getYear() == getMainDate().getYear())
			setupCalendarItemForToday(calendarItem);
		
		if (dailyItem.getNonWorking())
			setupCalendarItemForNonWorking(calendarItem, getResources());		
		
		int dailyStatus = dailyItem.getDailyStatus();
		
		switch (dailyStatus) {
		case TimeSheetCalendar.NO_DAILY_STATUS:
		case TimeSheetCalendar.NOT_RECORDED: 
			if (!dailyItem.getNonWorking()) 
				setupCalendarItemForNotRecorded(calendarItem, getResources());
			break;
		case TimeSheetCalendar.MORE_TIME_RECORDED:
			setupCalendarItemForMoreTimeRecorded(calendarItem, getResources());
			break;
		case TimeSheetCalendar.LESS_TIME_RECORDED: 
			setupCalendarItemForLessTimeRecorded(calendarItem, getResources());
			break;		
		case TimeSheetCalendar.EXACT_TIME_RECORDED: 
			if (dailyItem.getNonWorking()) 
				break;
			setupCalendarItemForExactTimeRecorded(calendarItem, getResources());
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		if (dailyItem.getAllItemsApproved())
			setCalendarItemForAllItemsApproved(calendarItem, getResources());
		
		if (dailyItem.getRejectedItem()) 
			setCalendarItemForRejectedItem(calendarItem, getResources());
	}
	
	@Override
	protected void onCalendarItemClick(Date date, View calendarItem) {
		super.onCalendarItemClick(date, calendarItem);
		
		showWaitingDialog(R.string.progress_dlg_loading);

		EntityManager.getInstance().subscribeForCollectionChanges("TimeSheetEmployeeListViewCollection", this);
		
		TimeSheetCalendar dailyItem = lookupForDailyItem(date);
		
		Calendar firstValid = DateAndTime.getDefaultCalendarInstance();
		firstValid.setTime(getFirstMiliSecondOfMonth());
		
		Calendar lastValid = DateAndTime.getDefaultCalendarInstance();
		lastValid.setTime(getLastMiliSecondOfMonth());

		// Passes the whole month's list along with the position of the tapped day, so the daily
		// screen can move between days.
		TimeSheetDailyListActivity.Parameters params = new TimeSheetDailyListActivity.Parameters(
				timeSheetEmployee.getEmployeeName(),
				dailyItem.getCollectionItemId(),
				dailyItems,
				getIndexOfDailyItemByStartDate(dailyItems, date)
		);

		dismissWaitingDialog();
		startActivity(TimeSheetDailyListActivity.class, params, false);
	}
	
	/**
	 * Returns the first item whose start date falls on the same day as date. It throws when none
	 * matches, and the message includes the list size.
	 */
	private int getIndexOfDailyItemByStartDate(List<TimeSheetCalendar> itemsToGetIndexFrom, Date date) {
		for (int i = 0; i < itemsToGetIndexFrom.size(); ++i) {
			TimeSheetCalendar c = itemsToGetIndexFrom.get(i);
			if (DateAndTime.isSameDay(c.getStartDate(), date))
				return i;
		}		
		
		throw new RuntimeException("cant find index in daily items for date: " + date.toString() + " size of list: " + Integer.toString(itemsToGetIndexFrom.size()));
	}

	/**
	 * On activity result we unsubscribe, for that collection we subscribed in 
	 * calendar item click. 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EntityManager.getInstance().unsubscribeFromCollectionChanges("TimeSheetEmployeeListViewCollection", this);
	}	
	
	/**
	 * isRefreshing guards against overlapping loads and is cleared only by the last query
	 * callback. The filter limits the calendar rows to this employee and the month's bounds.
	 * fromServer applies to the calendar and reason queries, while actions use the default
	 * options.
	 */
	private void refresh(boolean fromServer) {
		if (isRefreshing)
			return;

		AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
		AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);		

		showWaitingDialog(R.string.progress_dlg_loading);
		isRefreshing = true;
		
		EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
		
		FilterBuilder filter = new FilterBuilder();
		filter.addFilterParameterEQ("EmployeeNumber", employeeNumberParameter);
		filter.addFilterParameterEQ("StartDate", FilterBuilder.toFilterDate(getFirstMiliSecondOfMonth()));
		filter.addFilterParameterEQ("EndDate", FilterBuilder.toFilterDate(getLastMiliSecondOfMonth()));
		
		EntityManager.getInstance().query(
				new EntityQuery(
						EntityDescriptor.createForCollection("TimeSheetCalendarViewCollection", filter.toString(), TimeSheetCalendar.class), 
						normalOptions).addNext(
								EntityDescriptor.createForCollection("ActionCollection", "", Action.class), 
								EntityQueryOptions.Default).addNext(
										EntityDescriptor.createForCollection("TimeSheetRejectionReasonsCollection", "", TimeSheetRejectionReason.class), 
										normalOptions),
				this
		);
		
		setTitle(employeeNameParameter);
		setTitleIcon(R.drawable.launcher_ab);
	}

	@Override
	public EntityManager.ProcessCode entityCustomRequestError(RequestBase request, EntityRequestStatus errorType, String errorStr) {
		if (errorType == EntityRequestStatus.CLIENT_ERROR) {
			CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
			CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
			CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
			
			refresh(true);
			
			setFooterVisible(false);
		}
		
		return super.entityCustomRequestError(request, errorType, errorStr);
	}
	
	/**
	 * On handling successful action. Remove affected collections from cache, and trigger their refreshing.
	 */
	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) {
		if (AppContext.offlineMode) {
			ActionRequest arq = (ActionRequest) request;
			Action action = arq.getAction();
			if (action.equals(approveAction)) {
				markChanges(employeeNumberParameter, getFirstMiliSecondOfMonth(), getLastMiliSecondOfMonth(), TimeSheetCalendar.APPROVED_IN_OFFLINE);
			} else if (action.equals(rejectAction)) {
				markChanges(employeeNumberParameter, getFirstMiliSecondOfMonth(), getLastMiliSecondOfMonth(), TimeSheetCalendar.REJECTED_IN_OFFLINE);
			}
		}
		
		CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
	
		AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
		AppContext.getPerformanceAgent().stopInteractionStep();
		
		handleItemUpdate();	
		
		dismissWaitingDialog();		
		
		Toast.makeText(this, getString(R.string.successful_action_msg), Toast.LENGTH_LONG).show();
		
		finish();
	}

	/**
	 * Records the given state only for released items whose start date lies between the month's
	 * first and last millisecond. Other days keep their offline state.
	 */
	private void markChanges(String employeeNumber, Date firstMiliSecondOfMonth, Date lastMilliScondOfMonth, int state) {
		for (TimeSheetCalendar tsc : dailyItems) {
			if (tsc.getReleasedItem()) {
				Date startDate = tsc.getStartDate();
				
				if (DateAndTime.isBetween(firstMiliSecondOfMonth, startDate, lastMilliScondOfMonth)) {
					OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, startDate, state);
				}
			}
		}		
	}

	/**
	 * Notifies subscribers that the affected collections were deleted.
	 */
	private void handleItemUpdate() {
		EntityManager.getInstance().fireCollectionChanged("TimeSheetCalendarViewCollection", null, ICollectionChangedHandler.ActionType.DELETED);
		EntityManager.getInstance().fireCollectionChanged("TimeSheetEmployeeListViewCollection", null, ICollectionChangedHandler.ActionType.DELETED);
	}
	
	/**
	 * Set by any change event while subscribed, and used once on the next post-resume to force a
	 * server reload.
	 */
	private boolean shouldRefreshOnPostResume;
	
	@Override
	public void onCollectionChanged(String collectionId, String itemId, ICollectionChangedHandler.ActionType action) {
		shouldRefreshOnPostResume = true;
	}

	@Override
	protected void onPostResumeOnAppConsistent() {
		super.onPostResumeOnAppConsistent();
		
		if (shouldRefreshOnPostResume) {
			shouldRefreshOnPostResume = false;
			refresh(true);
		}
	}
	
	/**
	 * A fixed seven-row legend. Each row styles a sample day "23" with the same static helpers the
	 * grid uses, so the legend matches the real cells.
	 */
	public static class LegendDialog extends Dialog implements DialogInterface.OnCancelListener {
		
		public LegendDialog(Context context) {
			super(context);

			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Context finalContext = context;
			
			setCancelable(true);
			setContentView(R.layout.legend_dialog);
			setTitle(R.string.legend_screen_title);
			
			ListView mainList = (ListView)findViewById(R.id.legend_list);
			
			// A minimal adapter with no observers and no items. Each getView call inflates a new
			// row. All rows are disabled, so tapping them does nothing.
			ListAdapter adapter = new ListAdapter() {
				@Override public void unregisterDataSetObserver(DataSetObserver observer) {}
				@Override
				public void registerDataSetObserver(DataSetObserver observer) {}
				@Override
				public boolean isEmpty() { return false;}
				@Override
				public boolean hasStableIds() { return false; }
				@Override
				public int getViewTypeCount() { return 1; }
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View result = inflater.inflate(R.layout.legend_item, null, false);
					
					View calendarItem = result.findViewById(R.id.legend_calendar_item);
					((TextView)result.findViewById(R.id.calendar_item_label)).setText("23");
					
					Resources resources = finalContext.getResources();
					
					String topLabelText = null;
					String bottomLabelText = null;
					
					switch (position) {
					case 0:
						setupCalendarItemForNonWorking(calendarItem, resources);
						
						topLabelText = (String) resources.getText(R.string.legend_non_working_top);
						bottomLabelText = (String) resources.getText(R.string.legend_non_working_low);
						
						break;
					case 1:
						setupCalendarItemForExactTimeRecorded(calendarItem, resources);
						
						topLabelText = (String) resources.getText(R.string.legend_maintained_correctly_top);
						bottomLabelText = (String) resources.getText(R.string.legend_maintained_correctly_low);
						
						break;
					case 2:
						setupCalendarItemForMoreTimeRecorded(calendarItem, resources);
						
						topLabelText = (String) resources.getText(R.string.legend_overtime_top);
						bottomLabelText = (String) resources.getText(R.string.legend_overtime_low);
						
						break;
					case 3:
						setupCalendarItemForLessTimeRecorded(calendarItem, resources);
						
						topLabelText = (String) resources.getText(R.string.legend_missing_top);
						bottomLabelText = (String) resources.getText(R.string.legend_missing_low);
						
						break;
					case 4:
						setupCalendarItemForNotRecorded(calendarItem, resources);
						
						topLabelText = (String) resources.getText(R.string.legend_no_entries_top);
						bottomLabelText = (String) resources.getText(R.string.legend_no_entries_low);
						
						break;
					// The last two rows combine a background with an icon, as the grid does for
					// rejected and approved days.
					case 5:
						setupCalendarItemForMoreTimeRecorded(calendarItem, resources);
						setCalendarItemForRejectedItem(calendarItem, resources);
						
						topLabelText = (String) resources.getText(R.string.legend_rejected_top);
						bottomLabelText = (String) resources.getText(R.string.legend_rejected_low);
						
						break;
					case 6:
						setupCalendarItemForExactTimeRecorded(calendarItem, resources);						
						setCalendarItemForAllItemsApproved(calendarItem, resources);
								
						topLabelText = (String) resources.getText(R.string.legend_approved_top);
						bottomLabelText = (String) resources.getText(R.string.legend_approved_low);
						
						break;
					}
					
					TextView topLabel = (TextView)result.findViewById(R.id.legend_item_top_label);
					topLabel.setText(topLabelText);
					
					TextView bottomLabel = (TextView)result.findViewById(R.id.legend_item_bottom_label);
					bottomLabel.setText(bottomLabelText);
					
					return result;
				}
				
				@Override
				public int getItemViewType(int position) { return 0; }
				@Override
				public long getItemId(int position) { return -1; }
				@Override
				public Object getItem(int position) { return null; }
				// This count must match the cases in getView. A higher position would leave the
				// labels null.
				@Override
				public int getCount() { return 7; }
				@Override
				public boolean areAllItemsEnabled() { return false; }
				@Override
				public boolean isEnabled(int position) { return false;}
			};
			
			mainList.setAdapter(adapter);
		}

		/**
		 * Cancelling needs no extra handling.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {}
	}
	
}
