/*
 * Lists the time sheets waiting for approval, grouped by calendar period or by employee name, and
 * lets the user approve or reject one selected time sheet. refresh chains three queries: the time
 * sheet list filtered by week or month, the actions, and the rejection reasons. entityQuerySuccess
 * hands each result to updateList, processActions or processRejectionReasons, and the result
 * marked isLast ends the loading state. Selection changes in the per-group sub-adapters show or
 * hide the approve/reject footer. The footer buttons open dialogs whose handler builds an
 * ActionRequest from the Action kept in the button's tag. A successful request clears the cached
 * time sheet collections, reloads from the server and fires a DELETED change event; in offline
 * mode it also marks every day of the period as approved or rejected.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.view.MAFDialogBuilder;
import com.sap.mobile.hcm.hrapprovals.adapters.ITimeSheetEmployeeListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetEmployeeListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetEmployeeListItemAdapter;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetEmployee;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetRejectionReason;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.adapters.CompoundListAdapter;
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
import com.sap.mobile.meps.core.dialogs.ItemPickerDialog;
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.DataEntriesComparator;
import com.sap.mobile.meps.core.util.DateAndTime;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Activity represents the view showing a time sheet related notifications
 * list items.
 */
public class TimeSheetEmployeeListActivity extends HRApprovalsActivityBase<Void> implements IEntityQueryHandler,
                    AdapterView.OnItemClickListener, View.OnClickListener, IEntityCustomRequestHandler,
                    ICollectionChangedHandler, ListItemAdapter.OnSelectionChangedListener, DialogInterface.OnClickListener{
    
    /**
     * The same interval name is started both in refresh and in the dialog click handler. It is
     * stopped when the query chain ends or when a custom request succeeds.
     */
    private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
    /**
     * Interaction step labels for the performance agent: one covers loading the list, the other
     * covers sending an approval or rejection.
     */
    private static final String SCREEN_LOADING_INTERACTION_STEP = "Time sheet employee loading";
    private static final String APPROVE_REJECT_INTERACTION_STEP = "Approve / reject";
    
    private ListView mainList = null;
    /**
     * The compound adapter holds one TimeSheetEmployeeListItemAdapter per group. createAdapter
     * builds a new one whenever the grouping changes.
     */
    private CompoundListAdapter<TimeSheetEmployeeListItemAdapter> adapter = null;
    /**
     * Holds the sorted entities of the last list result, and findTimeSheetRequestById looks
     * selected items up in it by collection item id. It stays null until the first list result
     * arrives.
     */
    private List<TimeSheetEmployee> timeSheetList = null;
    /**
     * The reject dialog lists these reasons in this order, so the chosen index also selects the
     * reason code sent with the request.
     */
    private List<TimeSheetRejectionReason> rejectionReasonList = null;
    /**
     * Holds the actions of the last ActionCollection result. Only entries whose entity set is the
     * time sheet list collection affect the buttons.
     */
    private List<Action> actionList = null;

    private boolean isRefreshing = false; //true when app is refreshing data    
    /**
     * processActions sets these flags when the server offers PREPARE_APPROVE or PREPARE_REJECT for
     * the list collection. onSelectionChanged enables each button from its flag.
     */
    private boolean approveActionExists = false;
    private boolean rejectActionExists = false;
    private boolean repeatRefresh;


    private Button approveButton = null;
    private Button rejectButton = null;
    private int groupByIndex = 0; //0 - by period, 1 - by employee
    /**
     * The dialog objects are kept so the shared DialogInterface click handler can tell, by
     * identity, which dialog fired.
     */
    private AlertDialog approveConfDialog = null;
    private AlertDialog rejectionReasonDialog = null;
    /**
     * This is an index into rejectionReasonList for the checked reason. It is -1 when no reasons
     * are loaded, and the reject branch of the dialog handler then returns without sending
     * anything.
     */
    private int selRejReasonIndex;
    /**
     * refresh reads this value from preferences. onItemClick also uses it to choose between the
     * monthly and the weekly detail screen.
     */
    private boolean viewByMonth;
    
    
    @Override
    protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
        super.onCreateOnAppConsistent(savedInstanceState);
        // The grouping must be read before setupScreen, because createAdapter switches on
        // groupByIndex.
        groupByIndex = ((HRApprovalsPreferences)AppContext.getPreferences()).isGroupByPeriod() ? 0 : 1;
        setContentView(R.layout.time_sheet_employee_list_screen);
        // setupScreen builds the adapter here, so onResumeOnAppConsistent can ask it for the
        // selected items.
        setupScreen();
        setupFooter();
    }

    @Override
    protected void onResumeOnAppConsistent() {
    	super.onResumeOnAppConsistent();        	
        // The inherited refreshOnPostResume flag is passed as fromServer. onCollectionChanged sets
        // that flag through setRefreshOnPostResume.
        refresh(refreshOnPostResume);
        
        // Restores the footer from the selection still held by the adapter when the screen comes
        // back, until the reload fills the list anew.
        if(adapter.getSelectedItems()!=null&&adapter.getSelectedItems().size()>0){
        	setFooterVisible(true);
        } else {
        	setFooterVisible(false);
        }

    }
    

    @Override
    protected void refresh(boolean fromServer){
    	// A refresh requested while another is still running is dropped, not queued; the flag is
    	// cleared by the isLast callback in entityQuerySuccess, or by an error that stops the chain.
    	if(!isRefreshing){
    		AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
    		AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);    		
    		showWaitingDialog(R.string.progress_dlg_loading);
    		isRefreshing = true;  	
    		

            // The list query uses normalOptions, while the action and rejection reason queries use
            // persistOptions. The two option sets differ only in their third flag.
            final EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
            final EntityQueryOptions persistOptions = new EntityQueryOptions(fromServer, true, true);

            viewByMonth = ((HRApprovalsPreferences)AppContext.getPreferences()).isViewByMonth();
            FilterBuilder filter = new FilterBuilder();
            // The filter value is "M" for monthly periods and "W" for weekly periods, following
            // the view-by-month preference.
            filter.addFilterParameterEQ("CalendarPeriod", viewByMonth ? "M" : "W");
            // All three queries go out as one chain with this activity as the handler. Each result
            // comes back through entityQuerySuccess in turn, and the final one has isLast set.
            EntityManager.getInstance().query(
            		new EntityQuery(
                                EntityDescriptor.createForCollection
                                ("TimeSheetEmployeeListViewCollection",
                                        filter.toString(),TimeSheetEmployee.class), normalOptions)
                    .addNext(EntityDescriptor.createForCollection(
                        "ActionCollection",
                        "", Action.class), persistOptions).addNext(
                            EntityDescriptor.createForCollection(
                        "TimeSheetRejectionReasonsCollection", "",
                        TimeSheetRejectionReason.class), persistOptions),this);
    	}
    }
    

    /**
     * Update fragment header with time sheet employee notifications count
     */
    private void updateHeader(int count) {
    	((Workspace)AppContext.getWorkspace()).setTimeSheetCount(count);
        // The count is formatted into the title string resource, so 5 time sheets produce a title
        // built with 5.
        String titleStr = getResources().getString(R.string.time_sheet_employee_list_title, count);
        setTitle(titleStr);      
     }

    private void setupFooter(){
        View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
        
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        approveRejectFooter.setLayoutParams(lp);
        
        addViewToFooter(approveRejectFooter);
        // The footer stays hidden until onSelectionChanged sees a selection that contains a
        // released time sheet.
        setFooterVisible(false);
        // The buttons are looked up only after addViewToFooter, because they belong to the footer
        // layout that was just inflated.
        approveButton = (Button)findViewById(R.id.approve_button);
        approveButton.setOnClickListener(this);
        rejectButton = (Button)findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(this);
    }
    
    private void setupScreen() {
    	setTitleIcon(R.drawable.launcher_ab);
        
        // Until the query returns, the title shows the count the workspace kept from the previous
        // load.
        updateHeader(((Workspace)AppContext.getWorkspace()).getTimeSheetCount());

        mainList = (ListView)findViewById(R.id.time_sheet_employee_list);
        mainList.setItemsCanFocus(false);
        mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mainList.setOnItemClickListener(this);
        mainList.setCacheColorHint(Color.TRANSPARENT);
        
        createAdapter();

     }

    /**
     * Each added item goes into a sub-adapter chosen by selectOrCreateAdapterForNewName. The first
     * sub-adapter whose key matches is reused; if none matches, a new one is created, starting
     * with that item. Each new sub-adapter allows a single selection and reports changes both to
     * this activity and to the compound adapter. The list view is rebound to the new adapter.
     */
    private void createAdapter(){
        switch(groupByIndex){
        case 0://by period
            adapter = new CompoundListAdapter<TimeSheetEmployeeListItemAdapter>(this){
                @Override
                public TimeSheetEmployeeListItemAdapter selectOrCreateAdapterForNewName(IListItem listItem) {
                    // Grouping by period uses the period text in the middle label as the key. Two
                    // items with the same period text end up in one sub-adapter, and a new period
                    // text opens a new group.
                    String actualPeriod = ((TimeSheetEmployeeListItem)listItem).getMiddleLabelText();
                    for(TimeSheetEmployeeListItemAdapter subAdapter : getAdapters())    {
                        if(actualPeriod.equals(subAdapter.getActualPeriod())) {
                            return subAdapter;
                        }
                    }
                    TimeSheetEmployeeListItemAdapter newAdapter =
                            new TimeSheetEmployeeListItemAdapter(TimeSheetEmployeeListActivity.getTopActivityContext(), (TimeSheetEmployeeListItem)listItem,true);
                    getAdapters().add(newAdapter);
                    newAdapter.setSelectionMode(ListItemAdapter.SelectionMode.SINGLE);
                    newAdapter.setOnSelectionChangedListener(TimeSheetEmployeeListActivity.this);
                    newAdapter.setNotifyOnChange(false);
                    newAdapter.setOnCompoundSelectionChangedListener(TimeSheetEmployeeListActivity.this.adapter);
                    return newAdapter;
                }
            };
            break;
        case 1://by employee name
            adapter = new CompoundListAdapter<TimeSheetEmployeeListItemAdapter>(this){
                @Override
                public TimeSheetEmployeeListItemAdapter selectOrCreateAdapterForNewName(IListItem listItem) {
                    // Grouping by employee uses the employee name in the top label as the key, so
                    // all time sheets of one employee share a sub-adapter.
                    String employeeName = ((TimeSheetEmployeeListItem)listItem).getTopLabelText();
                    for(TimeSheetEmployeeListItemAdapter subAdapter : getAdapters())    {
                        if(employeeName.equals(subAdapter.getEmployeeName())) {
                            return subAdapter;
                        }
                    }
                    TimeSheetEmployeeListItemAdapter newAdapter =
                            new TimeSheetEmployeeListItemAdapter(TimeSheetEmployeeListActivity.getTopActivityContext(), (TimeSheetEmployeeListItem)listItem,false);
                    getAdapters().add(newAdapter);
                    newAdapter.setSelectionMode(ListItemAdapter.SelectionMode.SINGLE);
                    newAdapter.setOnSelectionChangedListener(TimeSheetEmployeeListActivity.this);
                    newAdapter.setNotifyOnChange(false);
                    newAdapter.setOnCompoundSelectionChangedListener(TimeSheetEmployeeListActivity.this.adapter);
                    return newAdapter;
                }
            };
            break;
        }
        // Change notifications are deferred while items are added; fillAdapter sends a single
        // notifyDataSetChanged once the list is complete.
        adapter.setNotifyOnChange(false);   
        mainList.setAdapter(adapter);
    }

    private void updateList(final DataCollection timeSheetEmployees) {
        adapter.clear(); //empty recent list
        /**Keep the list to look up items by id */
        timeSheetList = timeSheetEmployees.getItems();
        // The header and the workspace count take the size of the full result, before any
        // grouping.
        updateHeader(timeSheetList.size());
        sortAndFillAdapter();
    }

    /**
     * The sort order matches the grouping, so items of one group sit next to each other when they
     * reach the sub-adapters. When grouping by period, a later StartDate comes first and names
     * within a period run A to Z, for example Adams before Baker. When grouping by employee, names
     * come first and each employee's newest period leads.
     */
    private void sortAndFillAdapter() {
        DataEntriesComparator<TimeSheetEmployee> comparator = new DataEntriesComparator<TimeSheetEmployee>();
        boolean groupByPeriod = ((HRApprovalsPreferences)AppContext.getPreferences()).isGroupByPeriod(); 
        if(groupByPeriod){
            comparator.addSortFieldDescending("StartDate");
            comparator.addSortFieldAscending("EmployeeName");
        } else {
            comparator.addSortFieldAscending("EmployeeName");
            comparator.addSortFieldDescending("StartDate");
        }
        // The list is sorted in place, so timeSheetList keeps the displayed order that
        // findTimeSheetRequestById later walks.
        Collections.sort(timeSheetList, comparator);
        fillAdapter();
    }

    private void fillAdapter() {
        // The footer is hidden while the list is rebuilt.
        setFooterVisible(false);
        for ( TimeSheetEmployee request : timeSheetList) {
            TimeSheetEmployeeListItem item = new TimeSheetEmployeeListItem();
            item.setTopLabelText(request.getEmployeeName());
            item.setMiddleLabelText(request.getActualPeriod());
            Date dChangeDate = null;
            // In offline mode, the latest change recorded locally within the item's period takes
            // precedence. When no local change exists, the server change date is used instead.
            if(AppContext.offlineMode){
                dChangeDate = OfflineChanges.getInstance().getLastTSChangeInPeriod(request.getEmployeeNumber(),request.getStartDate(),request.getEndDate());
            }
            if(dChangeDate==null){
                dChangeDate = request.getChangeDate();
            }
            String changeDate = Converter.toStringAsDate(dChangeDate, CustomDateFormatter.getDefaultDaySpelledDateFormatter(),true);                 
            // If the date cannot be formatted, the "unknown" text is shown instead.
            if(changeDate==null){
                changeDate = getResources().getString(R.string.time_sheet_employee_change_date_unknown);
            }
            // If the formatted change date reads "00:00", the entity's change time is shown in its
            // place.
            if(changeDate.equals("00:00")){
                changeDate = Converter.toStringAsOdataTime(request.getChangeTime());
            }
            item.setBottomLeftLabelText(changeDate);
            
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.customer_history_32);
            if (icon != null) {
                item.setLeftIcon(icon);
            }

            // Only time sheets with the warning flag get the alert icon on the right.
            if(request.hasWarningFlag()){
                Bitmap warningIcon = BitmapFactory.decodeResource(getResources(), R.drawable.alert_32);
                if (warningIcon != null) {
                    item.setRightIcon(warningIcon);
                }
            }
            // The collection item id links the row back to its entity in timeSheetList. Both the
            // released check and the action request look the entity up through this id.
            item.setItemId(request.getCollectionItemId());
            item.setStartDate(request.getStartDate());
            item.setEndDate(request.getEndDate());
            item.setReleasedItem(request.getReleasedItem());
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }
            
    /**
     * Both flags are reset and then recomputed from this result alone. Only actions whose entity
     * set is the time sheet list collection count. Each matching Action is stored as the tag of
     * its button, and the dialog handler later reads it from there. When several actions match the
     * same name, the last one in the list ends up in the tag.
     */
    private void processActions(DataCollection actions){
        actionList = (List<Action>) actions.getItems();
        approveActionExists = false;
        rejectActionExists = false;
        for(Action a:actionList){
            if("TimeSheetEmployeeListViewCollection".equals(a.getEntitySetName())){
                if("PREPARE_APPROVE".equals(a.getAction()) ){
                    approveActionExists = true;
                    approveButton.setTag(a);
                } else if("PREPARE_REJECT".equals(a.getAction())){
                    rejectActionExists = true;
                    rejectButton.setTag(a);                    
                }

            }
        }
    }
    
    private void processRejectionReasons(DataCollection reasons){
        rejectionReasonList = (List<TimeSheetRejectionReason>) reasons.getItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.time_sheet_employee_list_options_menu, menu);

        // Customized the menu items
        MAFUIFactory.getInstance().customizeOptionMenu(this, this.getResources());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
         return super.onPrepareOptionsMenu(menu);
    }   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.time_sheet_employee_refresh:
        	setFooterVisible(false);
        	// Cached calendar and list items are removed and the list is reloaded with fromServer
        	// false. If a refresh is already running, this reload is dropped.
        	CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
        	CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
        	refresh(false);
            break;
        case R.id.time_sheet_employee_grouping:
            showGroupingDialog();
            break;        
        case R.id.custom:
            // The subscription lets changes made in the editable screen mark this screen for a
            // reload on resume. Shallow clones of every row are passed on, skipping rows for which
            // getListItem returns null.
            EntityManager.getInstance().subscribeForCollectionChanges("TimeSheetEmployeeListViewCollection", this);
            List<ITimeSheetEmployeeListItem> items = new ArrayList<ITimeSheetEmployeeListItem>();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getListItem(i) != null) {
                    items.add(((TimeSheetEmployeeListItem) adapter.getListItem(i)).cloneShallow());
                }
            }
            startActivity(EditableTimeSheetEmployeeListActivity.class, items, false);
            break;
        default:
        }
        // The method returns true for every menu item, including ones it does not handle.
        return true;
    }
    
    private void showGroupingDialog(){
        List<String> groupings = new ArrayList<String>();
        groupings.add(getString(R.string.preferences_employee_group_by_period));
        groupings.add(getString(R.string.preferences_employee_group_by_employee_name));
        
        ItemPickerDialog<String> itemPickerDialog = new ItemPickerDialog<String>(this, groupings);
        
        itemPickerDialog.setButtons(getString(R.string.comment_dialog_positive_button_text), getString(R.string.comment_dialog_negative_button_text));
        itemPickerDialog.setTitle(getString(R.string.preferences_employee_grouping_title));
        itemPickerDialog.setOnItemSelectedListener(new ItemPickerDialog.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(String selectedItem, int position) {
                // The choice is recognised by comparing its text with the "by period" string; any
                // other choice means grouping by employee.
                boolean groupByPeriod = selectedItem.equals(getString(R.string.preferences_employee_group_by_period));
                ((HRApprovalsPreferences)AppContext.getPreferences()).setGroupByPeriod(groupByPeriod);
                // groupByIndex is re-read from the stored preference, and the adapter is rebuilt
                // and refilled from the current timeSheetList without running a new query.
                groupByIndex = ((HRApprovalsPreferences)AppContext.getPreferences()).isGroupByPeriod() ? 0 : 1;
                createAdapter(); 
                sortAndFillAdapter();
                
            }
        }, false);

        itemPickerDialog.show(0);
        
    }
    
    @Override
    public void onCollectionChanged( String collectionId, String itemId, ICollectionChangedHandler.ActionType action) {
        // Only changes to the list collection matter here, and they just flag a reload for the
        // next resume.
        if ("TimeSheetEmployeeListViewCollection".equals(collectionId)) {    
            setRefreshOnPostResume(true);
        }
    }
    

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This ends the subscription made before opening a detail or editable screen once an
        // activity result arrives.
        EntityManager.getInstance().unsubscribeFromCollectionChanges(
                "TimeSheetEmployeeListViewCollection", this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Listen for changes of the collection while the detail screen is open
        EntityManager.getInstance().subscribeForCollectionChanges(
                "TimeSheetEmployeeListViewCollection",this);

        TimeSheetEmployeeListItem item = (TimeSheetEmployeeListItem) adapter
                .getListItem(position);

        // Monthly periods open the monthly calendar screen with the tapped item. Weekly periods
        // open the weekly list screen instead.
        if(viewByMonth){
            startActivity(TimeSheetMonthlyCalendarActivity.class, item,false);
        } else {
            if (groupByIndex == 0) {
                // When grouping by period, getItem returns the sub-adapter covering that position,
                // and its date interval is copied onto the item for the weekly screen.
                TimeSheetEmployeeListItemAdapter listItemAdapter = adapter
                        .getItem(position);
                item.setDateInterval(listItemAdapter.getDateInterval());
            } 
            startActivity(TimeSheetWeeklyListActivity.class, item,false);
        }

    }

	@Override
	public EntityManager.ProcessCode entityQueryError(EntityDescriptor id, EntityRequestStatus errorType,
			String errorStr, boolean isLast) {
		// The base class decides whether the chain continues. A STOP result clears isRefreshing so
		// that the next refresh can run.
		EntityManager.ProcessCode code = super.entityQueryError(id, errorType, errorStr, isLast);
		// A chain that stops on the error never reaches the last result that clears the flag.
		if (code == EntityManager.ProcessCode.STOP) {
			isRefreshing = false;
		}
		return code;
	}

	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity,
			boolean isLast, boolean isFromCache) {
		// Each result of the chain arrives here in turn, and the collection id selects the
		// handler. Results of any other id, or of a non-collection type, are only checked for
		// isLast.
		if(id.getEntityType() == EntityDescriptor.EntityType.Collection){
			final String collId = id.getCollectionId();
			if ( collId == "TimeSheetEmployeeListViewCollection") {
				updateList((DataCollection)entity);
			} else if ( collId == "ActionCollection") {
				processActions((DataCollection)entity);
			} else if ( collId == "TimeSheetRejectionReasonsCollection") {
				processRejectionReasons((DataCollection)entity);				
			} 
		}

		// Only the final result of the chain closes the dialog and stops the interval started in
		// refresh. If an error stops the chain first, entityQueryError clears isRefreshing.
		if(isLast){
        	dismissWaitingDialog();
        	isRefreshing = false;    	
        	AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
    		AppContext.getPerformanceAgent().stopInteractionStep();
		}
		// The method returns true for every result, whether or not it was routed.
		return true;
	}
	 @Override
	 public EntityManager.ProcessCode entityCustomRequestError(final RequestBase request, final EntityRequestStatus errorType, final String errorStr) {
	     // On a client error, the cached calendar, list and daily view items are removed, the list
	     // reloads with fromServer false and the footer is hidden. Errors of any type then go on
	     // to the base class, whose result is returned.
	     if(errorType==EntityRequestStatus.CLIENT_ERROR){
	         CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
	         CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
	         CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
	         refresh(false);
	         setFooterVisible(false);
	     }
	     return super.entityCustomRequestError(request, errorType, errorStr);
	 }


    @Override
    public void onSelectionChanged(Set<IListItem> selectedItems) {
        int selectedCount = selectedItems.size();
        // The footer is shown only when at least one selected item is released, and each button
        // is enabled at that point if the server offers its action.
        if(selectedCount > 0 && releasedItemInSelectedItems(selectedItems)){
            setFooterVisible(true);
            approveButton.setEnabled(approveActionExists);
            rejectButton.setEnabled(rejectActionExists);
        } else {
            setFooterVisible(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true as soon as one selected item's entity is released. For example, a selection of
     * one unreleased and one released time sheet returns true on the second item, while an empty
     * set returns false.
     */
    private boolean releasedItemInSelectedItems(Set<IListItem> selectedItems){
        boolean released = false;
        for(IListItem iListItem: selectedItems){
            ITimeSheetEmployeeListItem iTimeSheetEmployeeListItem = (ITimeSheetEmployeeListItem) iListItem;
            released = findTimeSheetRequestById(iTimeSheetEmployeeListItem.getItemId()).getReleasedItem();
            if(released){
                return true;
            }
        }
        return released;
    }
    
    @Override
    public void onClick(View v) {
        // Each click builds a new dialog and replaces the stored reference, and the dialog handler
        // compares against that reference.
        if(approveButton == v){
            createActionConfDialog().show();
        }else if(rejectButton == v){
           createRejectionReasonDialog().show(); 
        }
    }

    private AlertDialog createRejectionReasonDialog(){
        MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);
        dialogBuilder.setTitle(R.string.rejection_reason_dialog_title);
        // the reasons offered for choice are the ones retrieved from the server
        CharSequence[] items = new CharSequence[rejectionReasonList.size()];
                for(int i =0;i<rejectionReasonList.size();i++){
                    items[i] = rejectionReasonList.get(i).getReasonDesc();  
                }

        // The first choice is checked when the dialog opens, so the index starts at 0 to match it,
        // or at -1 when there are no choices.
        selRejReasonIndex = (items.length > 0 ? 0 : - 1);
        dialogBuilder.setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        selRejReasonIndex = index;                    
                    }
                });
        // This activity is registered as the listener of the negative button, so that button sends
        // the rejection; the positive button has no listener.
        dialogBuilder.setNegativeButton(R.string.rejection_reason_dialog_negative_button_text,this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.rejection_reason_dialog_positive_button_text,null);
        rejectionReasonDialog = dialogBuilder.create();
        return rejectionReasonDialog;
    }
    
    private AlertDialog createActionConfDialog(){
        MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance().getDialogBuilder(this);
        dialogBuilder.setTitle(R.string.approve_confirmation_dialog_title);
        
        dialogBuilder.setMessage(R.string.approve_confirmation_dialog_msg);
        // As in the rejection dialog, the negative button is wired to this activity and sends the
        // approval; the positive button has no listener.
        dialogBuilder.setNegativeButton(R.string.approve_confirmation_dialog_negative_button_text,this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.approve_confirmation_dialog_positive_button_text,null);
        approveConfDialog = dialogBuilder.create();
        return approveConfDialog;
    }
    

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int index) {
        // Sub-adapters allow a single selection, so the first element of the set is taken as the
        // chosen time sheet.
        Set<IListItem> selectedItems = adapter.getSelectedItems();
        Iterator<IListItem> iter = selectedItems.iterator();
        ITimeSheetEmployeeListItem selectedItem = null;
        if(iter.hasNext()){
            selectedItem = (ITimeSheetEmployeeListItem)  iter.next();
        }
        AppContext.getPerformanceAgent().startInteractionStep(APPROVE_REJECT_INTERACTION_STEP);
        AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
        // Approving clears any reason left on the shared Action object in the tag. Rejecting
        // writes the code of the checked reason onto it before the ActionRequest is built from it
        // and the matching entity.
        if(dialog == approveConfDialog){    
            Action triggeredAction = (Action) approveButton.getTag(); 
            triggeredAction.setRejectionReason(null);
            ActionRequest actionRequest = new ActionRequest(findTimeSheetRequestById(selectedItem.getItemId()),triggeredAction); 
            EntityManager.getInstance().sendCustomRequest(actionRequest,null, this);
            showWaitingDialog(R.string.action_process_dlg_title);
        } else if (dialog == rejectionReasonDialog){
            // With no rejection reasons loaded, nothing is sent.
            if (selRejReasonIndex == -1)
                return;
            Action triggeredAction =(Action) rejectButton.getTag();
            triggeredAction.setRejectionReason(rejectionReasonList.get(selRejReasonIndex).getReasonCode());
            ActionRequest actionRequest = new ActionRequest(findTimeSheetRequestById(selectedItem.getItemId()),triggeredAction); 
            EntityManager.getInstance().sendCustomRequest(actionRequest,null, this);
            showWaitingDialog(R.string.action_process_dlg_title);   
            // The index is reset to 0 to match the first choice, which is checked again the next
            // time the dialog is built.
            selRejReasonIndex = 0;            
        }
    }   

    /**
     * Performs a linear search of the last loaded list and returns null if no entity has the given
     * collection item id.
     */
    private TimeSheetEmployee findTimeSheetRequestById(String itemId){
        for(TimeSheetEmployee tse:timeSheetList){
            if(itemId.equals(tse.getCollectionItemId())){
                return tse;
            }
        }
        return null;
    }
    
    /**
     * Records the offline state once per day, starting at the first date and stepping one day at a
     * time up to the last. For example, a start of Monday 00:00:00.000 and an end of Sunday
     * 23:59:59.999 give seven calls, Monday through Sunday. The start date is cloned so the
     * caller's Date is not moved forward.
     */
    private void markChanges(final String employeeNumber, final Date firstMiliSecondOfPeriod, final Date lastMilliScondOfPeriod, final int state){
        Date index = (Date)firstMiliSecondOfPeriod.clone();
        while(index.getTime() <= lastMilliScondOfPeriod.getTime()){
            OfflineChanges.getInstance().putFullDayApprovedOrRejectedState(employeeNumber, index, state);
            index.setTime(index.getTime() + DateUtils.DAY_IN_MILLIS);//plus one day
        }
    }

    @Override
    public void entityCustomRequestSuccess(RequestBase request,Object result) {
        dismissWaitingDialog();
        AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
        AppContext.getPerformanceAgent().stopInteractionStep();
        
        Toast toast = Toast.makeText(getApplicationContext(), getResources()
                .getString(R.string.successful_action_msg),
                Toast.LENGTH_SHORT);
        toast.show();
        
        // The request is cast back to the ActionRequest sent from the dialog handler, which
        // carries both the Action and the entity.
        if(AppContext.offlineMode){
            //change state of days that are approved or rejected    
            ActionRequest arq = (ActionRequest)request;
            Action action = arq.getAction();
            TimeSheetEmployee item = (TimeSheetEmployee)arq.getItem();
            Date startDate = DateAndTime.setToFirstMilliOfDay(item.getStartDate());
            Date endDate = DateAndTime.setToLastMilliOfDay(item.getEndDate());
            String employeeNumber = item.getEmployeeNumber();
            int state;
            // An Action equal to the approve button's tag counts as approved; any other Action
            // counts as rejected.
            if(action.equals(approveButton.getTag())){ 
                state = TimeSheetCalendar.APPROVED_IN_OFFLINE;
            } else {
                state = TimeSheetCalendar.REJECTED_IN_OFFLINE;
            }   
            markChanges(employeeNumber, startDate, endDate, state);
        }
        setFooterVisible(false);
        // Cached items of the calendar, list and daily views are removed before reloading from the
        // server. If a load is already running, the refresh call is dropped.
        CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
        CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
        CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
        
        refresh(true);
        
        //send change event for item
        ActionRequest req = (ActionRequest) request;
        String collectionItemId = ((TimeSheetEmployee) req.getItem()).getCollectionItemId();        
        // Subscribed handlers receive a DELETED event for the processed item. If this activity is
        // still subscribed, its onCollectionChanged flags a reload on the next resume.
        EntityManager.getInstance().fireCollectionChanged(
                "TimeSheetEmployeeListViewCollection", collectionItemId,
                ICollectionChangedHandler.ActionType.DELETED);
    }   

}
