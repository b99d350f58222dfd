/*
 * Shows the time sheets passed in as the screen parameter in a checkable list, grouped by period
 * or by employee, and lets the user approve or reject the checked entry. onCreateOnAppConsistent
 * builds the screen and fills the list, then reads the time sheet entries, actions and rejection
 * reasons from the local cache. The cached actions decide which buttons can ever be enabled and
 * are stored as the buttons' tags. A button click opens a confirmation or reason-choice dialog,
 * and the dialog click handler sends an ActionRequest for the checked entry with this activity as
 * the callback. On success the related cached collections are cleared, a delete is announced for
 * the entry and the screen closes.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.view.MAFDialogBuilder;
import com.sap.mobile.hcm.hrapprovals.adapters.CheckableTimeSheetEmployeeListItemAdapter;
import com.sap.mobile.hcm.hrapprovals.adapters.ITimeSheetEmployeeListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetEmployeeListItem;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetEmployee;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetRejectionReason;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.adapters.CheckableCompoundListAdapter;
import com.sap.mobile.meps.core.adapters.IListItem;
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

public class EditableTimeSheetEmployeeListActivity extends HRApprovalsActivityBase<List<ITimeSheetEmployeeListItem>> implements View.OnClickListener,IEntityCustomRequestHandler, CheckableCompoundListAdapter.OnItemCheckedListener, DialogInterface.OnClickListener {

	private CheckableCompoundListAdapter<CheckableTimeSheetEmployeeListItemAdapter> adapter;
	/**
	 * Full cached action list; processActions acts only on the entries whose entity set matches
	 * this screen's list collection.
	 */
	private List<Action> actionList = null;
	private List<TimeSheetRejectionReason> rejectionReasonList = null;
	private List<TimeSheetEmployee> timeSheetEntryList = null;
	/**
	 * Set by processActions when a matching approve or reject action is cached; onItemChecked
	 * never enables a button whose flag is false.
	 */
	private boolean approveActionExists = false;
	private boolean rejectActionExists = false;
	private Button approveButton = null;
	private Button rejectButton = null;
	private AlertDialog approveConfDialog = null;
	private AlertDialog rejectionReasonDialog = null;
	/**
	 * Position of the chosen rejection reason within rejectionReasonList, or -1 when the list has
	 * no reasons to pick.
	 */
	private int selRejReasonIndex;
	private ListView mainList;

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		setContentView(R.layout.editable_time_sheet_employee_list_screen);
		// setupScreen must run first: populateItems adds to the adapter it creates, and
		// processActions sets tags on the buttons it looks up.
		setupScreen();
		List<ITimeSheetEmployeeListItem> items = getParameter();
		populateItems(items);
		
		
		// The cached entries are needed later to turn a list item's id back into the
		// TimeSheetEmployee that goes into the action request.
		getTimeSheetEntriesFromCache();

		getActionsFromCache();

		getRejectionReasonsFromCache();
		
	}
	
	private void getActionsFromCache() {
		// get action list from cache
		EntityQueryOptions options = new EntityQueryOptions(false, false,
				false);

		DataCollection actionCollection = (DataCollection) EntityManager
				.getInstance().queryFirstFromCache(
						new EntityQuery(EntityDescriptor.createForCollection(
								"ActionCollection", "", Action.class), options));

		processActions(actionCollection);
	}
	
	/**
	 * The flags are reset before the scan so they reflect only this collection, and actions for
	 * other entity sets are ignored; if several matching approve or reject actions exist, the last
	 * one scanned ends up as the button tag.
	 */
	private void processActions(DataCollection actions) {
		actionList = actions.getItems();
		approveActionExists = false;
		rejectActionExists = false;
		for (Action a : actionList) {
			if ("TimeSheetEmployeeListViewCollection".equals(a
					.getEntitySetName())) {
				if ("PREPARE_APPROVE".equals(a.getAction())) {
					approveActionExists = true;
					approveButton.setTag(a);
				} else if ("PREPARE_REJECT".equals(a.getAction())) {
					rejectActionExists = true;
					rejectButton.setTag(a);
				}
			}
		}
	}	
	
	private void getRejectionReasonsFromCache() {
		

		EntityQueryOptions options = new EntityQueryOptions(false, false,
				false);
		 
		DataCollection rejectionReasonCollection = (DataCollection) EntityManager
				.getInstance()
				.queryFirstFromCache(
						new EntityQuery(EntityDescriptor.createForCollection(
								"TimeSheetRejectionReasonsCollection", "",
								TimeSheetRejectionReason.class), options));

		// Kept in cache order so a dialog position maps straight to a reason, e.g. position 2 is
		// rejectionReasonList.get(2).
		rejectionReasonList = rejectionReasonCollection.getItems();

	}
	
	
	private void getTimeSheetEntriesFromCache() {
		// get Time Sheet list from cache
		EntityQueryOptions options = new EntityQueryOptions(false, false,
				false);

		DataCollection timeSheetEntryCollection = (DataCollection) EntityManager
				.getInstance()
				.queryFirstFromCache(
						new EntityQuery(EntityDescriptor.createForCollection(
								"TimeSheetEmployeeListViewCollection", "",
								TimeSheetEmployee.class), options));

		timeSheetEntryList = timeSheetEntryCollection.getItems();
		
	}
	
	private void setupScreen() {
		int timeSheetCount = ((Workspace) AppContext.getWorkspace())
				.getTimeSheetCount();
		updateHeader(timeSheetCount);

		mainList = (ListView) findViewById(R.id.time_sheet_employee_list);

		
		// Depending on preference we create different CompoundListAdapter, either for every period or every employee
		int groupByIndex = ((HRApprovalsPreferences) AppContext
				.getPreferences()).isGroupByPeriod() ? 0 : 1;

		// Period grouping maps to 0 and name grouping to 1, so exactly one of the two adapters
		// below is created.
		switch (groupByIndex) {
		// Group by Entry Period.
		case 0:
			adapter = new CheckableCompoundListAdapter<CheckableTimeSheetEmployeeListItemAdapter>(
					this, mainList) {
				// Puts each added item in the first sub-adapter whose period equals the item's
				// middle label, or creates and registers a new one when none matches; items with
				// periods A, A, B therefore end up in two groups.
				@Override
				public CheckableTimeSheetEmployeeListItemAdapter selectOrCreateAdapterForNewName(
						IListItem listItem) {
					String actualPeriod = ((TimeSheetEmployeeListItem) listItem)
							.getMiddleLabelText();
					for (CheckableTimeSheetEmployeeListItemAdapter subAdapter : getAdapters()) {
						if (actualPeriod.equals(subAdapter.getActualPeriod()))
							return subAdapter;
					}
					CheckableTimeSheetEmployeeListItemAdapter newAdapter = new CheckableTimeSheetEmployeeListItemAdapter(
							getContext(), this,
							(TimeSheetEmployeeListItem) listItem, true);
					getAdapters().add(newAdapter);
					return newAdapter;
				}
			};
			break;
		// Group by Employee Name
		case 1:
			adapter = new CheckableCompoundListAdapter<CheckableTimeSheetEmployeeListItemAdapter>(
					this, mainList) {
				// Same lookup, but keyed by the item's top label compared with each sub-adapter's
				// employee name; the new sub-adapter gets false where the period grouping passes
				// true.
				@Override
				public CheckableTimeSheetEmployeeListItemAdapter selectOrCreateAdapterForNewName(
						IListItem listItem) {
					String employeeName = ((TimeSheetEmployeeListItem) listItem)
							.getTopLabelText();
					for (CheckableTimeSheetEmployeeListItemAdapter subAdapter : getAdapters()) {
						if (employeeName.equals(subAdapter.getEmployeeName()))
							return subAdapter;
					}
					CheckableTimeSheetEmployeeListItemAdapter newAdapter = new CheckableTimeSheetEmployeeListItemAdapter(
							getContext(), this,
							(TimeSheetEmployeeListItem) listItem, false);
					getAdapters().add(newAdapter);
					return newAdapter;
				}
			};
			break;
		}

		adapter.setNotifyOnChange(false);
		adapter.setOnItemCheckedListener(this);
		mainList.setItemsCanFocus(false);
		mainList.setAdapter(adapter);
		// The list is put in single choice mode; the approve and reject paths act only on the
		// first checked position they find.
		mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		approveButton = (Button) findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
		rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(this);
		
	}
	
	private void populateItems(List<ITimeSheetEmployeeListItem> items) {
		for (ITimeSheetEmployeeListItem item : items) {
			adapter.add(item);
		}
	}
	
	/**
	 * The title resource takes the workspace's time sheet count as its format argument.
	 */
	private void updateHeader(int count) {
		String titleStr = getResources().getString(
				R.string.time_sheet_employee_list_title, count);
		setTitle(titleStr);
	}
	
	/**
	 * Re-evaluates both buttons on every check change: each is enabled only when some item is
	 * checked, that item is a released one, and the matching action was found in the cache.
	 */
	@Override
	public void onItemChecked() {
		
		
		boolean isEnabled = adapter.isAnyItemChecked();

		ITimeSheetEmployeeListItem selectedItem = getSelectedListItem();

		if (selectedItem == null) {
			findViewById(R.id.approve_button).setEnabled(false);
			findViewById(R.id.reject_button).setEnabled(false);
		} else {

			findViewById(R.id.approve_button).setEnabled(
					approveActionExists && isEnabled
							&& selectedItem.isReleasedItem());
			findViewById(R.id.reject_button).setEnabled(
					rejectActionExists && isEnabled
							&& selectedItem.isReleasedItem());
		}
	}
	
	private ITimeSheetEmployeeListItem getSelectedListItem() {

		// Check whether any item has been chosen
		SparseBooleanArray checkedPos = adapter.getCheckedStates();
		// indexOfValue gives an index into the sparse array, which keyAt turns into a list
		// position; e.g. states {3:false, 5:true} give index 1, key 5, and the item at position 5.
		int checkedItemPos = checkedPos.indexOfValue(true);
		// There's not a single checked
		if (checkedItemPos == -1) {
			return null;
		} else {
			return (ITimeSheetEmployeeListItem) adapter.getListItem(checkedPos
					.keyAt(checkedItemPos));
		}

	}
	
	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) {

		// Called back by EntityManager for the request sent from the dialog handler; the waiting
		// dialog shown there is closed first.
		dismissWaitingDialog();
		ActionRequest req = (ActionRequest) request;

		// Clears the cached items of all three time sheet views, not only the list view this
		// screen read from.
		CacheHandler.removeCollectionItems("TimeSheetCalendarViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetEmployeeListViewCollection", false);
		CacheHandler.removeCollectionItems("TimeSheetDailyViewCollection", false);
		// The entry that was acted on is taken from the request rather than from the current list
		// selection.
		handleItemUpdate((TimeSheetEmployee)req.getItem());

		// The toast uses the application context, so it stays visible after finish() closes this
		// activity.
		Toast toast = Toast
				.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.successful_action_msg),
						Toast.LENGTH_SHORT);
		toast.show();

		finish();

	}
	
	/**
	 * Announces the entry as deleted from the list view collection, keyed by its collection item
	 * id, so registered collection-changed handlers can drop it.
	 */
	private void handleItemUpdate(TimeSheetEmployee timeSheet) {
		EntityManager.getInstance().fireCollectionChanged(
				"TimeSheetEmployeeListViewCollection",
				timeSheet.getCollectionItemId(),
				ICollectionChangedHandler.ActionType.DELETED);
	}
	
	/**
	 * Linear search of the cached entries by collection item id; returns null when no cached entry
	 * matches.
	 */
	private TimeSheetEmployee findTimeSheetRequestById(String itemId) {

		for (TimeSheetEmployee employee : timeSheetEntryList) {
			if (itemId.equals(employee.getCollectionItemId())) {
				return employee;
			}

		}

		return null;
	}
	
	@Override
	public void onClick(View v) {

		// Buttons are told apart by identity; a new dialog is built on every click and kept in a
		// field so onClick(DialogInterface, int) can recognize which one fired.
		if (approveButton == v) {
			createActionConfDialog().show();

		} else if (rejectButton == v) {
			createRejectionReasonDialog().show();
		}
	}
	
	private AlertDialog createRejectionReasonDialog() {
		
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance()
				.getDialogBuilder(this);
		dialogBuilder.setTitle(R.string.rejection_reason_dialog_title);

		// Labels are the reason descriptions in list order, so a dialog index is also an index
		// into rejectionReasonList.
		CharSequence[] items = new CharSequence[rejectionReasonList.size()];
		for (int i = 0; i < rejectionReasonList.size(); i++) {
			items[i] = rejectionReasonList.get(i).getReasonDesc();
		}

		// Starts in step with the preselected first entry; -1 marks an empty reason list so the
		// reject handler sends nothing.
		selRejReasonIndex = (items.length > 0) ? 0 : -1;

		// the first reason is preselected
		dialogBuilder.setSingleChoiceItems(items, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// Each tap records the new index, e.g. tapping the third reason stores 2.
						selRejReasonIndex = index;
					}
				});
		dialogBuilder
				.setNegativeButton(
						R.string.rejection_reason_dialog_negative_button_text,
						this);
		dialogBuilder.setCancelable(true);
		dialogBuilder
				.setPositiveButton(
						R.string.rejection_reason_dialog_positive_button_text,
						null);

		// Stored so the shared dialog click handler can match this dialog by identity.
		rejectionReasonDialog = dialogBuilder.create();
		return rejectionReasonDialog;
	}
	
	private AlertDialog createActionConfDialog() {

		// Show confirmation dialog
		MAFDialogBuilder dialogBuilder = MAFUIFactory.getInstance()
				.getDialogBuilder(this);
		dialogBuilder.setTitle(R.string.approve_confirmation_dialog_title);
		dialogBuilder.setMessage(R.string.approve_confirmation_dialog_msg);
		dialogBuilder
				.setNegativeButton(
						R.string.approve_confirmation_dialog_negative_button_text,
						this);
		dialogBuilder.setCancelable(true);
		dialogBuilder
				.setPositiveButton(
						R.string.approve_confirmation_dialog_positive_button_text,
						null);

		approveConfDialog = dialogBuilder.create();

		return approveConfDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int index) {
		// Both dialogs report their clicks here through this listener and are told apart by
		// comparing against the stored instances.
		if (dialog == approveConfDialog) {
			// Check whether any item has been chosen
			SparseBooleanArray checkedPos = adapter.getCheckedStates();
			int checkedItemPos = checkedPos.indexOfValue(true);

			ITimeSheetEmployeeListItem selectedItem = (ITimeSheetEmployeeListItem) adapter
					.getListItem(checkedPos.keyAt(checkedItemPos));

			// The approve Action comes from the button tag set in processActions; its rejection
			// reason is cleared so the approval carries none.
			Action triggeredAction = (Action) approveButton.getTag();
			
			triggeredAction.setRejectionReason(null);

			// The list item's id is mapped back to the cached TimeSheetEmployee, and this activity
			// is passed as the handler so entityCustomRequestSuccess is called when the request
			// succeeds.
			ActionRequest actionRequest = new ActionRequest(
					findTimeSheetRequestById(selectedItem.getItemId()),
					triggeredAction);
			// Send CUSTOM REQUEST (Action)
			EntityManager.getInstance().sendCustomRequest(actionRequest, null,
					this);

			// Show wait dialog
			showWaitingDialog(R.string.action_process_dlg_title);
		} else if (dialog == rejectionReasonDialog) {
			
			// No reasons were available, so nothing is sent.
			if (selRejReasonIndex == -1)
				return;
			ITimeSheetEmployeeListItem selectedItem = getSelectedListItem();

			Action triggeredAction = (Action) rejectButton.getTag();
			// The reason code, not its description, goes on the reject Action; e.g. index 1 sends
			// rejectionReasonList.get(1).getReasonCode().
			triggeredAction.setRejectionReason(rejectionReasonList
					.get(selRejReasonIndex).getReasonCode());
			

			ActionRequest actionRequest = new ActionRequest(
					findTimeSheetRequestById(selectedItem.getItemId()),
					triggeredAction);
			// Send CUSTOM REQUEST (Action)
			EntityManager.getInstance().sendCustomRequest(actionRequest, null,
					this);

			// Show wait dialog
			showWaitingDialog(R.string.action_process_dlg_title);

			// Reset to the first reason to match the preselection in the next dialog built.
			selRejReasonIndex = 0;
		
		}

	}
}
