/*
 * Lists pending leave requests in a single-selection list and lets the user approve or reject the
 * selected one with a comment. refresh queues one chained query for leave type icons, leave
 * requests and actions. entityQuerySuccess receives the collections one at a time and builds the
 * icon map, the list rows and the approve/reject availability. When the last result arrives, it
 * closes the loading dialog and stops the timing. A button click opens a CommentDialog, and
 * confirming it sends an ActionRequest built from the button's Action tag and the selected
 * request. On success the row is removed, caches are evicted and other screens are notified;
 * offline, the decision is also recorded so that updateList keeps the request hidden.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.sap.mobile.hcm.hrapprovals.adapters.ILeaveRequestListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.LeaveRequestListItem;
import com.sap.mobile.hcm.hrapprovals.dialogs.CommentDialog;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.LeaveRequest;
import com.sap.mobile.hcm.hrapprovals.entities.LeaveTypeIcon;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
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
import com.sap.mobile.meps.core.util.DataEntriesComparator;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LeaveRequestListActivity extends HRApprovalsActivityBase<Void> 
									  implements IEntityQueryHandler, View.OnClickListener,  AdapterView.OnItemClickListener,
									  			 ICollectionChangedHandler, CommentDialog.CommentDialogListener,
									  			 IEntityCustomRequestHandler {
	
	/**
	 * Performance step and interval names. Each start in refresh or onCommentDialogReturn is
	 * matched by a stop in entityQuerySuccess or entityCustomRequestSuccess.
	 */
	private static final String SCREEN_LOADING_INTERACTION_STEP = "Leave request loading";
	private static final String APPROVE_REJECT_INTERACTION_STEP = "Approve / reject";
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
	
	// Collection names
	private static final String LEAVE_REQUEST_COLLECTION_ID = "LeaveRequestCollection";
	/**
	 * LEAVE_REQUEST_COLLECTION_ID is also compared with each Action's entity set name in
	 * processActions and used for collection change subscriptions.
	 */
	private static final String TEAM_CALENDAR_COLLECTION_ID = "TeamCalendarCollection";
	private static final String ACTION_COLLECTION_ID = "ActionCollection";
	
	// Adapter
	private ListItemAdapter adapter;
	// List of LeaveRequests
	private List<LeaveRequest> leaveRequestList = null;
	// Leave type icons
	private Map<String, Bitmap> leaveTypeIcons = null;
	// List of Actions
	private List<Action> actionList = null;
		
	// Controls
	private TextView emptyView = null;
	/**
	 * refresh detaches the empty view and updateList reattaches it, so the empty label is not
	 * shown while data is still loading.
	 */
	private ListView mainList = null;
	// Action flags;
	private boolean approveActionExists = false;
	/**
	 * Set only by processActions. onSelectionChanged enables each button from its flag, so a
	 * button stays disabled when no matching action was delivered.
	 */
	private boolean rejectActionExists = false;
	
	// Buttons
	private Button approveButton = null;
	/**
	 * Each button carries its Action entity as a view tag, set in processActions.
	 * onCommentDialogReturn reads the tag of whichever button was clicked.
	 */
	private Button rejectButton = null;
	
	// Pointer on the Approve or Reject button after click
	private View clickedActionButton = null;
	
	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		// setupScreen must run before refresh, because refresh uses mainList and adapter, which
		// setupScreen creates.
		setContentView(R.layout.leave_request_list_screen);
		setupScreen();
		refresh(false);		
	}
	
	@Override
	protected void onResumeOnAppConsistent() {
		super.onResumeOnAppConsistent();
		// On return to the screen, the footer follows the adapter's current selection.
		setFooterVisibilityBySelection();
	}
	
	private void setFooterVisibilityBySelection() {
		// Any selection shows the footer; a null or empty selection hides it.
		if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
				setFooterVisible(true);
		}
		else {
			setFooterVisible(false);		
		}	
	}
	
	@Override
	public EntityManager.ProcessCode entityCustomRequestError(RequestBase request, EntityRequestStatus errorType, String errorStr) {
		// Only client errors evict the leave request and team calendar caches and reload; every
		// error type is still passed on to the base handler.
		if (errorType == EntityRequestStatus.CLIENT_ERROR) {
			// Remove leave requests from cache as they may not be valid
			CacheHandler.removeCollectionItems(LEAVE_REQUEST_COLLECTION_ID, false);
			CacheHandler.removeCollectionItems(TEAM_CALENDAR_COLLECTION_ID, false);
						
			// Refresh the list
			refresh(false);
			setFooterVisible(false);
		}
		return super.entityCustomRequestError(request, errorType, errorStr);
	}
	
	@Override
	protected void refresh(boolean fromServer) {
		// Prevents overlapping loads. isRefreshing is cleared only when the last query result
		// arrives in entityQuerySuccess.
		if (!isRefreshing) {
			AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
			mainList.setEmptyView(null);
			// The old selection is dropped before loading, because the selected row may not exist
			// in the new data.
			adapter.getSelectedItems().clear();
			showWaitingDialog(R.string.progress_dlg_loading);
			isRefreshing = true;	
			// The two option sets differ only in their third argument: icons and actions use
			// persistOptions, leave requests use normalOptions.
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
			EntityQueryOptions persistOptions = new EntityQueryOptions(fromServer, true, true);
			String queryFilter = "?$filter=Icon1Size EQ '96' AND Icon1Style EQ 'W' AND Icon2Size EQ '96' AND Icon2Style EQ 'C'";
			// Icons are queued ahead of leave requests because updateList looks up each row's icon
			// by leave type id in leaveTypeIcons.
			EntityQuery listQuery = new EntityQuery(EntityDescriptor.createForCollection("LeaveTypeIconCollection", queryFilter, LeaveTypeIcon.class), persistOptions)
									.addNext(EntityDescriptor.createForCollection(LEAVE_REQUEST_COLLECTION_ID, "", LeaveRequest.class), normalOptions)
									.addNext(EntityDescriptor.createForCollection(ACTION_COLLECTION_ID, "", Action.class), persistOptions);						
			// Each collection of the chain is delivered to entityQuerySuccess, with isLast set on
			// the final one.
			EntityManager.getInstance().query(listQuery, this);
		}
	}	
	
	/**
	 * Initialize screen related variables.
	 */
	private void setupScreen() {
		setTitleIcon(R.drawable.launcher_ab);
		// Until data arrives, the title shows the count stored in the workspace from the previous
		// load.
		updateHeader(((Workspace)AppContext.getWorkspace()).getLeaveRequestCount());
		emptyView = (TextView)findViewById(R.id.leave_request_empty_label);
		mainList = (ListView) findViewById(R.id.leave_request_list);
		adapter = new ListItemAdapter(this);
		// Automatic notification is off, so the one-by-one adds in updateList trigger a single
		// notifyDataSetChanged at the end.
		adapter.setNotifyOnChange(false);
		// Single selection is required: onCommentDialogReturn acts only on the first selected
		// item.
		adapter.setSelectionMode(ListItemAdapter.SelectionMode.SINGLE);
		adapter.setOnSelectionChangedListener(new ListItemAdapter.OnSelectionChangedListener() {				
			@Override
			public void onSelectionChanged(Set<IListItem> selectedItems) {
				int selectedCount = selectedItems.size();
				if (selectedCount > 0) {
					setFooterVisible(true);
					// Buttons are re-enabled from the action flags on every new selection.
					approveButton.setEnabled(approveActionExists);
					rejectButton.setEnabled(rejectActionExists);
				}
				else {
					setFooterVisible(false);
				}												
			}
		});			
		mainList.setAdapter(adapter);
		// Rows do not take focus, so taps reach onItemClick.
		mainList.setItemsCanFocus(false);
		mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mainList.setOnItemClickListener(this);
		setupFooter();
	}
	
	/**
	 * Updates the screen title and the stored number of leave requests.
	 * 
	 * @param count Number of leave requests.
	 */
	private void updateHeader(int count) {
		((Workspace)AppContext.getWorkspace()).setLeaveRequestCount(count);
		// The count is formatted into the title string, e.g. count 4 fills the placeholder of
		// leave_requests_title with 4.
		String titleStr = getResources().getString(R.string.leave_requests_title, count);
		setTitle(titleStr);
	}
	
	/**
	 * Inflate and initialize approve/reject footer info 
	 */
	private void setupFooter() {	
		// Create and add the approve/reject footer but hide it
		View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
		// The footer is inflated without a parent, so its layout params are set explicitly before
		// it is added.
		ViewGroup.LayoutParams lp= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		approveRejectFooter.setLayoutParams(lp);
		addViewToFooter(approveRejectFooter);
		// The footer stays hidden until a row is selected.
		setFooterVisible(false);
		
		// The buttons are looked up through the activity only after addViewToFooter has put the
		// footer into the view hierarchy.
		approveButton = (Button)findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
	
		rejectButton = (Button)findViewById(R.id.reject_button);		
		rejectButton.setOnClickListener(this);
	}
	
	private void updateList(DataCollection leaveRequests) {
		
		adapter.getSelectedItems().clear();
		adapter.clear();
		// leaveRequestList keeps every fetched request, including ones hidden below, so
		// findLeaveRequestById searches the full list.
		leaveRequestList = leaveRequests.getItems();
		
		// Reorder
		DataEntriesComparator<LeaveRequest> comparator = new DataEntriesComparator<LeaveRequest>();
		// Sorting is newest first: descending by ChangeDate, then by ChangeTime. For two requests
		// with the same date, the one changed at 15:00 comes before the one changed at 09:00.
		comparator.addSortFieldDescending("ChangeDate");
		comparator.addSortFieldDescending("ChangeTime");
		Collections.sort(leaveRequestList, comparator);
		for (LeaveRequest request : leaveRequestList) {
			// In offline mode, a request is shown only while its recorded state is
			// INTACT_IN_OFFLINE.
			if (AppContext.offlineMode) {
				// Skip requests already processed offline
				int state = OfflineChanges.getInstance().getLeaveRequestState(request.getCollectionItemId());
				// A decided state is set in entityCustomRequestSuccess. Such requests stay hidden
				// while offline.
				if (state != LeaveRequest.INTACT_IN_OFFLINE) continue;
			}
			LeaveRequestListItem item = new LeaveRequestListItem();
			item.setTopLabelText(request.getRequesterName());
			// Middle text
			CustomDateFormatter formatter = CustomDateFormatter.getDefaultDaySpelledDateFormatter();
			// A one-day request shows a single date; otherwise a start to end duration is shown.
			item.setMiddleLabelText(request.areStartAndEndDateSame() ? Converter.toStringAsDate(request.getStartDate(), formatter) : Converter.toStringAsDuration(request.getStartDate(), request.getEndDate(), formatter));
			// Bottom left
			item.setBottomLeftLabelText(request.getLeaveTypeDescription());
			// Bottom right
			item.setBottomRightLabelText(Converter.toStringAsDate(request.getChangeDate(), formatter));
			// Leave types with no icon in the map get a row without a left icon.
			Bitmap icon = leaveTypeIcons.get(request.getLeaveTypeId());
			if (icon != null) {
				item.setLeftIcon(icon);
			}
			// The collection item id links the row to its LeaveRequest, to collection change
			// events and to the detail screen.
			item.setItemId(request.getCollectionItemId());
			adapter.add(item);
		}
		
		// The count comes from the adapter, so it excludes hidden rows. For example, 5 fetched
		// requests with 2 decided offline give a title count of 3.
		updateHeader(adapter.getCount());
		mainList.setEmptyView(emptyView);
		adapter.notifyDataSetChanged();
	}
		
	private void createIcons(DataCollection<LeaveTypeIcon> leaveTypeIconColl) {
		// A new map is built on each call. Two icons with the same leave type id keep only the
		// later one.
		leaveTypeIcons = new HashMap<String, Bitmap>();
		for (LeaveTypeIcon entity : leaveTypeIconColl.getItems()) {
			leaveTypeIcons.put(entity.getLeaveTypeId(), entity.getLeaveRequestListIcon());
		}
	}
	
	private void processActions(DataCollection actions) {
		// Both flags are reset, so a reload that no longer delivers an action disables its button
		// on the next selection.
		actionList = actions.getItems();
		approveActionExists = false;
		rejectActionExists= false;
		for (Action action : actionList) {
			// Only actions for the leave request collection count. If several match the same kind,
			// the last one becomes the button tag.
			if (LEAVE_REQUEST_COLLECTION_ID.equals(action.getEntitySetName())) {
				if ("PREPARE_APPROVE".equals(action.getAction())) {
					approveActionExists = true;
					approveButton.setTag(action);
				}
				else if ("PREPARE_REJECT".equals(action.getAction())) {
					rejectActionExists = true;
					rejectButton.setTag(action);
				}
			}
		}
	}
	
	@Override
	public boolean entityQuerySuccess(EntityDescriptor id,
			EntityBase entity, boolean isLast, boolean isFromCache) {
		// Non-collection results skip routing but still go through the isLast handling.
		if(id.getEntityType() == EntityDescriptor.EntityType.Collection) {
			String collId = id.getCollectionId(); 
			if(collId == "LeaveTypeIconCollection") {
				// A cached icon collection is ignored once icons exist; a server result always
				// rebuilds the map.
				if (leaveTypeIcons == null || !isFromCache) { // Ignore cached value if icons were already created
					createIcons((DataCollection)entity);
				}
			}
			else if (collId == LEAVE_REQUEST_COLLECTION_ID){
				updateList((DataCollection)entity);
			}
			else if(collId == ACTION_COLLECTION_ID) {
				processActions((DataCollection)entity);
			}
		}
		
		// Loading state, dialog and timing are ended only after the final collection of the chain.
		if(isLast){
			setFooterVisibilityBySelection();
			dismissWaitingDialog();
			isRefreshing = false;
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
		}
    	return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startDeatilActivityFromAdapterPosition(position);
	}
	
	private void startDeatilActivityFromAdapterPosition(int position) {
		// The subscription made before opening the details screen lets deletions there reach
		// onCollectionChanged. onActivityResult removes it.
		EntityManager.getInstance().subscribeForCollectionChanges(LEAVE_REQUEST_COLLECTION_ID, this);
		LeaveRequestListItem item = (LeaveRequestListItem)adapter.getItem(position);
		// Only the row's item id is passed to the details screen.
		startActivity(LeaveRequestDetailsActivity.class, item.getItemId(), false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		// Load XML-defined options menu
		inflater.inflate(R.menu.leave_request_list_options_menu, menu);
		MAFUIFactory.getInstance().customizeOptionMenu(this, getResources());
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu); 
	}
	
	// Define what happens when a menu item is selected
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Respond to menu item selections
			switch (item.getItemId()) {
			case R.id.custom:
				// The editable screen receives a cloneShallow copy of every adapter row, in list
				// order.
				List<ILeaveRequestListItem> items = new ArrayList<ILeaveRequestListItem>();
				for (int i = 0; i < adapter.getCount(); i++) {
					items.add(((LeaveRequestListItem) adapter.getItem(i)).cloneShallow());
				}
				// Subscribes like the details path, so changes made on the editable screen reach
				// this list.
				EntityManager.getInstance().subscribeForCollectionChanges(LEAVE_REQUEST_COLLECTION_ID, this);
				startActivity(EditableLeaveRequestListActivity.class, items, false);
				break;
			case R.id.leave_requests_refresh:
				// Leave requests are evicted before refresh(false), so the reload cannot reuse the
				// previously cached list.
				setFooterVisible(false); // Hide footer
				CacheHandler.removeCollectionItems(LEAVE_REQUEST_COLLECTION_ID, false);
				refresh(false);
			}
			return true;
		} 
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
			super.onActivityResult(requestCode, resultCode, data);
			// Removes the subscription made before any child screen was started, whatever the
			// result code.
			EntityManager.getInstance().unsubscribeFromCollectionChanges(LEAVE_REQUEST_COLLECTION_ID, this);
		}
		
		@Override
		public void onCollectionChanged(String collectionId, final String itemId, ICollectionChangedHandler.ActionType action) {
			// A deletion removes the matching row in place. Any other change type defers a full
			// reload until the screen resumes.
			if (action == ICollectionChangedHandler.ActionType.DELETED) {
				// searchFirst returns null when no row has the id, for example one already hidden
				// offline. In that case nothing changes.
				IListItem deletedItem = adapter.searchFirst(new ListItemAdapter.SearchCondition() {
					
					@Override
					public boolean isCompliant(IListItem item) {
						ILeaveRequestListItem listItem = (ILeaveRequestListItem)item;
						return listItem.getItemId().equals(itemId);
					
					}
				});
				if (deletedItem != null) {
					adapter.remove(deletedItem);
					adapter.notifyDataSetChanged();
					// The header is updated after removal so that the stored count matches the
					// rows left.
					updateHeader(adapter.getCount());
				}
			}
			else {	// Refresh on resume, as the entity may have been changed
					// or deleted as well
				setRefreshOnPostResume(true);
			}
			
		}

		@Override
		public void onClick(View v) {
			// The clicked button is remembered because its Action tag is needed when the dialog
			// returns.
			clickedActionButton = v;
			int titleId, buttonLabelId;
			// The reject button gets reject texts; any other clicked view gets the approve texts.
			if (v.getId() == R.id.reject_button) {
				titleId = R.string.leave_requests_add_comment_reject_title;
				buttonLabelId = R.string.leave_requests_add_comment_reject_button_text;
			}
			else {
				titleId = R.string.leave_requests_add_comment_approve_title;
				buttonLabelId = R.string.leave_requests_add_comment_approve_button_text;
			}
			CommentDialog commentDialog = new CommentDialog(this, this, getString(titleId), getString(buttonLabelId), getString(R.string.leave_requests_add_comment_label));
			commentDialog.show();
		}
		
		/**
		 * Linear search over all fetched requests. Returns null when no id matches.
		 */
		private LeaveRequest findLeaveRequestById(String itemId) {
			for (LeaveRequest request : leaveRequestList) {
				if (itemId.equals(request.getCollectionItemId())) {
					return request;
				}
			}
			return null;
		}
		
		@Override
		public void onCommentDialogReturn(boolean isOK, String comment) {
			// Cancelling does nothing; no timing is started and no request is sent.
			if (isOK) {
				AppContext.getPerformanceAgent().startInteractionStep(APPROVE_REJECT_INTERACTION_STEP);
				AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
				Set <IListItem> selectedItems = adapter.getSelectedItems();
				Iterator<IListItem> iter = selectedItems.iterator();
				ILeaveRequestListItem selectedItem = null;
				// With single selection, the first item from the iterator is the only selected
				// row.
				if (iter.hasNext()) {
					selectedItem = (ILeaveRequestListItem)iter.next();
				}
				
				if (selectedItem != null) {
					// The comment is stored on the Action object held in the button tag, so it
					// stays there until the next confirmation overwrites it.
					Action triggeredAction = (Action) clickedActionButton.getTag();
					triggeredAction.setComment(comment);
					ActionRequest actionRequest = new ActionRequest(findLeaveRequestById(selectedItem.getItemId()), triggeredAction);
					// The outcome arrives at entityCustomRequestSuccess or
					// entityCustomRequestError.
					EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
					showWaitingDialog(R.string.action_process_dlg_title);
				}
				
			}
		}
		
		@Override
		public void entityCustomRequestSuccess(RequestBase request, Object result) {
			// Closes the dialog and stops the timing started in onCommentDialogReturn.
			dismissWaitingDialog();
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.successful_lr_action_msg), Toast.LENGTH_SHORT);
			toast.show();
			ActionRequest req = (ActionRequest)request;
			LeaveRequest leaveRequest = (LeaveRequest)req.getItem();
			// Manually remove element in the list
			onCollectionChanged(LEAVE_REQUEST_COLLECTION_ID, leaveRequest.getCollectionItemId(), ICollectionChangedHandler.ActionType.DELETED);
			
			// Remove leave request from cache as it is not valid
			CacheHandler.removeCollectionItem(LEAVE_REQUEST_COLLECTION_ID, leaveRequest.getCollectionItemId());
			// Also remove team calendar data as it may contain invalid data after current action
			CacheHandler.removeCollectionItems(TEAM_CALENDAR_COLLECTION_ID, false);
		
			// Notify other screens about the removed entity
			EntityManager.getInstance().fireCollectionChanged(LEAVE_REQUEST_COLLECTION_ID, leaveRequest.getCollectionItemId(), ICollectionChangedHandler.ActionType.DELETED);
			// Offline, the decision is recorded, so updateList keeps this request hidden on later
			// reloads.
			if (AppContext.offlineMode) {	
				Action actionDone = req.getAction();
				Integer state;
				// The request's action is compared with the approve button's tag to decide which
				// state to record: approved, otherwise rejected.
				if (actionDone.equals(approveButton.getTag())) {
					// The request's action is matched by equals against the approve button's tag.
					state = LeaveRequest.APPROVED_IN_OFFLINE;
				}
				else {
					state = LeaveRequest.REJECTED_IN_OFFLINE;
				}
				OfflineChanges.getInstance().putLeaveRequestState(leaveRequest.getCollectionItemId(), state);
			}
			// Clearing the selection hides the footer, since the selected row no longer exists.
			adapter.getSelectedItems().clear();
			setFooterVisibilityBySelection();
		}
}
