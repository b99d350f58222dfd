/*
 * Shows one employee's time sheet entries for a single day, split into a checkable pending section
 * and a read-only processed section, and lets the approver move between days and approve or reject
 * one pending entry. onCreateOnAppConsistent builds the UI and resolves the employee and start
 * date from the cached calendar item. It then reads rejection reasons from the cache and calls
 * refresh, which queries the day's entries chained with the action collection. entityQuerySuccess
 * sends each result to updateList or processActions, and the isRefreshing flag blocks overlapping
 * queries until the last result or a stopping error arrives. The approve and reject buttons open
 * dialogs whose button handler sends an ActionRequest; on success the affected caches are cleared
 * and the screen closes. In offline mode, states recorded in OfflineChanges are laid over the
 * server statuses.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.view.MAFDialogBuilder;
import com.sap.mobile.hcm.hrapprovals.adapters.CheckableTimeSheetDailyListAdapter;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetDailyListAdapter;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetDailyListItem;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetDailyView;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetRejectionReason;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.adapters.CheckableCompoundListAdapter;
import com.sap.mobile.meps.core.adapters.CompoundListItemAdapter;
import com.sap.mobile.meps.core.adapters.IListItem;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityRequestStatus;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.ICollectionChangedHandler;
import com.sap.mobile.meps.core.data.IEntityCustomRequestHandler;
import com.sap.mobile.meps.core.data.IEntityQueryHandler;
import com.sap.mobile.meps.core.data.RequestBase;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.EntityBase;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.FilterBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own query, click, item-checked, dialog and custom-request callback, so every handler
 * below runs on this single instance and shares its fields.
 */
public class EditableTimeSheetDailyListActivity extends HRApprovalsActivityBase<TimeSheetDailyListActivity.Parameters>
                                           implements IEntityQueryHandler, 
                                                      View.OnClickListener,
                                                      CheckableCompoundListAdapter.OnItemCheckedListener,
                                                      DialogInterface.OnClickListener,
                                                      IEntityCustomRequestHandler
{
    /**
     * Compound adapter that holds the pending and processed section adapters; selection state for
     * approve and reject is read from it.
     */
    private CheckableCompoundListAdapter<CompoundListItemAdapter> adapter;
    /**
     * Pending section, created lazily by createAdapter and always kept at position 0 of the
     * compound adapter's section list.
     */
    private CheckableTimeSheetDailyListAdapter pendingAdapter;	
    private CompoundListItemAdapter processedAdapter;
    /**
     * True from the start of refresh until the last query result or a STOP error; while true,
     * further refresh calls do nothing.
     */
    private boolean isRefreshing = false;
    private TextView emptyView = null;
    private ListView mainList = null;
	private Button prevButton = null;
	private Button nextButton = null;
	private Button approveButton = null;
	private Button rejectButton = null;
	private List<TimeSheetRejectionReason> rejectionReasonList = null;
	private AlertDialog approveConfDialog = null;
	private AlertDialog rejectionReasonDialog = null;
	/**
	 * Index into rejectionReasonList chosen in the rejection dialog; -1 means there is nothing to
	 * reject with.
	 */
	private int selRejReasonIndex = -1;
	/**
	 * Set by processActions and combined with the checked state in onItemChecked to enable the
	 * approve button.
	 */
	private boolean approveActionExists = false;
	private boolean rejectActionExists = false;
	
	/**
	 * Entries of the currently shown day, kept so findTimeSheetEntryById can map a list item id
	 * back to its entity.
	 */
	private List<TimeSheetDailyView> data = null;
	
	private String employeeNumber = null;
	private Date currentDate = null;
	
    @Override
    protected void onCreateOnAppConsistent(Bundle savedInstanceState) 
    {
        super.onCreateOnAppConsistent(savedInstanceState);

        //initialize layout file
        setContentView(R.layout.editable_time_sheet_daily_list_screen);
        
        //find and cache UI elements
        setupScreen();

        // Must run before refresh, because the query filter is built from employeeNumber and
        // currentDate.
        setupParameters();
		
        getRejectionReasonsFromCache();

        //refresh view
        boolean viewByMonth = ((HRApprovalsPreferences)AppContext.getPreferences()).isViewByMonth();
        // The view-by-month preference is passed as the fromServer argument, so when it is true
        // the query bypasses the cache.
        refresh(viewByMonth);
    }

    private void setupParameters()
    {
    	// Resolved only once. If the calendar item is not in the cache, employeeNumber and
    	// currentDate stay null and the title and date label are left unset.
    	if (employeeNumber == null)
    	{
	    	TimeSheetDailyListActivity.Parameters parameters = getParameter();

	        EntityQuery query = new EntityQuery(EntityDescriptor.createForCollectionItem("TimeSheetCalendarViewCollection", parameters.getTimeSheetCalendarCollItemId(), TimeSheetCalendar.class),
					        					EntityQueryOptions.Default);
	        
			EntityManager entityManager = EntityManager.getInstance();
			TimeSheetCalendar cal = (TimeSheetCalendar)entityManager.queryFirstFromCache(query);
			
			if (cal !=  null)
			{
				employeeNumber = cal.getEmployeeNumber();
				setTitle(parameters.getEmployeeName());
				setDate(cal.getStartDate());
			}
    	}
    }

    private void setupFooter()
    {
      	// The footer is inflated without a parent and added through the base class; findViewById
      	// can locate its buttons only after it has been added.
      	View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         		 ViewGroup.LayoutParams.MATCH_PARENT);
    	approveRejectFooter.setLayoutParams(lp);
    	addViewToFooter(approveRejectFooter);
    	setFooterVisible(true);
    	
    	approveButton = (Button)findViewById(R.id.approve_button);
    	approveButton.setOnClickListener(this);
    	rejectButton = (Button)findViewById(R.id.reject_button);
    	rejectButton.setOnClickListener(this);
    }

	/*
	 * Reads rejection reason entities from data cache.
	 */
    private void getRejectionReasonsFromCache() 
	{
		// Going by the argument order used in refresh (bypass cache, cache result, pessimistic
		// sync), this reads from the cache without going to the server.
		EntityQueryOptions options = new EntityQueryOptions(false, false, false);     				
	       
	    DataCollection rejectionReasonCollection;
	    
	    EntityManager entityManager = EntityManager.getInstance();
        rejectionReasonCollection = (DataCollection)entityManager.queryFirstFromCache(new EntityQuery(EntityDescriptor.createForCollection("TimeSheetRejectionReasonsCollection", "", TimeSheetRejectionReason.class), options));
        // The reasons are loaded once per screen; the rejection dialog lists them in this order,
        // and selRejReasonIndex indexes into this list.
        rejectionReasonList = rejectionReasonCollection.getItems();
	}

    private void setDate(Date date)
    {
    	// The label is formatted and set only when the date actually changes, so setting the same
    	// day twice does nothing.
    	if (currentDate == null || !currentDate.equals(date))
    	{
    		currentDate = date;
    		String dateStr = CustomDateFormatter.getDefaultDaySpelledDateFormatter().format(currentDate);
    		TextView tv = (TextView)findViewById(R.id.current_day_label);
            tv.setText(dateStr);
    	}
    }
    
    private void setupScreen()
    {
    	setTitleIcon(R.drawable.launcher_ab);
		emptyView = (TextView)findViewById(R.id.time_sheet_daily_empty_label);

	    mainList = (ListView)findViewById(R.id.time_sheet_daily_list);
	    mainList.setItemsCanFocus(false);
	    // The empty label is hidden here and attached only after updateList has filled the list,
	    // so it does not flash while data loads.
	    mainList.setEmptyView(null);
  	  	
	    /*
	     * Single choice selection mode: one entry is approved or rejected at a time.
	     */
	    mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        
	    createAdapter();
  	  	// Automatic notification is off, so the many adds in updateList cause no redraw until the
  	  	// single notifyDataSetChanged at its end.
  	  	adapter.setNotifyOnChange(false);
  	  	adapter.setOnItemCheckedListener(this);
  	    mainList.setAdapter(adapter);

  	    prevButton = (Button)findViewById(R.id.previous_day_button);
        prevButton.setOnClickListener(this);
        nextButton = (Button)findViewById(R.id.next_day_button);
        nextButton.setOnClickListener(this);

    	setupFooter();
    }

    private void createAdapter()
    {
        // Sends each item to a section. A section adapter is rebuilt whenever it is no longer in
        // getAdapters(). Pending is inserted at index 0; processed goes to index 1 if any section
        // exists, otherwise 0. Example: a processed item first gets index 0, and a later pending
        // item inserted at 0 pushes it to 1.
        adapter = new CheckableCompoundListAdapter<CompoundListItemAdapter>(EditableTimeSheetDailyListActivity.this, mainList)
        {
            @Override
            public CompoundListItemAdapter selectOrCreateAdapterForNewName(IListItem listItem)
            {
            	TimeSheetDailyListItem item = (TimeSheetDailyListItem)listItem;
            	CompoundListItemAdapter adapter;
            	
            	if (item.isPendingItem())
            	{
            		if (pendingAdapter == null || 
            				!getAdapters().contains(pendingAdapter))
            		{
            			// The pending section receives the compound adapter so its rows can take
            			// part in the compound adapter's checked state.
            			pendingAdapter = 
            					new CheckableTimeSheetDailyListAdapter(EditableTimeSheetDailyListActivity.this, 
            															EditableTimeSheetDailyListActivity.this.adapter, 
            															EditableTimeSheetDailyListActivity.this.getResources().getString(R.string.time_sheet_daily_pending_entries));
			                
			            getAdapters().add(0, pendingAdapter);
            		}
            		adapter = pendingAdapter;
            	}
            	else
            	{
            		if (processedAdapter == null || 
            			!getAdapters().contains(processedAdapter))
            		{
            			processedAdapter = 
            					new TimeSheetDailyListAdapter(EditableTimeSheetDailyListActivity.this, 
			            									  EditableTimeSheetDailyListActivity.this.getResources().getString(R.string.time_sheet_daily_processed_entries));
			            //keep pending entries on the first place
            			int insertIndex = getAdapters().isEmpty() ? 0 : 1;
			            getAdapters().add(insertIndex, processedAdapter);
            		}            		
            		adapter = processedAdapter;
            	}      	
            	
            	return adapter;
            }
        };
	}

    @Override
    protected void refresh(boolean fromServer) 
    {
    	// Call query only if there is not currently a running one.
    	if (!isRefreshing)
    	{
        	// Hides the empty label during loading; updateList attaches it again once rows exist.
        	mainList.setEmptyView(null);
			showWaitingDialog(R.string.progress_dlg_loading);

			// Set before the query is issued, so clicks on the previous and next buttons during
			// loading only change the date label and start no second query.
			isRefreshing = true;
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer /* bypassCache */,
                                                            		   true /* cache result */,
                                                            		   false /* pessimistic sync */);
					
            // Build filter parameter for this activity's querying collection
            FilterBuilder filter = new FilterBuilder();
            // Restricts the daily view to the resolved employee and the currently shown calendar
            // day.
            filter.addFilterParameterEQ("EmployeeNumber", employeeNumber);
   			filter.addFilterParameterEQ("CalendarDay", FilterBuilder.toFilterDate(currentDate));

            EntityQuery eq = new EntityQuery(EntityDescriptor.createForCollection("TimeSheetDailyViewCollection",
            																	  filter.toString(), 
            																	  TimeSheetDailyView.class),
                                               normalOptions);
            
            // Chains the action collection onto the same request, so entityQuerySuccess receives
            // both collections and isLast marks the final result.
            eq = eq.addNext(EntityDescriptor.createForCollection("ActionCollection",
					  "",
					  Action.class), 			
					  EntityQueryOptions.Default);

			
			EntityManager manager = EntityManager.getInstance();
			manager.query(eq, this);
    	}
    }

    private void updateList(DataCollection dayDataColl) 
    {
    	// The previous day's rows are dropped before the new collection is added; sections are
    	// recreated on demand by selectOrCreateAdapterForNewName.
    	adapter.clear();
    	
    	data = dayDataColl.getItems();
    	
    	for (TimeSheetDailyView dayData : data) 
    	{
    		boolean doneInOffline = false;
    		boolean isPendingItem = false;
        	int iconId = 0; 
        	String itemId = dayData.getCollectionItemId();
			TimeSheetDailyListItem item = new TimeSheetDailyListItem();
			
    		item.setTopLabelText(dayData.getTaskDescription());

    		String hours = 
    				getResources().getString(R.string.time_sheet_daily_recorded_hours, 
    										 dayData.getRecordedHours());
			
			item.setBottomRightLabelText(hours);
			item.setBottomRightTextColor(getResources().getColor(R.color.time_sheet_daily_recorded_hours));

			// In offline mode, the locally recorded decisions replace the server status shown for
			// an entry.
			if (AppContext.offlineMode)
			{
				/*
				 * A full day approved/rejected state overrides the entry state,
				 * except for the states 0, 3 and 4.
				 */
				int dayState = OfflineChanges.getInstance().getFullDayApprovedOrRejectedState(employeeNumber, 
						  																currentDate);
				
				int entryState = OfflineChanges.getInstance().getTimeSheetEntryState(itemId);
				
				if (dayState != TimeSheetCalendar.INTACT_IN_OFFLINE &&
					dayState != TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM &&
					dayState != TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM )
				{
					// Example: if the day state is APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM, each
					// entry keeps its own recorded state. Any other non-intact day state is
					// applied to every entry of that day.
					entryState = dayState;
				}

				if (entryState != TimeSheetDailyView.INTACT_IN_OFFLINE)
				{
					doneInOffline = true;
					
					item.setBottomLeftLabelText(getStringByOfflineState(entryState));
					item.setBottomLeftTextColor(getColorByState(entryState));
					iconId = getIconByState(entryState);
					// An entry already decided offline is never pending, so it lands in the
					// processed section and cannot be checked again.
					isPendingItem = false;
				}
			}
			
			// Falls back to the server's processing status and pending flag when nothing was
			// recorded offline for this entry.
			if (!doneInOffline)
			{
    			item.setBottomLeftLabelText(dayData.getProcessingStatusDescription());
    			item.setBottomLeftTextColor(getColorByState(dayData.getProcessingStatusCode()));
    			iconId = getIconByState(dayData.getProcessingStatusCode());
    			isPendingItem = dayData.isProcessingStatusPending();
    		}
        	
    		// A zero id means no icon, for example for entries released for approval.
    		if (iconId != 0)
    		{
    			Bitmap bmp = BitmapFactory.decodeResource(getResources(), iconId);
            item.setLeftIcon(bmp);
    		}
        	
        	item.setIsPendingItem(isPendingItem);
        	item.setItemId(itemId);

        	adapter.add(item);
    	}
    	
    	adapter.notifyDataSetChanged();

        mainList.setEmptyView(emptyView);
    }
    
    /**
     * Returns null for any state other than the two offline approve and reject values.
     */
    private String getStringByOfflineState(Integer state)
	{
		String retVal = null;
		
		switch (state)
		{
		case TimeSheetDailyView.APPROVED_IN_OFFLINE:
			retVal = getString(R.string.time_sheet_daily_approved_offline);			
			break;
		case TimeSheetDailyView.REJECTED_IN_OFFLINE:
			retVal = getString(R.string.time_sheet_daily_rejected_offline);			
			break;
		}
		
		return retVal;
	}
    
    /**
     * Constants from two classes share these switch cases, so the language requires their values
     * to be distinct. Any state not listed falls back to the unknown-status color.
     */
    private int getColorByState(int state)
    {
    	int colorId = R.color.time_sheet_daily_status_unknown;
    	
    	switch (state)
    	{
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
     * Only approved and rejected states get an icon; every other state returns 0, which updateList
     * treats as no icon.
     */
    private int getIconByState(int state)
    {
    	int imageId = 0;
    	
    	switch (state)
    	{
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
        // The base class decides whether the chain stops. When it continues, a later success with
        // isLast clears the flag instead.
        EntityManager.ProcessCode code = super.entityQueryError(id, errorType, errorStr, isLast);
        // A chain that stops on the error never reaches the last result that clears the flag.
        if (code == EntityManager.ProcessCode.STOP) {
            isRefreshing = false;
        }
        return code;
    }

    @Override
    public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast, boolean isFromCache)
    {
		// Results are routed by collection id; entities of any other collection or type are
		// ignored apart from the isLast handling.
		EntityDescriptor.EntityType entityType = id.getEntityType();
		String collectionId = id.getCollectionId();

		if (entityType == EntityDescriptor.EntityType.Collection)
		{
			if (collectionId.equals("TimeSheetDailyViewCollection")) 
			{
           		updateList((DataCollection)entity);
           	} 
			else if (collectionId.equals("ActionCollection")) 
           	{
           		processActions((DataCollection)entity);
           	}
        }

		if (isLast)
        {
			// The waiting dialog and the refresh flag are cleared only with the final result of
			// the chain, not with each collection.
			dismissWaitingDialog();
            isRefreshing = false;
        }
        
        return true;
    }

	@Override
	public void onClick(View v) 
	{
		// Each click builds a new dialog and stores it in a field, so the dialog handler's
		// identity check compares against the most recently shown dialog.
		if (approveButton == v)
		{
			createActionConfDialog().show();
		}
		else if (rejectButton == v)
		{
			createRejectionReasonDialog().show();
		}
		else
		{
			int days = 0;
			
			if (v == prevButton)
			{
				days = -1;
			}
			else if (v == nextButton)
			{
				days = 1;
			}
			
			if (days != 0)
			{
				// Calendar arithmetic handles month and year boundaries; for example, stepping
				// forward from January 31 gives February 1.
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDate);
				cal.add(Calendar.DATE, days);
				setDate(cal.getTime());

				boolean viewByMonth = ((HRApprovalsPreferences)AppContext.getPreferences()).isViewByMonth();
				// The new day is loaded through the same refresh path, which is ignored while a
				// previous query is still running.
				refresh(viewByMonth);
			}
		}
	}
	
 	private AlertDialog createRejectionReasonDialog()
	{
	    //Initialize the dialog builder
        MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);

        dialogBuilder.setTitle(R.string.rejection_reason_dialog_title);
        
        // Labels are copied in list order, so a dialog index maps directly to a position in
        // rejectionReasonList.
        CharSequence items[] = new CharSequence[rejectionReasonList.size()];
		
		int i = 0;
		
		while (i < rejectionReasonList.size())
	    {
		    items[i] = rejectionReasonList.get(i).getReasonDesc();
		    ++i;
	    }

		/*
		 * Select first item if there is at least one.
		 */
		selRejReasonIndex = items.length > 0 ? 0 : -1;
	    
	    // The preselected index 0 matches the value set just above, so confirming without tapping
	    // uses the first reason.
	    dialogBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() 
	    {
			@Override
			public void onClick(DialogInterface dialog, int index)
			{
				selRejReasonIndex = index;  				
			}
		});
        
        // The negative button's handler is this activity; its DialogInterface onClick performs the
        // rejection. The positive button has no listener.
        dialogBuilder.setNegativeButton(R.string.rejection_reason_dialog_negative_button_text, this);

        dialogBuilder.setCancelable(true);

        dialogBuilder.setPositiveButton(R.string.rejection_reason_dialog_positive_button_text, null);

        rejectionReasonDialog = dialogBuilder.create();
        
		return rejectionReasonDialog;
	}
	
 	private AlertDialog createActionConfDialog()
	{
	    //Initialize the dialog builder
        MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);

        dialogBuilder.setTitle(R.string.approve_confirmation_dialog_title);
        dialogBuilder.setMessage(R.string.approve_confirmation_dialog_msg );
        
        // As with the rejection dialog, only the negative button is wired to this activity's
        // handler, which sends the approval.
        dialogBuilder.setNegativeButton(R.string.approve_confirmation_dialog_negative_button_text, this);

        dialogBuilder.setCancelable(true);

        dialogBuilder.setPositiveButton(R.string.approve_confirmation_dialog_positive_button_text, null);

        approveConfDialog = dialogBuilder.create();
        
		return approveConfDialog;
	}
	
	private void processActions(DataCollection actions)
	{
		// The flags are reset first, so actions missing from a new result leave approve or reject
		// unavailable. Buttons change state only on the next onItemChecked.
		List<Action> actionList = actions.getItems();

		approveActionExists = false;
		rejectActionExists = false;
		
		for (Action action : actionList)
		{
			if ("TimeSheetDailyViewCollection".equals(action.getEntitySetName()))
			{
				if ("PREPARE_APPROVE".equals(action.getAction()))
				{
					approveActionExists = true;
					// The matching Action is kept on the button's tag, and the dialog handler
					// later reads it back as the request template.
					approveButton.setTag(action);
				}
				else if ("PREPARE_REJECT".equals(action.getAction()))
				{
					rejectActionExists = true;
					rejectButton.setTag(action);
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int index) 
	{
		// The dialog is identified by reference; the clicked button index is not examined.
		if (dialog == approveConfDialog)
		{
			// indexOfValue finds the first true entry and keyAt turns it into a list position.
			// Example: states {2:false, 5:true} give index 1 and position 5. An item must be
			// checked, which onItemChecked enforces by enabling the buttons only then.
			SparseBooleanArray checkedPos = adapter.getCheckedStates();
  	  	  	int checkedItemPos = checkedPos.indexOfValue(true);
  	  	  	TimeSheetDailyListItem selectedItem = 
  	  	  		(TimeSheetDailyListItem)adapter.getListItem(checkedPos.keyAt(checkedItemPos));

			Action triggeredAction = (Action)approveButton.getTag();
			
			// Clears any reason on the shared Action object so the approval request carries none.
			triggeredAction.setRejectionReason(null);
        	
      		String selectedId = selectedItem.getItemId();
      		
      		// Recording the entry and day states lets updateList and other screens show the
      		// decision before the server confirms it.
      		if (AppContext.offlineMode)
      		{
      			/*
      			 * Remember the approved state of the entry and of the whole day.
      			 */
      			OfflineChanges.getInstance().putTimeSheetEntryState(selectedId, TimeSheetDailyView.APPROVED_IN_OFFLINE);

      			OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, 
      					  													 currentDate, 
      					  													 TimeSheetCalendar.APPROVED_IN_OFFLINE_BY_TIME_SHEET_ITEM);
     		}
			
			// The request is built from the entity in data, found by the selected row's id.
			ActionRequest actionRequest = new ActionRequest(findTimeSheetEntryById(selectedId), triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
			
			showWaitingDialog(R.string.action_process_dlg_title);
		}
		else if (dialog == rejectionReasonDialog)
		{
			// With no rejection reasons loaded the index is -1, and the click sends nothing.
			if (selRejReasonIndex != -1)
			{
				TimeSheetDailyListItem selectedItem = getSelectedListItem();

				Action triggeredAction = (Action)rejectButton.getTag();
				
				// The reason code is taken from the same list position that was shown in the
				// dialog.
				triggeredAction.setRejectionReason(rejectionReasonList.get(selRejReasonIndex).getReasonCode());
	        	
          		String selectedId = selectedItem.getItemId();

          		if (AppContext.offlineMode)
          		{
          			/*
          			 * Remember the rejected state of the entry and of the whole day.
          			 */
          			OfflineChanges.getInstance().putTimeSheetEntryState(selectedId, TimeSheetDailyView.REJECTED_IN_OFFLINE);

        			OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, 
																				 currentDate, 
																				 TimeSheetCalendar.REJECTED_IN_OFFLINE_BY_TIME_SHEET_ITEM);
        		}        		
				
				ActionRequest actionRequest = new ActionRequest(findTimeSheetEntryById(selectedId), triggeredAction);
				
				EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
				
				showWaitingDialog(R.string.action_process_dlg_title);
				
				// Reset so the next rejection dialog starts from its own default.
				selRejReasonIndex = -1;
			}
		}
	}

	/**
	 * Linear search over the loaded day; the first match wins, and null is returned when the id is
	 * not present.
	 */
	private TimeSheetDailyView findTimeSheetEntryById(String itemId)
	{
		TimeSheetDailyView entry = null;
		
		for (TimeSheetDailyView tmpEntry : data)
		{
			String tmpId = tmpEntry.getCollectionItemId();
			
			if (itemId.equals(tmpId))
			{
				entry = tmpEntry;
				break;
			}
		}
		
		return entry;
	}
	
	/**
	 * Same checked-position lookup as the approve path: the first checked entry's key is its list
	 * position.
	 */
	private TimeSheetDailyListItem getSelectedListItem()
	{
		SparseBooleanArray checkedPos = adapter.getCheckedStates();
	  	int checkedItemPos = checkedPos.indexOfValue(true);
	  	
	  	return (TimeSheetDailyListItem)adapter.getListItem(checkedPos.keyAt(checkedItemPos));	  	
	}
	
	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) 
	{
		dismissWaitingDialog();
		
		ActionRequest req = (ActionRequest)request;
		
		// Clears the cached collections this decision affects, so their screens load fresh data
		// the next time they open.
		CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
		CacheHandler.removeCollectionItems("ItemCountCollection", false);
		// Notifies listeners of the employee list collection with a DELETED change and no specific
		// item.
		handleItemUpdate((TimeSheetDailyView)req.getItem());
		
		Toast toast = Toast.makeText(getApplicationContext(), 
			   						 getResources().getString(R.string.successful_action_msg),
			   						Toast.LENGTH_SHORT);
    	
        toast.show();

        /*
		 * Close this activity
		 */
		finish();
	}

	private void handleItemUpdate(TimeSheetDailyView timeSheet)
	{
        //Remove the item from the employee list collection (TimeSheetEmployeeListViewCollection)			
        EntityManager.getInstance().fireCollectionChanged("TimeSheetEmployeeListViewCollection", null, 
        			  									ICollectionChangedHandler.ActionType.DELETED);
	}
	
    @Override
    public void onItemChecked()
    {
    	boolean isEnabled = adapter.isAnyItemChecked();

    	// Example: when no PREPARE_APPROVE action was returned, approve stays disabled even with
    	// an item checked.
    	approveButton.setEnabled(approveActionExists && isEnabled);
    	rejectButton.setEnabled(rejectActionExists && isEnabled);
        
    }
	
}
