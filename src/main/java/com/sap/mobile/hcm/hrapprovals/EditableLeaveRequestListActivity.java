package com.sap.mobile.hcm.hrapprovals;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sap.mobile.hcm.hrapprovals.adapters.ILeaveRequestListItem;
import com.sap.mobile.hcm.hrapprovals.dialogs.CommentDialog;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.LeaveRequest;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.adapters.CheckableListItemAdapter;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.ICollectionChangedHandler;
import com.sap.mobile.meps.core.data.IEntityCustomRequestHandler;
import com.sap.mobile.meps.core.data.RequestBase;
import com.sap.mobile.meps.core.data.entities.DataCollection;

import java.util.List;

/**
 * This activity displays a list of leave requests. 
 */
public class EditableLeaveRequestListActivity extends HRApprovalsActivityBase<List<ILeaveRequestListItem>> implements View.OnClickListener, CommentDialog.CommentDialogListener, IEntityCustomRequestHandler, CheckableListItemAdapter.OnItemCheckedListener {	
	
	private CheckableListItemAdapter adapter;
	private ListView mainList;
	private List<Action> actionList = null;
	private List<LeaveRequest> leaveRequestList = null;
	private boolean approveActionExists = false;
	private boolean rejectActionExists = false;
	private Button approveButton = null, rejectButton = null;
	private View clickedActionButton=null;

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		// setting layout
		setContentView(R.layout.editable_leave_request_list_screen);
		// The screen must be set up before the cached actions are read, because processActions
		// stores each Action as the tag of the footer buttons that setupFooter creates; reversed,
		// those buttons are still null.
		SetupScreen();
		List<ILeaveRequestListItem> data = getParameter();
		populateItems(data);
		getLeaveRequestsFromCache();
		getActionsFromCache();
	}
	
	/**
	 * Get Action list for leave request 
	 */
	private void getActionsFromCache(){  
		EntityQueryOptions options =
		        new EntityQueryOptions(false, false, false);
	    DataCollection<Action> actionCollection = (DataCollection<Action>) EntityManager.getInstance().queryFirstFromCache(new EntityQuery(EntityDescriptor.createForCollection("ActionCollection", "", Action.class), options));
	    // Without cached actions the buttons stay disabled.
	    if (actionCollection != null) {
	    	processActions(actionCollection);
	    }
		
	}
	/** 
	 * Record which of the Approve and Reject actions are available
	 * and attach them to the corresponding buttons
	 */
	private void processActions(DataCollection<Action> actions) {
		// The action collection is assumed to be non-null; the items are read without a check.
		actionList = actions.getItems();
		// The flags are reset so that only actions found in this pass can enable the buttons.
		approveActionExists=false;
		rejectActionExists=false;
		for (Action a : actionList)
		{
			// Only actions on the leave request set count; actions for other sets are ignored.
			if ("LeaveRequestCollection".equals(a.getEntitySetName()))
			{
				if ("PREPARE_APPROVE".equals(a.getAction()))
				{
					approveActionExists = true;
					// If several matching actions exist, the last one becomes the tag and is the
					// one sent.
					approveButton.setTag(a);
				}
				else if ("PREPARE_REJECT".equals(a.getAction()))
				{
					rejectActionExists = true; 
					rejectButton.setTag(a);
				}
			}
		}	}

	/**
	 * Get the list of leave request from Cache 	
	 */
	private void getLeaveRequestsFromCache(){
		EntityQueryOptions options =
		        new EntityQueryOptions(false, false, false);
	DataCollection<LeaveRequest> leaveRequestCollection = (DataCollection<LeaveRequest>) EntityManager.getInstance().queryFirstFromCache(new EntityQuery(EntityDescriptor.createForCollection("LeaveRequestCollection", "", LeaveRequest.class), options));
		leaveRequestList = leaveRequestCollection.getItems(); 
 	}
	
	/** 
	 * Setup the UI
	 */
	private void SetupScreen() {
		setTitleIcon(R.drawable.launcher_ab);				
		Workspace ws = (Workspace)AppContext.getWorkspace();
		updateHeader(ws.getLeaveRequestCount());
		mainList = (ListView) findViewById(R.id.leave_request_list);
		adapter = new CheckableListItemAdapter(mainList);
		// Items added through populateItems do not notify the list on each add.
		adapter.setNotifyOnChange(false);
		adapter.setOnItemCheckedListener(this);
		mainList.setItemsCanFocus(false);
		this.mainList.setAdapter(adapter);
		// Single choice keeps at most one item checked, so the comment callback acts on exactly
		// one leave request.
		mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setupFooter();
	}

	/**
	 * Instantiate footer panel and set the buttons used in this particular page only  
	 */
	private void setupFooter() {
		View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		approveRejectFooter.setLayoutParams(lp);
		addViewToFooter(approveRejectFooter);
		setFooterVisible(true);
		approveButton = (Button) findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
		rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(this);
	}
	
	/**
	 *  set data list
	 *  @param data list data
	 */
	private void populateItems(List<ILeaveRequestListItem> data) {
		for (ILeaveRequestListItem item : data) {
			this.adapter.add(item);
		}
	}

	/**
	 * update the title in the screen
	 */
	private void updateHeader(int pendingLeaveRequestCount) {
		Resources res = getResources();
		String titleStr = res.getString(R.string.leave_requests_title, pendingLeaveRequestCount);
		setTitle(titleStr);
	}
	
	/**
	 * Check for Approve button clicked or Reject Button Clicked
	 * @param v - approve/reject button
	 */
	@Override
	public void onClick(View v){
		int headerValue, commitButtonTextID;
		
		// The clicked button is kept because the comment dialog returns later through a callback,
		// and its tag decides which action is sent.
		clickedActionButton = v;
		// Any view other than the reject button opens the approve dialog.
		if (v.getId() == R.id.reject_button)
		{
			headerValue = R.string.leave_requests_add_comment_reject_title;
			commitButtonTextID = R.string.leave_requests_add_comment_reject_button_text;
		}
		else
		{
			headerValue = R.string.leave_requests_add_comment_approve_title;
			commitButtonTextID = R.string.leave_requests_add_comment_approve_button_text;
	 	}
		// shows comment dialog
		CommentDialog commentDialog = new CommentDialog(this, this, getString(headerValue), 
										getString(commitButtonTextID), getString(R.string.editable_leave_requests_add_comment_hint));
		commentDialog.show();
 		
	}
	
	/**
	 * Find the leave request from the Cached LeaveRequest list. 
	 *  @param itemId - the id of the leave request
	 *  @return item - corresponding leave request 
	 */
	private LeaveRequest findLeaveRequestById(String itemId) {
		for (LeaveRequest item : leaveRequestList) {
			// The comparison is made on the given id, so itemId must not be null.
			if (itemId.equals(item.getCollectionItemId())) {
				return item;
			}
		}

		// Null is returned when no cached leave request has the given id.
		return null;
	}
	

	/**
	 *  Callback of comment dialog 
	 *  @param isOK indicator if OK pressed
	 *  @param comment content of comment 
	 */
	@Override
	public void onCommentDialogReturn(boolean isOK, String comment) {
		//if OK pressed, issue the action and send comment
		if (isOK) {
						
			//Get the Checked Item Id and Find the Corresponding ILeaveRequestListItem
			SparseBooleanArray checkedPos = adapter.getCheckedStates();
			// indexOfValue returns -1 when nothing is checked. The buttons are enabled only while
			// an item is checked, which keeps this from reaching keyAt with -1.
			int checkedItemPos = checkedPos.indexOfValue(true);
			ILeaveRequestListItem selectedItem = (ILeaveRequestListItem) adapter.getItem(checkedPos.keyAt(checkedItemPos)); 

			//Get the action attached to the clicked button
			Action triggeredAction = (Action)clickedActionButton.getTag();
			triggeredAction.setComment(comment);
			
			//Send the custom request for the selected leave request
			ActionRequest actionRequest = new ActionRequest(findLeaveRequestById(selectedItem.getItemId()), triggeredAction);
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);

			//show waitingDialog
			showWaitingDialog(R.string.action_process_dlg_title);   			

		}
	}
	
	/**
	 * Called when a custom request has been successfully performed.
	 * @param request the RequestBase of the custom request.
	 * @param result the Object which has been returned from the request.
	 */	
	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) {
		// dismiss the dialog
		dismissWaitingDialog();
		ActionRequest req = (ActionRequest)request;
		LeaveRequest item = (LeaveRequest)req.getItem();
		
		// change the status of leave requests item
		handleItemUpdate(item);
		
		if(AppContext.offlineMode) {
			// remember the state: approved or rejected
			Action actionDone = req.getAction();
			// Any action other than the approve button's tag is recorded as rejected, so a
			// third action type would also be stored as rejected.
			Integer state = actionDone.equals(approveButton.getTag()) ? LeaveRequest.APPROVED_IN_OFFLINE : LeaveRequest.REJECTED_IN_OFFLINE;
			OfflineChanges.getInstance().putLeaveRequestState(item.getCollectionItemId(), state);
		}

		// show toast message
		Toast toast = Toast.makeText(getApplicationContext(), getResources()
				.getString(R.string.successful_action_msg),
				Toast.LENGTH_SHORT);

		toast.show();
		
		// close this screen
		finish();
	}
	
	/**
	 *  Clean the executed request from cache and update the home screen 
	 */
	private void handleItemUpdate(LeaveRequest leaveRequest){
		// clear cache
	    CacheHandler.removeCollectionItem("LeaveRequestCollection", leaveRequest.getCollectionItemId());
		// update the pending leave request count
		Workspace ws = ((Workspace)AppContext.getWorkspace());
		// The count drops by one per success, with no lower bound.
		ws.setLeaveRequestCount(ws.getLeaveRequestCount() - 1);
		
		CacheHandler.removeCollectionItem("LeaveRequestCollection", leaveRequest.getCollectionItemId());
		// Listeners are told the item was deleted, so other screens can drop it from their lists.
		EntityManager.getInstance().fireCollectionChanged("LeaveRequestCollection",
                leaveRequest.getCollectionItemId(),
                ICollectionChangedHandler.ActionType.DELETED);
	}
	
	/** 
	 * Enable the Approve and Reject Button as the item is checked and the item has approve/reject action
	 */
	@Override
	public void onItemChecked() {
		// A button is enabled only when an item is checked and the matching action was found in
		// the cache. This is also what guarantees the button's tag holds an Action when onClick
		// runs.
		boolean isEnabled = adapter.isAnyItemChecked();
		findViewById(R.id.approve_button).setEnabled(approveActionExists && isEnabled);
		findViewById(R.id.reject_button).setEnabled(rejectActionExists && isEnabled);
	}
}
