/*
 * Shows one employee's time sheet entries for a single day, split into a pending and a processed
 * section, and lets the approver approve or reject one selected pending entry. Creation reads the
 * chosen calendar day and the rejection reasons from the cache and builds the list and the footer.
 * Each resume, day switch or menu refresh calls refresh, which runs a chained query for the day's
 * entries and then the available actions; entityQuerySuccess routes each result to updateList or
 * processActions. The approve and reject buttons open dialogs, and their button wired to this
 * activity sends an ActionRequest. In offline mode the decisions are also written to
 * OfflineChanges, and updateList uses them to relabel entries and recompute the day's hour
 * balance.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetDailyListAdapter;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetDailyListItem;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetDailyView;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetRejectionReason;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.ErrorDisplay;
import com.sap.mobile.meps.core.adapters.CompoundListAdapter;
import com.sap.mobile.meps.core.adapters.CompoundListItemAdapter;
import com.sap.mobile.meps.core.adapters.IListItem;
import com.sap.mobile.meps.core.adapters.ListItemAdapter;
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
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TimeSheetDailyListActivity extends HRApprovalsActivityBase<TimeSheetDailyListActivity.Parameters>
		implements IEntityQueryHandler, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, View.OnClickListener, ListItemAdapter.OnSelectionChangedListener, IEntityCustomRequestHandler {

	/**
	 * One interval name serves both the screen-loading step and the approve/reject step, so each
	 * start must be matched by a stop under this name in the query or custom request callbacks.
	 */
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
	private static final String TAG = TimeSheetDailyListActivity.class.getSimpleName();
	/** flag indicating that a refresh is in progress */
	private boolean isRefreshing = false;
	private boolean actionsAvailable = false;
	/**
	 * Recomputed by updateList as the OR of every displayed entry's final pending flag.
	 */
	private boolean hasPendingItem = false;	

	private TextView emptyView = null;
	/**
	 * Holds at most two section adapters, created on demand in createAdapter, with the pending
	 * section always kept first.
	 */
	private CompoundListAdapter<CompoundListItemAdapter> adapter;
	private CompoundListItemAdapter pendingAdapter;
	private CompoundListItemAdapter processedAdapter;
	private ListView mainList = null;
	private static final String APPROVE_REJECT_INTERACTION_STEP = "Approve / reject";
	private Button approveButton = null;
	private Button rejectButton = null;
	private Button nextButton;
	private Button prevButton;

	/**
	 * Loaded once from the cache in onCreateOnAppConsistent; its order is the order of the
	 * dialog's choices, so a chosen index maps straight back to a reason code.
	 */
	private List<TimeSheetRejectionReason> rejectionReasonList = null;
	private List<Action> actionList = null;
	/**
	 * Both dialog fields are compared by identity in onClick(DialogInterface, int) to tell an
	 * approval from a rejection, so they must hold the most recently shown dialog.
	 */
	private AlertDialog approveConfDialog = null;
	private AlertDialog rejectionReasonDialog = null;
	/**
	 * -1 means no reason chosen; it is preset to 0 when a dialog with at least one reason is
	 * built, and reset to -1 after a rejection is sent.
	 */
	private int selRejReasonIndex = -1;
	//holds whether "APPROVE" action available
	private boolean approveActionExists = false;
	//holds whether "REJECT" action available
	private boolean rejectActionExists = false;
	/**
	 * The days handed in by the calling screen; prevNextIndex selects the day shown and the
	 * prev/next buttons move it by one.
	 */
	private List<TimeSheetCalendar> parentDailyItems;
	private int prevNextIndex;
	private String employeeNumber = null;
	/**
	 * Key for the full-day offline state written when an entry is approved or rejected offline.
	 */
	private Date currentDate = null;
	/**
	 * Items of the last loaded day collection; findTimeSheetEntryById searches here to build the
	 * request entity.
	 */
	private List<TimeSheetDailyView> dayData = null;
	private static final String SCREEN_LOADING_INTERACTION_STEP = "Time sheet daily loading";

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);

		// The layout must be set before setupScreen looks up views, and setupFooter must run after
		// the screen exists because it adds the footer and then finds the approve and reject
		// buttons in it.
		setContentView(R.layout.time_sheet_daily_list_screen);
		setupScreen();
		setupParameters();
		getRejectionReasonsFromCache();
		setupFooter();
	}

	@Override
	protected void onResumeOnAppConsistent() {
		super.onResumeOnAppConsistent();
		// Reloads the day with fromServer false on every resume, so cached data may be shown.
		refresh(false);
		// The footer follows whatever selection the adapter still holds, until the resume refresh
		// fills the list anew.
		if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
			setFooterVisible(true);
		} else {
			setFooterVisible(false);
		}
	}

	/**
	 * Set text and text color to the day status label
	 * @param pDailyDifference		time displayed in the text 
	 * @param pDailyStatus			state of the day 
	 */
	private void setDailyStatusLabel(String pDailyDifference, int pDailyStatus) {
		// NO_DAILY_STATUS hides the label with INVISIBLE, keeping its space; missing and partially
		// recorded days share one text and color, and any status outside the four handled ones
		// throws. The difference string, e.g. "1.50", is inserted into the chosen format string.
		TextView label = (TextView) findViewById(R.id.time_sheet_daily_status_label);
		if (pDailyStatus == TimeSheetCalendar.NO_DAILY_STATUS) {
			label.setVisibility(View.INVISIBLE);
		} else {
			label.setVisibility(View.VISIBLE);
			int stringId;
			int colorId;
			switch (pDailyStatus) {
			case TimeSheetCalendar.NOT_RECORDED:
			case TimeSheetCalendar.LESS_TIME_RECORDED:
				stringId = R.string.time_sheet_daily_x_hours_missing;
				colorId = R.color.time_sheet_monthly_calendar_missing_hours_bgcolor;
				break;
			case TimeSheetCalendar.MORE_TIME_RECORDED:
				stringId = R.string.time_sheet_daily_x_hours_of_overtime;
				colorId = R.color.time_sheet_monthly_calendar_overtime_bgcolor;
				break;
			case TimeSheetCalendar.EXACT_TIME_RECORDED:
				stringId = R.string.time_sheet_daily_maintained_correctly;
				colorId = R.color.time_sheet_monthly_calendar_maintained_correctly_bgcolor;
				break;
			default:
				throw new RuntimeException("daily status "
						+ Integer.toString(pDailyStatus) + " unknown!");
			}
			int labelColor = getResources().getColor(colorId);
			String labelFormat = getResources().getString(stringId);
			label.setText(String.format(labelFormat, pDailyDifference));
			label.setBackgroundColor(labelColor);
		}
	}
	
	/**
	 * Setup screen parameters
	 */
	private void setupParameters() {

		// Looks up the calendar item for the passed id in the cache only; on a miss employeeNumber
		// stays null and neither the title nor the date label is set.
		Parameters parameters = getParameter();
		// get selected calendar item from cache
		EntityQuery query = new EntityQuery(EntityDescriptor.createForCollectionItem("TimeSheetCalendarViewCollection",
				parameters.getTimeSheetCalendarCollItemId(),
						TimeSheetCalendar.class), EntityQueryOptions.Default);
		TimeSheetCalendar cal = (TimeSheetCalendar) EntityManager.getInstance().queryFirstFromCache(query);
		// Index and day list are taken even when the cache lookup fails.
		prevNextIndex = parameters.getActualIndex();
		parentDailyItems = parameters.getTSCItems();
		if (null != cal) {
			employeeNumber = cal.getEmployeeNumber();
			setTitle(parameters.getEmployeeName());
			setDate(cal.getStartDate());
		}
	}

	/**
	 * Sets the date of the page
	 * @param date the date of the day
	 */
	private void setDate(Date date) {
		// An equal date keeps the existing Date object; the label is rewritten either way.
		if ((null == currentDate) || !(currentDate.equals(date))) {
			currentDate = date;
		}
		CustomDateFormatter formatter = CustomDateFormatter.getDefaultDaySpelledDateFormatter();
		String dateStr = Converter.toStringAsDate(date, formatter);
		TextView tv = (TextView) findViewById(R.id.current_day_label);
		tv.setText(dateStr);
	}
	
	private void setupScreen() {
		setTitleIcon(R.drawable.launcher_ab);
		emptyView = (TextView) findViewById(R.id.time_sheet_daily_empty_label);
		createAdapter();
		// With notifications off, the adds in updateList do not each redraw the list; updateList
		// calls notifyDataSetChanged once at the end.
		adapter.setNotifyOnChange(false);
		mainList = (ListView) findViewById(R.id.time_sheet_daily_list);
		mainList.setItemsCanFocus(false);
		mainList.setOnItemClickListener(this);
		mainList.setAdapter(adapter);
		// The empty label is withheld here and at the start of each refresh so it does not flash
		// while loading; updateList attaches it after filling the list.
		mainList.setEmptyView(null);
		// A transparent cache color hint keeps the list background transparent while scrolling.
		mainList.setCacheColorHint(Color.TRANSPARENT);
		
        prevButton = (Button) findViewById(R.id.previous_day_button);
        prevButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.next_day_button);
        nextButton.setOnClickListener(this);
	}

	/** 
	 * Setups the footer for the approver screen.
	 */
	private void setupFooter() {
		// Inflated without a parent, so the layout params are set explicitly before the view is
		// added to the footer.
		View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		approveRejectFooter.setLayoutParams(lp);
		addViewToFooter(approveRejectFooter);
		// The footer stays hidden until onSelectionChanged reports a selected entry.
		setFooterVisible(false);
		approveButton = (Button) findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
		rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(this);
	}

	/**
	 * Sets visibility of previous and next button.
	 */
	private void setPrevNextButtonsVisibility() {
		// Prev is hidden on the first day and next on the last, which keeps prevNextIndex inside
		// the list; e.g. with 7 days, index 6 hides next, and a single day hides both.
		if (prevNextIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		if (prevNextIndex == parentDailyItems.size() -1) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	* Creates the TimeSheetDailyListItem adapter. 
	*/
	private void createAdapter() {
		// Section adapters are created lazily and recreated whenever the compound adapter no
		// longer contains them. Pending goes to index 0; processed goes to 1 when a section
		// already exists, else 0, so a later pending section is inserted in front of it. Only the
		// pending section gets SINGLE selection and the selection listeners, so processed entries
		// are not set up for selection here.
		adapter = new CompoundListAdapter<CompoundListItemAdapter>(this) {
			@Override
			public CompoundListItemAdapter selectOrCreateAdapterForNewName(
					IListItem listItem) {
				TimeSheetDailyListItem item = (TimeSheetDailyListItem) listItem;
				CompoundListItemAdapter adapter;
				if (item.isPendingItem()) {
					if ((pendingAdapter == null) || (!getAdapters().contains(pendingAdapter))) {
						pendingAdapter = new TimeSheetDailyListAdapter(TimeSheetDailyListActivity.this, TimeSheetDailyListActivity.this.getResources().getString(R.string.time_sheet_daily_pending_entries));
						getAdapters().add(0, pendingAdapter);
						pendingAdapter.setSelectionMode(ListItemAdapter.SelectionMode.SINGLE);
						pendingAdapter.setOnSelectionChangedListener(TimeSheetDailyListActivity.this);
						pendingAdapter.setNotifyOnChange(false);
						// The compound adapter is registered too, so its getSelectedItems reflects
						// the pending section's selection.
						pendingAdapter.setOnCompoundSelectionChangedListener(TimeSheetDailyListActivity.this.adapter);
					}
					adapter = pendingAdapter;
				} else {
					if( (processedAdapter == null) || (!getAdapters().contains(processedAdapter))){
						processedAdapter = new TimeSheetDailyListAdapter(TimeSheetDailyListActivity.this, TimeSheetDailyListActivity.this.getResources().getString(R.string.time_sheet_daily_processed_entries));
						int insertIndex = (getAdapters().isEmpty() ? 0: 1); 
						getAdapters().add(insertIndex, processedAdapter);
					}
					adapter = processedAdapter;
				}

				return adapter;
			}
		};
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.hcm.hrapprovals.HRApprovalsActivityBase#refresh(boolean)
	 */
	@Override
	protected void refresh(boolean fromServer) {
		// While a query is in flight, further calls are ignored. The flag is cleared when the last
		// result of the chained query arrives in entityQuerySuccess, or when an error stops it.
		if ( !isRefreshing ) {
			// Both measurements started here are stopped in entityQuerySuccess when the last
			// chained result arrives.
			AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
			mainList.setEmptyView(null);
			showWaitingDialog(R.string.progress_dlg_loading);
			isRefreshing = true;
			// create query options
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
			FilterBuilder filter = new FilterBuilder();
			filter.addFilterParameterEQ("EmployeeNumber", employeeNumber);
			// The day comes from parentDailyItems at prevNextIndex, so callers change the index
			// before refreshing.
			filter.addFilterParameterEQ("CalendarDay", FilterBuilder.toFilterDate(parentDailyItems.get(prevNextIndex).getStartDate()));

			// construct query for the day entries followed by the actions
			EntityQuery query = new EntityQuery(EntityDescriptor.createForCollection("TimeSheetDailyViewCollection", filter.toString(), TimeSheetDailyView.class), normalOptions)
			.addNext(
					EntityDescriptor.createForCollection("ActionCollection", "", Action.class),
					EntityQueryOptions.Default);

			// This activity receives the day entries and then the actions, in that order, through
			// entityQuerySuccess; the actions query uses default options whatever fromServer says.
			EntityManager.getInstance().query(query, this);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The position counts rows across both sections, and getListItem maps it back to the entry
		// whose id opens the detail screen.
		TimeSheetDailyListItem listItem = (TimeSheetDailyListItem) adapter.getListItem(position);
		startActivity (TimeSheetDetailActivity.class, listItem.getItemId(), false);
	}

	/**
	 * Populates the listView with day data.
	 * @param dayDataColl day item data collection
	 */
	private void updateList(DataCollection dayDataColl) {
		// Sums the recorded hours of pending entries rejected offline; the offline balance below
		// subtracts it.
		float hoursRejectedInOffline = 0f;
		dayData = dayDataColl.getItems();
		// Clearing drops the old selection, so the footer is hidden until a new entry is selected.
		adapter.clear();
		setFooterVisible(false);

		this.hasPendingItem = false;
		// Create list items
		for (TimeSheetDailyView ddata : dayData) {
			boolean doneInOffline = false;
			boolean isPendingItem = ddata.isProcessingStatusPending();
			int iconId = 0;
			String itemId = ddata.getCollectionItemId();
			TimeSheetDailyListItem item = new TimeSheetDailyListItem();
			item.setTopLabelText(ddata.getTaskDescription());
			String hours = getResources().getString(R.string.time_sheet_daily_recorded_hours, ddata.getRecordedHours());
			item.setBottomRightLabelText(hours);
			item.setBottomRightTextColor(getResources().getColor(R.color.time_sheet_daily_recorded_hours)); 
			
			// Offline decisions only matter for entries the server still reports as pending. A day
			// state overrides the entry state unless it is intact or was written by a single
			// entry, in which case each entry keeps its own state. An entry decided offline is
			// shown with the offline label and icon and is no longer treated as pending, so it
			// lands in the processed section.
			if (isPendingItem && AppContext.offlineMode) {
				int dayState = OfflineChanges.getInstance().getFullDayApprovedOrRejectedState(ddata.getEmployeeNumber(),
						parentDailyItems.get(prevNextIndex).getStartDate());
				// full day state have priority
				int entryState = OfflineChanges.getInstance().getTimeSheetEntryState(itemId);
				if ((dayState != TimeSheetCalendar.INTACT_IN_OFFLINE) && (dayState != TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM) && (dayState != TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM)){
					entryState = dayState;
				}
				if ( entryState != TimeSheetDailyView.INTACT_IN_OFFLINE) {
					doneInOffline = true;
					if((entryState == TimeSheetDailyView.REJECTED_IN_OFFLINE) || (entryState == TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM)) {
						// Example: rejecting an entry with 2.5 recorded hours adds 2.5 here.
						Float recorded = Float.valueOf(ddata.getRecordedHours());
						hoursRejectedInOffline += recorded;	
						}
					item.setBottomLeftLabelText(getStringByOfflineState(entryState));
					item.setBottomLeftTextColor(getColorByState(entryState));
					iconId = getIconByState(entryState);
					isPendingItem = false;
				}
			}
			// Without an offline decision, the server's status code drives label color, icon and
			// the pending flag.
			if (!doneInOffline) {
				item.setBottomLeftLabelText(ddata.getProcessingStatusDescription());
				item.setBottomLeftTextColor(getColorByState(ddata.getProcessingStatusCode()));
				iconId = getIconByState(ddata.getProcessingStatusCode());
				isPendingItem = ddata.isProcessingStatusPending();
			}
			
			// Icon id 0 means the status has no icon, as for statuses other than approved and
			// rejected.
			if (iconId != 0) {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), iconId);
				item.setLeftIcon(bmp);
			}
			this.hasPendingItem |= isPendingItem;
			item.setIsPendingItem(isPendingItem);
			item.setItemId(itemId);
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();

		mainList.setEmptyView(emptyView);
		TimeSheetCalendar parentTSC = parentDailyItems.get(prevNextIndex);
		// Online, the label uses the first entry's daily values, or the calendar item's when the
		// day has no entries.
		if (!AppContext.offlineMode) {
			if (dayData.size() > 0) {
				TimeSheetDailyView timeSheetDailyView = dayData.get(0);
				setDailyStatusLabel(timeSheetDailyView.getDailyDifference(), timeSheetDailyView.getDailyStatus());
			} else {
				setDailyStatusLabel(parentTSC.getDailyDifference(), parentTSC.getDailyStatus());
			}
		} else {
			//offline mode
			int dailyStatus = parentTSC.getDailyStatus();
			if (TimeSheetCalendar.NO_DAILY_STATUS == dailyStatus) {
				setDailyStatusLabel("NO rec", dailyStatus);
			} else {
				// Works in hundredths of an hour: removing the point turns "1.50" into 150, which
				// holds only when the string has two decimals. Missing hours become negative.
				// Example: 1.50 overtime with 2.5 hours rejected offline gives 150 - 250 = -100,
				// so the status becomes LESS_TIME_RECORDED and the label shows "1.00".
				int iDailyDifference = Integer.valueOf(parentTSC.getDailyDifference().replace(".", ""));				
				if((TimeSheetCalendar.NOT_RECORDED == dailyStatus) || (TimeSheetCalendar.LESS_TIME_RECORDED == dailyStatus)) {
					iDailyDifference *= -1;
				}
				iDailyDifference -= Math.round(hoursRejectedInOffline*100);
				if (iDailyDifference > 0) {
					dailyStatus = TimeSheetCalendar.MORE_TIME_RECORDED;
				} else if (iDailyDifference == 0) {
					dailyStatus = TimeSheetCalendar.EXACT_TIME_RECORDED;
				} else {
					dailyStatus = TimeSheetCalendar.LESS_TIME_RECORDED;
				}
				float fDailyDifference = Math.abs((float)iDailyDifference/100);
				setDailyStatusLabel(String.format("%.02f", fDailyDifference), dailyStatus);
				// The recomputed status and the absolute difference are stored per employee and
				// day in OfflineChanges.
				OfflineChanges.getInstance().putTimeSheetDailyStatuses(this.employeeNumber, parentTSC.getStartDate(), dailyStatus);
				OfflineChanges.getInstance().putTimeSheetHoursByOffline(this.employeeNumber, parentTSC.getStartDate(), fDailyDifference);
			}
		}
		setPrevNextButtonsVisibility();
	}

	private void getRejectionReasonsFromCache(){
		// Reads the rejection reasons only from the cache, with no server request.
		EntityQueryOptions options = new EntityQueryOptions(false, false, false);
		DataCollection rejectionReasonCollection = (DataCollection)EntityManager.getInstance().queryFirstFromCache(
				new EntityQuery(EntityDescriptor.createForCollection("TimeSheetRejectionReasonsCollection", 
						"", TimeSheetRejectionReason.class), options));
		rejectionReasonList = rejectionReasonCollection.getItems();
	}

	/**
	 * Returns null for any state other than the offline approved and rejected ones; updateList
	 * only calls it for states that are not intact.
	 */
	private String getStringByOfflineState(Integer state) {
		String retVal = null;
		switch (state) {
		case TimeSheetDailyView.APPROVED_IN_OFFLINE: 
		case TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM:
			retVal = getString(R.string.time_sheet_daily_approved_offline);
			break;
		case TimeSheetDailyView.REJECTED_IN_OFFLINE: 
		case TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM:
			retVal = getString(R.string.time_sheet_daily_rejected_offline);
			break;
		}
		return retVal;
	}

	/**
	 * Offline and server approvals share one color, as do rejections; released entries get their
	 * own color and every other state falls back to the unknown color.
	 */
	private int getColorByState(int  state) {
		int colorId = R.color.time_sheet_daily_status_unknown;
		switch(state) {
		case TimeSheetDailyView.APPROVED_IN_OFFLINE:
		case TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM:
		case TimeSheetDailyView.APPROVED_PROC_STATUS:
			colorId = R.color.time_sheet_daily_status_approved;
			break;
		case TimeSheetDailyView.REJECTED_IN_OFFLINE:
		case TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM:
		case TimeSheetDailyView.REJECTED_PROC_STATUS:
			colorId = R.color.time_sheet_daily_status_rejected;
			break;
		case TimeSheetDailyView.RELEASED_FOR_APPROVAL_PROC_STATUS:
			colorId = R.color.time_sheet_daily_status_released;
			break;
		}
		return getResources().getColor(colorId);
	}

	/**
	 * Returns 0 for states without an icon, which updateList treats as no icon.
	 */
	private int getIconByState(int  state) {
		int imageId = 0;
		switch(state) {
		case TimeSheetDailyView.APPROVED_IN_OFFLINE:
		case TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM:
		case TimeSheetDailyView.APPROVED_PROC_STATUS:
			imageId = R.drawable.calendar_entry_ok;
			break;
		case TimeSheetDailyView.REJECTED_IN_OFFLINE:
		case TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM:
		case TimeSheetDailyView.REJECTED_PROC_STATUS:
			imageId = R.drawable.calendar_entry_rejected;
			break;
		}
		return imageId;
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
	public boolean entityQuerySuccess(EntityDescriptor id,
			EntityBase entity, boolean isLast, boolean isFromCache) {
		// Routes by collection id: day entries refill the list, actions update the button
		// availability; other results only count toward isLast.
		EntityDescriptor.EntityType entityType = id.getEntityType();
		String collectionId = id.getCollectionId();

		if (entityType == EntityDescriptor.EntityType.Collection) {
			if (collectionId.equals("TimeSheetDailyViewCollection")) { 
				updateList((DataCollection)entity);
			} else if (collectionId.equals("ActionCollection")) {
				processActions((DataCollection)entity);
			}
		}

		// The last result of the chain ends the waiting dialog, frees refresh for the next call
		// and closes the timing started in refresh.
		if (isLast) {
			dismissWaitingDialog();
			isRefreshing = false;
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
		}

		return true;
	}


	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Each click builds a fresh dialog and stores it, so the identity checks in
		// onClick(DialogInterface, int) match the one shown.
		if (approveButton == v) {
			//handle approve button click
			createActionConfDialog().show();

		} else if (rejectButton == v) {

			//handle reject button click
			createRejectionReasonDialog().show();
		} else {
			// prev/next button clicked
			int days = 0;
			// Switching days hides the footer because the selection belongs to the old day; the
			// index moves before setDate and refresh, which both read it.
			if (v == prevButton) {
				days = -1;
				setFooterVisible(false);
			} else if (v == nextButton) {
				days = 1;
				setFooterVisible(false);
			} 
			if (days != 0) {
				prevNextIndex += days;
				setDate(parentDailyItems.get(prevNextIndex).getStartDate());
				refresh(false);
			}
		}
	}

	/** 
	 * creates the rejection reason selection dialog
	 */
	private AlertDialog createRejectionReasonDialog() {
		// Choices are built in the order of rejectionReasonList, so the index reported by the
		// single-choice listener is also an index into that list.
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);

		dialogBuilder.setTitle(R.string.rejection_reason_dialog_title);
		CharSequence[] items = new CharSequence[rejectionReasonList.size()];
		for (int i = 0; i < rejectionReasonList.size(); i++) {
			items[i] = rejectionReasonList.get(i).getReasonDesc();
		}
		// Matches the item checked initially below, so rejecting without touching the choices uses
		// the first reason; with no reasons the index stays -1 and no rejection is sent.
		selRejReasonIndex = (items.length > 0) ? 0: -1; 
		dialogBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				selRejReasonIndex = index;
			}
		});
		// Only the negative button reaches this activity's onClick(DialogInterface, int); the
		// positive button has no listener and just closes the dialog.
		dialogBuilder.setNegativeButton(R.string.rejection_reason_dialog_negative_button_text, this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.rejection_reason_dialog_positive_button_text, null);

		rejectionReasonDialog = dialogBuilder.create();
		return rejectionReasonDialog;
	}


	/** 
	 * creates the approve confirmation dialog
	 */
	private AlertDialog createActionConfDialog() {
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);

		dialogBuilder.setTitle(R.string.approve_confirmation_dialog_title);
		dialogBuilder.setMessage(R.string.approve_confirmation_dialog_msg);
		//set negative button
		dialogBuilder.setNegativeButton(R.string.approve_confirmation_dialog_negative_button_text, this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.approve_confirmation_dialog_positive_button_text, null);

		approveConfDialog = dialogBuilder.create();
		return approveConfDialog;
	}

	private void processActions(DataCollection actions) {
		// Looks only at actions for the employee list collection; PREPARE_APPROVE and
		// PREPARE_REJECT set the availability flags and store the Action in the button's tag,
		// where the dialog handler reads it. Flags are reset on each load, the tags are not.
		actionList = actions.getItems();
		approveActionExists = false;
		rejectActionExists = false;
		for (Action a : actionList) {
			if ("TimeSheetEmployeeListViewCollection".equals(a.getEntitySetName())) {
				if ("PREPARE_APPROVE".equals(a.getAction())) {
					approveActionExists = true;
					approveButton.setTag(a);
				} else {
					if ("PREPARE_REJECT".equals(a.getAction())) {
						rejectActionExists = true;
						rejectButton.setTag(a);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.time_sheet_daily_list_options_menu, menu); 
		MAFUIFactory.getInstance().customizeOptionMenu(this, getResources());
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.time_sheet_daily_refresh:
			// The footer is hidden because the reload clears the current selection.
			setFooterVisible(false);
			refresh(true);
			break;
		case R.id.custom:
			// The editable list takes this screen's place on the day shown; when it closes, the week
			// or month screen reloads.
			startActivity(EditableTimeSheetDailyListActivity.class, new Parameters(getParameter().getEmployeeName(),
					parentDailyItems.get(prevNextIndex).getCollectionItemId(), parentDailyItems, prevNextIndex), true);
			break;
		}
		return true;
	}

	@Override
	public void onSelectionChanged(Set<IListItem> selectedItems) {
		// The buttons are enabled only if the last action load offered the matching action.
		int selectedCount =  selectedItems.size();
		if (selectedCount > 0) {
			setFooterVisible(true);
			approveButton.setEnabled(approveActionExists);
			rejectButton.setEnabled(rejectActionExists);
		} else {
			setFooterVisible(false);
		}
		// Needed because the adapter was set not to notify on its own.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The pending section allows a single selection, so the first selected item is the entry
		// acted on.
		Set<IListItem> selectedItems = adapter.getSelectedItems();
		Iterator<IListItem> iter = selectedItems.iterator();
		TimeSheetDailyListItem selectedItem = null;
		if (iter.hasNext()) {
			selectedItem = (TimeSheetDailyListItem) iter.next();
		}
		//start timer
		AppContext.getPerformanceAgent().startInteractionStep(APPROVE_REJECT_INTERACTION_STEP);
		AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
		Action triggeredAction;

		if (dialog == approveConfDialog) {
			triggeredAction = (Action) approveButton.getTag();
			// The same Action object is reused from the button tag, so a reason left from an
			// earlier rejection is cleared for approvals.
			triggeredAction.setRejectionReason(null);
			String selectedId = selectedItem.getItemId();
			if (AppContext.offlineMode) {
				// Offline, the entry is marked approved and the day gets the single-entry state,
				// which updateList does not let override the other entries' own states.
				OfflineChanges.getInstance().putTimeSheetEntryState(selectedId, TimeSheetDailyView.APPROVED_IN_OFFLINE);
				OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, currentDate, TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM);
			}
			// The request carries the loaded entity matching the selected id, looked up in
			// dayData.
			ActionRequest actionRequest = new ActionRequest(findTimeSheetEntryById(selectedId), triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
			showWaitingDialog(R.string.action_process_dlg_title);
		} else if (dialog == rejectionReasonDialog) {
			// No request is sent when no reason could be chosen.
			if (selRejReasonIndex != -1) {
				triggeredAction = (Action) rejectButton.getTag();
				//set rejection reason
				triggeredAction.setRejectionReason(rejectionReasonList.get(selRejReasonIndex).getReasonCode());
				String selectedId = selectedItem.getItemId();
				if (AppContext.offlineMode) {
					OfflineChanges.getInstance().putTimeSheetEntryState(selectedId, TimeSheetDailyView.REJECTED_IN_OFFLINE);
					OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, currentDate, TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM);
				}
				ActionRequest actionRequest = new ActionRequest(findTimeSheetEntryById(selectedId), triggeredAction);
				EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
				showWaitingDialog(R.string.action_process_dlg_title);
				selRejReasonIndex = -1;
			}
		}
	}

	private TimeSheetDailyView findTimeSheetEntryById(String itemId) {
		// Linear search over the last loaded entries; returns null when the id is not among them.
		for (TimeSheetDailyView view: dayData) {
			if (itemId.equals(view.getCollectionItemId())) {
				return view;
			}
		}
		return null;
	}

	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) {
		dismissWaitingDialog();
		AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
		AppContext.getPerformanceAgent().stopInteractionStep();
		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.successful_action_msg), Toast.LENGTH_SHORT);
		toast.show();
		// Dropping these cached collections forces the refresh(true) below and other screens to
		// reload the changed data.
		CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
		CacheHandler.removeCollectionItems("ItemCountCollection", false);
		setFooterVisible(false);
		//reload list
		refresh(true);
		//notify listeners that the employee list collection changed
		EntityManager.getInstance().fireCollectionChanged("TimeSheetEmployeeListViewCollection", null, ICollectionChangedHandler.ActionType.DELETED);
	}

	@Override
	public EntityManager.ProcessCode entityCustomRequestError(RequestBase request,
			EntityRequestStatus errorType, String errorStr) {
		// Only a client error drops the caches and notifies listeners; every error closes the
		// waiting dialog and ends the timing.
		if (errorType == EntityRequestStatus.CLIENT_ERROR) {
			//remove cached collections to force reload
			CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
			CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
			CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
			CacheHandler.removeCollectionItems("ItemCountCollection", false);
			//notify listeners that the employee list collection changed
			EntityManager.getInstance().fireCollectionChanged("TimeSheetEmployeeListViewCollection", null, ICollectionChangedHandler.ActionType.DELETED);
		}
		dismissWaitingDialog();
		AppContext.getLogger().d(TAG, "in entityCustomRequestError");
		AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
		AppContext.getPerformanceAgent().stopInteractionStep();
		// The result of the error display decides how the entity manager continues.
		return ErrorDisplay.show(this, null, errorType, errorStr, true);
	}
	
	/**
	 * Carries what this screen needs: the name for the title, the id of the calendar item read
	 * from the cache, and the day list with the index of the day shown; the list is stored as
	 * given, not copied.
	 */
	public static class Parameters {
		private String employeeName;
		private String timeSheetCalendarCollItemId;
		private List<TimeSheetCalendar> TSCItems;
		private int actualIndex;

		public Parameters(String employeeName,
				String timeSheetCalendarCollItemId, List<TimeSheetCalendar> TSCItems,
				int actualIndex) {
			this.employeeName = employeeName;
			this.timeSheetCalendarCollItemId = timeSheetCalendarCollItemId;
			this.TSCItems = TSCItems;
			this.actualIndex = actualIndex;
		}
		
		public String getEmployeeName() {
			return employeeName;
		}
		public String getTimeSheetCalendarCollItemId() {
			return timeSheetCalendarCollItemId;
		}
		
		public int getActualIndex() {
			return actualIndex;
		}

		public List<TimeSheetCalendar> getTSCItems() {
			return TSCItems;
		}
	}

	
}
