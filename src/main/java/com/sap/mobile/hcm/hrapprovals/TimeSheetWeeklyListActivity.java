package com.sap.mobile.hcm.hrapprovals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.view.MAFDialogBuilder;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetCalendarListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetEmployeeListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetWeeklyListItemAdapter;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetEmployee;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetRejectionReason;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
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
import com.sap.mobile.meps.core.util.DataEntriesComparator;
import com.sap.mobile.meps.core.util.DateAndTime;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Activity that displays weekly calendar list for a time sheet.
 */
public class TimeSheetWeeklyListActivity extends HRApprovalsActivityBase<TimeSheetEmployeeListItem> implements IEntityQueryHandler, View.OnClickListener,
															AdapterView.OnItemClickListener, ICollectionChangedHandler, DialogInterface.OnClickListener, IEntityCustomRequestHandler{

	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval"; //$NON-NLS-1$
	private static final String	SCREEN_LOADING_INTERACTION_STEP	= "Time sheet weekly loading"; //$NON-NLS-1$
	private static final String	APPROVE_REJECT_INTERACTION_STEP	= "Approve / reject"; //$NON-NLS-1$
	private static final String TAG = "TimeSheetWeeklyListActivity"; //$NON-NLS-1$
	
	/**
	 * The adapter for the weekly list.
	 */
	private TimeSheetWeeklyListItemAdapter adapter;
	
	/**
	 * The list that shows weekly calendar.
	 */
	private ListView mainList = null;
	
	/**
	 * The list of calendars.
	 */
	private List<TimeSheetCalendar> timeSheetCalList = null; // filled in {@link #updateList(DataCollection)}
	
	/**
	 * The empty label at the center of the screen.
	 */
	private TextView emptyView = null;

	/**
	 * The time sheet employee item to be processed
	 */
	private TimeSheetEmployee timeSheetEmployee = null; // set in {@link #onCreateOnAppConsistent(Bundle)}
	
	/**
	 * True iff screen is refreshing.
	 */
	private boolean isRefreshing = false; // deals with async refresh
	
	/**
	 * Day names of the week.
	 */
	private String[] dayNames; // set in {@link #initDayNames()}

	/**
	 * List of {@link TimeSheetRejectionReason}s obtained from the server.
	 */
	private List<TimeSheetRejectionReason> rejectionReasonList = null;
	
	/**
	 * List of {@link Action}s obtained from the server.
	 */
	private List<Action> actionList = null;
	
	/**
	 * True iff the employee(time-sheet) being processed has an approve action
	 */
	private boolean approveActionExists = false;
	
	/**
	 * True iff the employee(time-sheet) being processed has a reject action
	 */
	private boolean rejectActionExists = false;
	
	/**
	 * The approve all footer button
	 */
	private Button approveButton = null;
	
	/**
	 * The reject all footer button
	 */
	private Button rejectButton = null;
	
	/**
	 * The confirm dialog of approve action which prompts the approver.
	 */
	private AlertDialog approveConfDialog = null;
	
	/**
	 * The rejection reason dialog that contains the list of rejection reasons.
	 */
	private AlertDialog rejectionReasonDialog = null;
	
	/**
	 * The week contains an item which has released approved/rejected status
	 */
	private boolean weekHasReleasedItem;
	
	/**
	 * The selected rejection reason of the dialog.
	 */
	private int selRejReasonIndex;

	/* (non-Javadoc)
	 * @see com.sap.mobile.hcm.hrapprovals.HRApprovalsActivityBase#onCreateOnAppConsistent(android.os.Bundle)
	 */
	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		setContentView(R.layout.time_sheet_weekly_list_screen);
		
		EntityQueryOptions queryOptions = new EntityQueryOptions(false, true, false);
								
		// This is read from the cache only (first flag false), and must happen before setupScreen,
		// setupFooter and refresh, which all dereference timeSheetEmployee.
		timeSheetEmployee = (TimeSheetEmployee)EntityManager.getInstance().queryFirstFromCache(
				new EntityQuery(EntityDescriptor.createForCollectionItem("TimeSheetEmployeeListViewCollection",
						getParameter().getItemId(), TimeSheetEmployee.class),											queryOptions));
								
		initDayNames();
		
		setupScreen();
		
		setupFooter();
		
		refresh(false);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.hcm.hrapprovals.HRApprovalsActivityBase#refresh(boolean)
	 */
	@Override
	protected void refresh(boolean fromServer) {
		// The guard keeps a second query chain from starting while one is pending. It is cleared
		// when entityQuerySuccess receives the last collection, or when an error stops the chain.
		if(!isRefreshing){
			AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
			
			showWaitingDialog(R.string.progress_dlg_loading);
			isRefreshing = true;
			
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
			EntityQueryOptions persistOptions = new EntityQueryOptions(fromServer, true, true); 
			
			FilterBuilder filter = new FilterBuilder();
			filter.addFilterParameterEQ("EmployeeNumber", timeSheetEmployee.getEmployeeNumber()); 
			filter.addFilterParameterEQ("StartDate", FilterBuilder.toFilterDate(timeSheetEmployee.getStartDate())); 
			filter.addFilterParameterEQ("EndDate", FilterBuilder.toFilterDate(timeSheetEmployee.getEndDate())); 
			
			// This is one chained query for three collections, answered one by one in
			// entityQuerySuccess. Actions and rejection reasons use the options whose third flag
			// differs from the calendar query's.
			EntityManager.getInstance().query(
    				new EntityQuery(EntityDescriptor.createForCollection(
    								"TimeSheetCalendarViewCollection", filter.toString(), TimeSheetCalendar.class), normalOptions)
			    		      .addNext(EntityDescriptor.createForCollection(
    						"ActionCollection", "", Action.class), persistOptions)
    							  .addNext(EntityDescriptor.createForCollection(
    								"TimeSheetRejectionReasonsCollection", "",
    								TimeSheetRejectionReason.class), persistOptions),
    				this);
		}
	}
	
	/**
     * Updates the activity header
     * @param count item count in the list
     */
    private void updateHeader(int count) {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(timeSheetEmployee.getEmployeeName());
    	
    	// A negative count, as passed before data loads, shows the name without a count.
    	if (count >= 0) {
    		sb.append(" (" + count + ")");
    	}

		setTitle(sb.toString());
    }

	/**
	 * Setups and creates screen
	 */
	private void setupScreen() {	
		setTitleIcon(R.drawable.launcher_ab);
		updateHeader(-1);
			
		TextView headerLeftLabel;
		headerLeftLabel = (TextView)findViewById(R.id.section_left_title);
			
		headerLeftLabel.setText(timeSheetEmployee.getActualPeriod());
				
		TextView headerRightLabel;
		headerRightLabel = (TextView)findViewById(R.id.section_right_title);
					
		headerRightLabel.setText(getParameter().getDateInterval());
			
		emptyView = (TextView)findViewById(R.id.time_sheet_weekly_empty_label);
			
		adapter = new TimeSheetWeeklyListItemAdapter(this);
		// Rows are added one by one in updateList. Disabling auto-notify avoids a redraw per add;
		// a single notifyDataSetChanged follows at the end.
		adapter.setNotifyOnChange(false);
		mainList = (ListView)findViewById(R.id.time_sheet_weekly_list);
		mainList.setItemsCanFocus(false);
		mainList.setOnItemClickListener(this);
		mainList.setAdapter(adapter);
		// There is no empty view until the first data arrives, so the empty label does not flash
		// during loading. updateList sets it.
		mainList.setEmptyView(null);
	}
	
	/**
	 * Updates weekly calendar list.
	 * @param calendarEntries to be shown in the weekly calendar list 
	 */
	private void updateList(DataCollection calendarEntries){
		adapter.clear();
		TimeSheetCalendarListItem item;
		Bitmap statusIcon;
		
		timeSheetCalList = calendarEntries.getItems();
				
		updateHeader(timeSheetCalList.size());
		
		//sort the items according to the days
		DataEntriesComparator<TimeSheetCalendar> comparator = new DataEntriesComparator<TimeSheetCalendar>();
		comparator.addSortFieldAscending("StartDate");
		// The list is sorted in place and later handed to the daily screen with the clicked
		// position. Adapter rows are added in this order, so a row position is also the index of
		// its calendar in timeSheetCalList.
		Collections.sort(timeSheetCalList, comparator);
		
		// This is reset for each load so that the footer reflects only the current week.
		weekHasReleasedItem = false;
		
		for(TimeSheetCalendar cal : timeSheetCalList){
			item = new TimeSheetCalendarListItem();
			
			boolean releasedItem = cal.getReleasedItem();
			weekHasReleasedItem |= releasedItem;
			
			Date date = cal.getStartDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String dayNumber = ""+calendar.get(Calendar.DAY_OF_MONTH);
			item.setDayNumber(dayNumber);
			
			// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so % 7 maps Saturday to 0 and Sunday to
			// Friday to 1 to 6. This is the same index initDayNames computes with (x + 7) % 7.
			String dayName = dayNames[calendar.get(Calendar.DAY_OF_WEEK) % 7];
			item.setTopLabelText(dayName);
			
			String dailyDifference = cal.getDailyDifference();
			
			int dailyStatus = cal.getDailyStatus();
			
			// Only in offline mode, and only for released days, may locally recorded changes
			// replace the server's daily status and hours.
			if (AppContext.offlineMode && releasedItem) {
				int statusFromOffline = OfflineChanges.getInstance().getTimeSheetDailyStatuses(timeSheetEmployee.getEmployeeNumber(), date);				
				if (statusFromOffline != TimeSheetCalendar.NO_DATA_IN_OFFLINE) {
					dailyStatus = statusFromOffline;
					
					// Two decimals in the default locale, e.g. 7.5 becomes "7.50".
					dailyDifference = String.format("%.02f",OfflineChanges.getInstance().getTimeSheetHoursInOffline(timeSheetEmployee.getEmployeeNumber(), date));
				}
			}
			item.setDailyDifference(dailyDifference);
			item.setDailyStatus(dailyStatus);
				
			// Non-working days get no status text and no icons.
			if (!cal.getNonWorking()) {
				String statusMsg = null;
				switch (dailyStatus) {
					case TimeSheetCalendar.NOT_RECORDED: {
						statusMsg = getResources().getString(R.string.time_sheet_weekly_day_status_less_hours, dailyDifference);
						break;
					}
					case TimeSheetCalendar.MORE_TIME_RECORDED: {
						statusMsg = getResources().getString(R.string.time_sheet_weekly_day_status_more_hours, dailyDifference);
						break;
					}
					case TimeSheetCalendar.LESS_TIME_RECORDED: {
						statusMsg = getResources().getString(R.string.time_sheet_weekly_day_status_less_hours, dailyDifference);
						break;
					}
					case TimeSheetCalendar.EXACT_TIME_RECORDED: {
						statusMsg = getResources().getString(R.string.time_sheet_weekly_day_status_exact_hours);
						break;
					}
					default: {
						break;
					}				
				}
				item.setMiddleLabelText(statusMsg);
				
				statusIcon = null;
				if(cal.getAllItemsApproved()){
					statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_entry_ok);
				}else if (cal.getRejectedItem()) {
					statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_entry_rejected);
				}
				
				if (AppContext.offlineMode && releasedItem) {
					OfflineChanges offlineInstance = OfflineChanges.getInstance();
					// markChanges writes 1 for approve and 2 for reject. States 1 and 3 show the
					// approved icon and 2 and 4 the rejected one, overriding the icon derived from
					// server flags.
					if (offlineInstance.getFullDayApprovedOrRejectedState(timeSheetEmployee.getEmployeeNumber(), cal.getStartDate()) == TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM 
							|| offlineInstance.getFullDayApprovedOrRejectedState(timeSheetEmployee.getEmployeeNumber(), cal.getStartDate()) == TimeSheetCalendar.APPROVED_IN_OFFLINE) {
						statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_entry_ok);
					} else if (offlineInstance != null && (offlineInstance.getFullDayApprovedOrRejectedState(timeSheetEmployee.getEmployeeNumber(), cal.getStartDate()) == TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM 
							|| offlineInstance.getFullDayApprovedOrRejectedState(timeSheetEmployee.getEmployeeNumber(), cal.getStartDate()) == TimeSheetCalendar.REJECTED_IN_OFFLINE)) {
						statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_entry_rejected);
					}
				}								
				if(statusIcon != null){
					item.setMiddleIcon(statusIcon);
				}
				
				// The alert icon is shown for every status except 3, including statuses the switch
				// does not handle.
				if (dailyStatus != TimeSheetCalendar.EXACT_TIME_RECORDED) {
					statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.alert_32);
					if(statusIcon != null){
						item.setRightIcon(statusIcon);
					}
				}
			}
			
			item.setItemId(cal.getCollectionItemId());
			item.setNonWorkingDay(cal.getNonWorking());
			adapter.add(item);
		}
		
		mainList.setEmptyView(emptyView);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Initialize day names
	 */
	private void initDayNames() {			
		dayNames = new String[7];
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE"); //$NON-NLS-1$
		
		Calendar cal = Calendar.getInstance();
		Date date = new Date(System.currentTimeMillis());
		int index;
		// This walks seven consecutive days from today so that every weekday gets its full name in
		// the default locale.
		for(int i = 0; i < 7; i++){
			cal.setTime(date);
			String dayName = formatter.format(cal.getTime());
			
			index = (cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
			dayNames[index] = dayName;
			
			date = plusDays(date, 1);
		}
	}
	
	/**
	 * Utility function to add a Date object and days
	 * @param date to be added days
	 * @param numberOfDays to add
	 * @return a new Date that consists of the given date plus days 
	 */
	public Date plusDays(Date date, int numberOfDays){
		long timeMillis = date.getTime();
		
		// The long literals keep the product in long arithmetic. One day adds exactly 86,400,000
		// ms, a fixed duration rather than a calendar day.
		long res = timeMillis + numberOfDays * 24L * 60L * 60L * 1000L;
		
		return new Date(res);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		EntityManager.getInstance().unsubscribeFromCollectionChanges("TimeSheetEmployeeListViewCollection", this);
	}
	
	/**
	 * Collection changed handler
	 */
	@Override
	public void onCollectionChanged(String collectionId, String itemId, ActionType action) {
		// Reloading is deferred until the activity resumes instead of querying from the
		// background.
		if("TimeSheetEmployeeListViewCollection".equals(collectionId))
			setRefreshOnPostResume(true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The daily screen may change the employee list. Subscribing means such a change schedules
		// a reload on resume, and onActivityResult ends the subscription.
		EntityManager.getInstance().subscribeForCollectionChanges(
				"TimeSheetEmployeeListViewCollection", this);
		Calendar firstValid = DateAndTime.getDefaultCalendarInstance();
		firstValid.setTime(timeSheetEmployee.getStartDate());
		
		Calendar lastValid = DateAndTime.getDefaultCalendarInstance();
		lastValid.setTime(timeSheetEmployee.getEndDate());
		
		TimeSheetCalendarListItem item = (TimeSheetCalendarListItem) adapter
				.getItem(position);
		
		// The whole sorted list and position are passed, so the daily screen can page through the
		// week.
		TimeSheetDailyListActivity.Parameters params = new TimeSheetDailyListActivity.Parameters(
                timeSheetEmployee.getEmployeeName(), item.getItemId(), timeSheetCalList, position);

		startActivity(TimeSheetDailyListActivity.class, params, false);
	}
	
	/**
	 * Sets up footer
	 */
	private void setupFooter() {
		View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		approveRejectFooter.setLayoutParams(lp);
		
		addViewToFooter(approveRejectFooter);
		
		// The footer stays hidden until a loaded week contains a released item.
		setFooterVisible(false);
		
		// The buttons are looked up after the footer is added, because findViewById searches only
		// the activity's attached views.
		approveButton = (Button) findViewById(R.id.approve_button);
	    approveButton.setOnClickListener(this);
	    approveButton.setEnabled(true);
	    approveButton.setText(getString(R.string.approver_footer_approve_all));
   
	    rejectButton = (Button) findViewById(R.id.reject_button);
	    rejectButton.setOnClickListener(this);
	    rejectButton.setEnabled(true);
	    rejectButton.setText(getString(R.string.approver_footer_reject_all));
    }

	/**
	 * onClick handler for approve all and reject all footer items
	 */
    @Override 
	public void onClick(View v) {
		if(approveButton == v){
			createActionConfDialog().show();
		}
		else if(rejectButton == v){
			createRejectionReasonDialog().show();
		}
	}
		
    /**
     * Creates rejection dialog
     * @return AlertDialog instance
     */
    private AlertDialog createRejectionReasonDialog() {
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);
		
		dialogBuilder.setTitle(R.string.rejection_reason_dialog_title);
		
		CharSequence[] items = new CharSequence[rejectionReasonList.size()];
		for (int i = 0; i < rejectionReasonList.size(); i++) {
			items[i] = rejectionReasonList.get(i).getReasonDesc();
		}
		// With no reasons the index is -1, while the dialog still preselects position 0.
		selRejReasonIndex = items.length > 0 ? 0 : -1;
		dialogBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				selRejReasonIndex = index;
			}
		});
		dialogBuilder.setNegativeButton(R.string.rejection_reason_dialog_negative_button_text, this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.rejection_reason_dialog_positive_button_text, null);
		
		rejectionReasonDialog = dialogBuilder.create();
		
		return rejectionReasonDialog;
	}

    /**
     * Creates approve confirm dialog
     * @return AlertDialog instance
     */
	private AlertDialog createActionConfDialog() {
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);

		dialogBuilder.setTitle(R.string.approve_confirmation_dialog_title);
		dialogBuilder.setMessage(R.string.approve_confirmation_dialog_msg);
		dialogBuilder.setNegativeButton(R.string.approve_confirmation_dialog_negative_button_text, this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.approve_confirmation_dialog_positive_button_text, null);
		
		approveConfDialog = dialogBuilder.create();
		
		return approveConfDialog;
	}

	/**
	 * onClick handler for dialog items
	 */
	@Override
	public void onClick(DialogInterface dialog, int index) {
		AppContext.getPerformanceAgent().startInteractionStep(APPROVE_REJECT_INTERACTION_STEP);
		AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
				
		if(dialog == approveConfDialog){
			Action triggeredAction = (Action)approveButton.getTag();
			triggeredAction.setRejectionReason(null);
			ActionRequest actionRequest = new ActionRequest(timeSheetEmployee, triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
			
			showWaitingDialog(R.string.action_process_dlg_title);
		}else if(dialog == rejectionReasonDialog){	
			if (selRejReasonIndex == -1)
				return;
			Action triggeredAction = (Action)rejectButton.getTag();
			// selRejReasonIndex starts at 0 to match the item preselected in setSingleChoiceItems,
			// and is reset to 0 after sending.
			triggeredAction.setRejectionReason(rejectionReasonList.get(selRejReasonIndex).getReasonCode());
			ActionRequest actionRequest = new ActionRequest(timeSheetEmployee, triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
			
			showWaitingDialog(R.string.action_process_dlg_title);
			selRejReasonIndex = 0;
		}
	}
    
	/**
	 * Success handler of approve OR reject actions. Deletes updated time-sheet item from the list on the client.
	 * Updates already approved/rejected items in the weekly page if offline mode is enabled.
	 * Show toast indicating success.
	 */
	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) {
		dismissWaitingDialog();
		AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
		AppContext.getPerformanceAgent().stopInteractionStep();
		
		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.successful_action_msg), Toast.LENGTH_SHORT);
		toast.show();
		
		if (AppContext.offlineMode) {
			Date startDate = DateAndTime.setToFirstMilliOfDay(timeSheetEmployee.getStartDate());
			Date endDate = DateAndTime.setToLastMilliOfDay(timeSheetEmployee.getEndDate());
			String employeeNumber = timeSheetEmployee.getEmployeeNumber();
			ActionRequest arq = (ActionRequest) request;
			Action action = arq.getAction();			
			int state = TimeSheetCalendar.APPROVED_IN_OFFLINE;
			// The approve button's tag holds the approve Action from processActions. Any other
			// action is recorded as reject.
			if(!action.equals(approveButton.getTag())) {
				state = TimeSheetCalendar.REJECTED_IN_OFFLINE;
			}
			// This lets the weekly list show the outcome offline, through the offline checks in
			// updateList.
			markChanges(employeeNumber, startDate, endDate, state);
		}

		setFooterVisible(false);
		
		// Reload from the server while the calendar and daily caches are dropped, so later reads
		// do not show the pre-action state.
		refresh(true);
		ActionRequest req = (ActionRequest)request;
		CacheHandler.removeCollectionItems(
				"TimeSheetCalendarViewCollection", false);
		CacheHandler.removeCollectionItems(
				"TimeSheetDailyViewCollection", false);
		
		String collectionItemId = ((TimeSheetEmployee)req.getItem()).getCollectionItemId();
		// The DELETED notification tells subscribers of the employee list that this employee's
		// item is gone.
		EntityManager.getInstance().fireCollectionChanged(
				"TimeSheetEmployeeListViewCollection", collectionItemId, ActionType.DELETED);
		
	}
	
	/**
	 * Marks changes for action triggered for a specific time-slot (that has been retrieved from DB) for offline use.
	 * @param employeeNumber employee number
	 * @param firstMiliSecondOfPeriod first day
	 * @param lastMilliScondOfPeriod end day
	 * @param state 1:approve or 2:reject.
	 */
	private void markChanges(String employeeNumber, Date firstMiliSecondOfPeriod, 
			Date lastMilliScondOfPeriod, int state) {
		// Only released days whose start lies within the employee period, from the first to the
		// last millisecond of its days, get an offline state.
		for (TimeSheetCalendar tsc : timeSheetCalList) {
			if (tsc.getReleasedItem()) {
				Date startDate = tsc.getStartDate();
				if (DateAndTime.isBetween(firstMiliSecondOfPeriod, startDate, lastMilliScondOfPeriod)) {
					OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, startDate, state);
				}
			}
		}		
	}

	/**
	 * Refresh the weekly list in case of a failiure due to a wrong process
	 */
	@Override
	public EntityManager.ProcessCode entityCustomRequestError(RequestBase request,
			EntityRequestStatus errorType, String errorStr) {
		
		// Only client errors drop the calendar and employee caches and reload from the server. The
		// base class still handles every error type.
		if(errorType == EntityRequestStatus.CLIENT_ERROR){
			CacheHandler.removeCollectionItems(
			"TimeSheetCalendarViewCollection", false);
			CacheHandler.removeCollectionItems(
					"TimeSheetEmployeeListViewCollection", false);			
			
			refresh(true);
			setFooterVisible(false);
		}
		
		return super.entityCustomRequestError(request, errorType, errorStr);
	}

	@Override
	public EntityManager.ProcessCode entityQueryError(EntityDescriptor id, EntityRequestStatus errorType,
			String errorStr, boolean isLast) {
		EntityManager.ProcessCode code = super.entityQueryError(id, errorType, errorStr, isLast);
		// A chain that stops on the error never reaches the last result that clears the flag.
		if (code == EntityManager.ProcessCode.STOP) {
			isRefreshing = false;
		}
		return code;
	}

	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast,
			boolean isFromCache) {
		if(id.getEntityType() == EntityDescriptor.EntityType.Collection){
			String collId = id.getCollectionId();
			if(collId == "TimeSheetCalendarViewCollection"){
				updateList((DataCollection)entity);
			}else if(collId == "ActionCollection"){
				processActions((DataCollection)entity);
			}else if(collId == "TimeSheetRejectionReasonsCollection"){
				processRejectionReasons((DataCollection)entity);
			}
		}
		
		// The footer is shown only if at least one loaded day has a released item. The interval
		// started in refresh is stopped here in either case.
		if(isLast){
			if (weekHasReleasedItem) {
				setFooterVisible(true);
			}else{
				setFooterVisible(false);				
			}		
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
			
			dismissWaitingDialog();
			isRefreshing = false;
		}
		
		return true;
	}

	/**
	 * Process {@link Action}s collection and finds out if the employee has approve and/or reject actions
	 * @param actions collection to be processed
	 */
	private void processActions(DataCollection actions) {
		actionList = actions.getItems();
		approveActionExists = false;
		rejectActionExists = false;
		// Only actions for the employee list set count. A later action of the same kind replaces
		// the earlier button tag.
		for(Action action : actionList){
			if("TimeSheetEmployeeListViewCollection".equals(action.getEntitySetName())){
				if("PREPARE_APPROVE".equals(action.getAction())){
					approveActionExists = true;
					approveButton.setTag(action);
					
				}else if("PREPARE_REJECT".equals(action.getAction())){
					rejectActionExists = true;
					rejectButton.setTag(action);
				}				
			}
		}
		approveButton.setEnabled(approveActionExists);
		rejectButton.setEnabled(rejectActionExists);
	}
	
	/**
	 * Assigns rejection reasons to corresponding global variable
	 * @param reasons rejection reasons to be processed
	 */
	private void processRejectionReasons(DataCollection reasons) {
		rejectionReasonList = reasons.getItems();
	}

	/**
	 * Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.time_sheet_weekly_list_options_menu, menu);
		
		MAFUIFactory.getInstance().customizeOptionMenu(this, getResources());
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.time_sheet_weekly_refresh:
					// The footer is hidden and the daily cache is dropped, so the daily screen
					// also reloads after a manual refresh.
					setFooterVisible(false); // hides approve-rejectall buttons 				
					CacheHandler.removeCollectionItems(
							"TimeSheetDailyViewCollection", false);
				refresh(true);
				break;
		
			default:
			break;
		}
		return true;
	}
}
