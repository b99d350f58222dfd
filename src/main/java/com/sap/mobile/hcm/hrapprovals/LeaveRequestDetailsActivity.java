/*
 * Shows one leave request, fetched by the string parameter, and lets the user approve or reject it
 * with a comment. onCreate builds the approve/reject footer, enables its buttons from cached
 * actions and starts the item query. entityQuerySuccess stores the item and fills the screen,
 * taking field labels from cached metadata. A button click opens a comment dialog, whose return
 * sends an ActionRequest. On success the item leaves the cache, the workspace count drops, offline
 * state is recorded if needed and the screen finishes; on error the wait dialog closes and an
 * error is shown. leaveRequestItem and clickedActionButton carry state between these callbacks.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.maf.uicontrols.view.MAFButton;
import com.sap.maf.uicontrols.view.MAFDialog;
import com.sap.mobile.hcm.hrapprovals.dialogs.CommentDialog;
import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.LeaveRequest;
import com.sap.mobile.hcm.hrapprovals.requests.ActionRequest;
import com.sap.mobile.lib.sdmparser.ISDMODataEntityType;
import com.sap.mobile.lib.sdmparser.ISDMODataProperty;
import com.sap.mobile.lib.sdmparser.ISDMODataSchema;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.ErrorDisplay;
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
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.Calendar;
import java.util.List;

public class LeaveRequestDetailsActivity extends HRApprovalsActivityBase<String>
		implements View.OnClickListener, IEntityQueryHandler, IEntityCustomRequestHandler, CommentDialog.CommentDialogListener {
	private static final String TAG = "LeaveRequestDetailsActivity";

	/**
	 * Bundle key that carries the note text from the notes click listener to onPrepareDialog.
	 */
	private static final String CONVERSATION_MESSAGE_KEY = "conversation_message";
	private static final String APPROVE_REJECT_INTERACTION_STEP = "Approve / reject";
	/**
	 * Interval started in onCommentDialogReturn and stopped in both the success and the error
	 * callback of the custom request.
	 */
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
	/**
	 * Stays null until entityQuerySuccess runs. The click listeners and request callbacks read it
	 * later.
	 */
	private LeaveRequest leaveRequestItem = null;
	private List<Action> actionList = null;
	private Button approveButton = null;
	private Button rejectButton = null;
	/**
	 * Set in onClick and read in onCommentDialogReturn. Its tag holds the Action to send.
	 */
	private View clickedActionButton = null;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AppContext.getLogger().i(TAG, "Creating dialog ID: " + Integer.toString(id));
		switch (id) {
		case HRApprovalsConstants.DIALOG_ID_LEAVE_REQUEST_DETAILS_CONVERSATION_DIALOG:
			MAFDialog conversationDialog = new MAFDialog(this);
			conversationDialog.setTitle(this.getString(R.string.leave_request_details_conversation_title));
			// The dialog is created once per id and reused, so the real note text is filled in by
			// onPrepareDialog each time it is shown.
			conversationDialog.setMessage("");
			conversationDialog.setPositiveButton(R.string.leave_request_details_conversation_ok, null);
			return conversationDialog;
		default:
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	public EntityManager.ProcessCode entityCustomRequestError(RequestBase request, EntityRequestStatus errorType, String errorStr) {
		// On a client error, remove the leave request and team calendar collections from the cache.
		if (errorType == EntityRequestStatus.CLIENT_ERROR) {
			CacheHandler.removeCollectionItems("LeaveRequestCollection", false);
			CacheHandler.removeCollectionItems("TeamCalendarCollection", false);
			// Notify observers on the LeaveRequestCollection
			EntityManager.getInstance().fireCollectionChanged("LeaveRequestCollection", leaveRequestItem.getCollectionItemId(),
					ICollectionChangedHandler.ActionType.UPDATED);

		}
		// Runs for every error type, so the wait dialog and the performance measurements started
		// in onCommentDialogReturn always end.
		dismissWaitingDialog();
		AppContext.getLogger().d(TAG, "in entityCustomRequestError");
		AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
		AppContext.getPerformanceAgent().stopInteractionStep();
		// The ProcessCode chosen by the error display is returned to the entity manager as is.
		return ErrorDisplay.show(this, null, errorType, errorStr, true);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		AppContext.getLogger().i(TAG, "Preparing dialog ID: " + Integer.toString(id) + ", dialog: " + dialog.toString() + ", dialog's context: " + dialog.getContext().toString());
		switch (id) {
		case HRApprovalsConstants.DIALOG_ID_LEAVE_REQUEST_DETAILS_CONVERSATION_DIALOG:
			// The args are the bundle passed to showDialog from the notes click listener.
			String message = args.getString(CONVERSATION_MESSAGE_KEY);
			// The cast holds because onCreateDialog builds a MAFDialog for this id.
			MAFDialog conversationDialog = (MAFDialog) dialog;
			conversationDialog.setMessage(message);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		setContentView(R.layout.leave_request_details_screen);
		// Must run before getActionsFromCache, which enables approveButton and rejectButton. Those
		// fields are assigned here, and the reverse order would dereference null.
		setupFooter();
		// false lets the query be answered from the cache; the result arrives in
		// entityQuerySuccess.
		retrieveLeaveRequestItemData(false);
		getActionsFromCache();

		TextView notesView = (TextView) findViewById(R.id.notes_value);
		notesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The note is read at click time, so it reflects whichever item the query
				// delivered last.
				bundle.putString(CONVERSATION_MESSAGE_KEY, leaveRequestItem.getNote());
				showDialog(HRApprovalsConstants.DIALOG_ID_LEAVE_REQUEST_DETAILS_CONVERSATION_DIALOG, bundle);
			}
		});
	}

	private void getActionsFromCache() {
		// All three options are false and queryFirstFromCache is used, so only the cache is
		// consulted, with no server round trip.
		EntityQueryOptions queryOptions = new EntityQueryOptions(false, false, false);
		DataCollection collection = (DataCollection) EntityManager.getInstance().queryFirstFromCache(
				new EntityQuery(EntityDescriptor.createForCollection("ActionCollection", "", Action.class), queryOptions));
		// Without cached actions the buttons stay disabled, as the layout gives them.
		if (collection != null) {
			processActions(collection);
		}
	}

	/**
	 * Parsing actions in case that they are in cache
	 */
	private void processActions(DataCollection data) {
		// Unchecked cast: the collection was queried with Action.class as its item type.
		actionList = (List<Action>) data.getItems();
		// Only actions for LeaveRequestCollection count. Each matching action enables its button
		// and is stored as the button's tag for onCommentDialogReturn. If two actions share a
		// name, the later one wins.
		for (Action action : actionList) {
			if ("LeaveRequestCollection".equals(action.getEntitySetName())) {
				if ("PREPARE_APPROVE".equals(action.getAction())) {
					approveButton.setEnabled(true);
					approveButton.setTag(action);
				} else if ("PREPARE_REJECT".equals(action.getAction())) {
					rejectButton.setEnabled(true);
					rejectButton.setTag(action);

				}
			}
		}

	}

	private void setupFooter() {
		// Inflated without a parent, so layout parameters are set explicitly before the view is
		// added to the footer.
		View approveRejectFooter = getLayoutInflater().inflate(R.layout.approver_footer, null, false);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		approveRejectFooter.setLayoutParams(layoutParams);
		addViewToFooter(approveRejectFooter);
		setFooterVisible(true);

		// The buttons live in the footer layout, so they can only be found after addViewToFooter
		// has attached it.
		approveButton = (Button) findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
		rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(this);
	}

	private void retrieveLeaveRequestItemData(boolean fromServer) {
		EntityQueryOptions queryOptions = new EntityQueryOptions(fromServer, true, false);
		// getParameter() supplies the collection item id of the request to show.
		EntityManager.getInstance().query(
				new EntityQuery(EntityDescriptor.createForCollectionItem("LeaveRequestCollection", getParameter(), LeaveRequest.class), queryOptions),
				this);
	}

	private void setLabel(ISDMODataEntityType entityType, int viewId, String nameValue) {
		TextView labelView = (TextView) findViewById(viewId);
		setLabel(entityType, labelView, nameValue);
	}

	/**
	 * Setting label according to SAP label annotation
	 */
	private void setLabel(ISDMODataEntityType entityType, TextView textView, String nameValue) {
		String labelValue = getLabelFor(entityType, nameValue);
		textView.setText(labelValue);
	}

	private String getLabelFor(ISDMODataEntityType entityType, String nameValue) {
		// Looks up metadata properties whose "name" attribute equals nameValue. Exactly one match
		// is required, otherwise an IllegalStateException stops screen setup. The property's
		// "sap:label" attribute is returned; for example, "StartDate" yields the label shown in
		// the "from" line.
		List<ISDMODataProperty> propertiesByName = entityType.getPropertiesWithAttribute("name", nameValue);
		if (propertiesByName.size() != 1) {
			throw new IllegalStateException(String.format("Count of properties with name %s = %d", nameValue, propertiesByName.size()));
		}
		ISDMODataProperty property = propertiesByName.get(0);
		return property.getAttribute("sap:label");
	}

	/**
	 * Setting up details screen according to the leave request item
	 */
	private void setupScreen() {
		ISDMODataSchema metadata = CacheHandler.getMetadata();
		ISDMODataEntityType entityType = metadata.getEntityType("LeaveRequest");
		setTitleIcon(R.drawable.launcher_ab);
		setTitle(R.string.leave_request_title);
		TextView headerView = (TextView) findViewById(R.id.leave_request_details_header);
		// The header's layout text is uppercased at run time, as are the notes and
		// additional-information labels below.
		headerView.setText(headerView.getText().toString().toUpperCase());
		TextView notesLabelView = (TextView) findViewById(R.id.notes_label);

		setLabel(entityType, notesLabelView, "Note");
		// Uppercased after setLabel, so the metadata label is what gets uppercased.
		notesLabelView.setText(notesLabelView.getText().toString().toUpperCase());
		TextView additionalInfoLabelView = (TextView) findViewById(R.id.additional_inf_label);
		additionalInfoLabelView.setText(additionalInfoLabelView.getText().toString().toUpperCase());
		// Case-insensitive match, so "TRUE" or "True" also count as all-day. Times are added to
		// date expressions only when the request is not all-day.
		boolean allDayFlag = "true".equalsIgnoreCase(leaveRequestItem.getAllDayFlag());
		TextView leaveType = (TextView) findViewById(R.id.leave_type_label);
		leaveType.setText(leaveRequestItem.getLeaveTypeDescription());
		String leaveRequestFromLabelKey = "StartDate";
		String leaveRequestFromLabelText = getLabelFor(entityType, leaveRequestFromLabelKey);
		String requestedDateFrom = Converter.toDateTimeExpression(!allDayFlag, leaveRequestItem.getStartDate(), leaveRequestItem.getStartTime());
		TextView leaveRequestFrom = (TextView) findViewById(R.id.leave_request_from_label);
		// The format resource receives the metadata label and the formatted date as its two
		// arguments; the "to" line below works the same way.
		leaveRequestFrom.setText(getResources().getString(R.string.leave_request_from_label, leaveRequestFromLabelText, requestedDateFrom));
		String requestedDateTo = Converter.toDateTimeExpression(!allDayFlag, leaveRequestItem.getEndDate(), leaveRequestItem.getEndTime());
		String leaveRequestToLabelKey = "EndDate";
		String leaveRequestToLabelText = getLabelFor(entityType, leaveRequestToLabelKey);
		TextView leaveRequestTo = (TextView) findViewById(R.id.leave_request_to_label);
		leaveRequestTo.setText(getResources().getString(R.string.leave_request_to_label, leaveRequestToLabelText, requestedDateTo));

		String requester = leaveRequestItem.getRequesterName();
		TextView requesterLabel = (TextView) findViewById(R.id.requester_label);
		setLabel(entityType, requesterLabel, "RequesterName");
		TextView requesterValue = (TextView) findViewById(R.id.requester_value);

		// With no requester name, the label, value and divider_3 are hidden instead of showing an
		// empty row.
		if (requester == null || requester.length() == 0) {
			requesterLabel.setVisibility(View.GONE);
			requesterValue.setVisibility(View.GONE);
			View requesterDivider = findViewById(R.id.divider_3);
			requesterDivider.setVisibility(View.GONE);
		} else {
			requesterValue.setText(requester);
		}
		String attAbsDaysExpression = setupAttAbsExpression(allDayFlag, leaveRequestItem.getAbsenceDays(), leaveRequestItem.getAbsenceHours());
		TextView attAbsDaysLabel = (TextView) findViewById(R.id.att_abs_days_label);
		setLabel(entityType, attAbsDaysLabel, "AbsenceDays");

		TextView attAbsDaysValue = (TextView) findViewById(R.id.att_abs_days_value);

		// An empty expression comes from setupAttAbsExpression when a non-all-day request has no
		// hours; the duration row and divider_4 are then hidden.
		if (attAbsDaysExpression == null || attAbsDaysExpression.length() == 0) {
			attAbsDaysLabel.setVisibility(View.GONE);
			attAbsDaysValue.setVisibility(View.GONE);
			View attAbsDaysDivider = findViewById(R.id.divider_4);
			attAbsDaysDivider.setVisibility(View.GONE);
		} else {
			attAbsDaysValue.setText(attAbsDaysExpression);
		}

		TextView lastChangedLabel = (TextView) findViewById(R.id.last_changed_label);
		setLabel(entityType, lastChangedLabel, "ChangeDate");
		TextView lastChangedValue = (TextView) findViewById(R.id.last_changed_value);

		String changedOnDateTimeExpression = Converter.toDateTimeExpression(!allDayFlag, leaveRequestItem.getChangeDate(),
				leaveRequestItem.getChangeTime());
		// Only the label and value are hidden here; unlike the other rows, no divider is hidden.
		if (changedOnDateTimeExpression == null || changedOnDateTimeExpression.length() == 0) {
			lastChangedLabel.setVisibility(View.GONE);
			lastChangedValue.setVisibility(View.GONE);
		} else {
			lastChangedValue.setText(changedOnDateTimeExpression);
		}

		String noteValueText = leaveRequestItem.getNote();
		TextView noteLabel = (TextView) findViewById(R.id.notes_label);
		TextView noteValue = (TextView) findViewById(R.id.notes_value);
		// An empty note hides its row along with both note dividers, so no tappable empty notes
		// view remains.
		if (noteValueText == null || noteValueText.length() == 0) {
			noteLabel.setVisibility(View.GONE);
			noteValue.setVisibility(View.GONE);
			View noteDivider = findViewById(R.id.divider_5);
			noteDivider.setVisibility(View.GONE);
			noteDivider = findViewById(R.id.note_divider);
			noteDivider.setVisibility(View.GONE);
		} else {
			noteValue.setText(noteValueText);
		}

		String requesterNumber = leaveRequestItem.getRequesterNumber();
		String absenceType = leaveRequestItem.getLeaveTypeId();
		// Built once during setup and captured as final by the click listener, so later clicks use
		// these values.
		final TimeAccountListActivity.Parameters timeAccountData = new TimeAccountListActivity.Parameters(requesterNumber, absenceType);

		MAFButton timeAccountButton = (MAFButton) findViewById(R.id.show_time_accounts_button);
		timeAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(TimeAccountListActivity.class, timeAccountData, false);
			}
		});

		MAFButton teamCalendarButton = (MAFButton) findViewById(R.id.show_team_calendar_button);
		teamCalendarButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dates are read from leaveRequestItem when the button is clicked and copied
				// into Calendar objects for the team calendar parameters.
				Calendar startDate = Calendar.getInstance();
				startDate.setTime(leaveRequestItem.getStartDate());
				Calendar endDate = Calendar.getInstance();
				endDate.setTime(leaveRequestItem.getEndDate());
				TeamCalendarActivity.Parameters parameters = new TeamCalendarActivity.Parameters(leaveRequestItem.getRequesterNumber(), startDate, endDate);
				startActivity(TeamCalendarActivity.class, parameters, false);
			}
		});

	}

	/**
	 * Builds the absence duration text: days for all-day requests, otherwise hours (empty if no hours are given).
	 */
	private String setupAttAbsExpression(boolean allDayFlag, String attAbsDays, String attAbsHours) {
		// The numeric value only chooses between singular and plural; the original string is what
		// gets formatted. Example: all-day with "1.5" days gives 1.5 > 1.0, so the plural days
		// text is used with "1.5", while "1" uses the singular. Non-all-day with "0.5" hours uses
		// the singular hour text.
		StringBuffer attAbsExpression = new StringBuffer();
		if (allDayFlag) {
			double attAbsDaysNum = Double.parseDouble(attAbsDays);
			attAbsExpression.append(getResources().getString(
					(attAbsDaysNum > 1.0) ? R.string.att_abs_days_days : R.string.att_abs_days_day, attAbsDays));
		} else {
			if (attAbsHours == null || attAbsHours.length() == 0) {
				return "";
			}
			double attAbsHoursNum = Double.parseDouble(attAbsHours);
			attAbsExpression.append(getResources().getString(
					(attAbsHoursNum > 1.0) ? R.string.att_abs_days_hours : R.string.att_abs_days_hour, attAbsHours));
		}
		return attAbsExpression.toString();
	}

	// ************************************************************************
	// ********** Implementing IEntityQueryHandler **********
	// ************************************************************************
	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast, boolean isFromCache) {
		// Each delivered entity replaces the stored item and rebuilds the whole screen.
		leaveRequestItem = (LeaveRequest) entity;
		setupScreen();
		return false;
	}

	// ************************************************************************
	// ********** Implementing OnClickListener **********
	// ************************************************************************

	public void onClick(View v) {
		// Kept so the comment dialog callback knows which button, and so which Action, started it.
		clickedActionButton = v;
		int dialogTitleID, commitButtonTextID;
		// Any view other than the reject button is handled as approve.
		if (v.getId() == R.id.reject_button) {
			dialogTitleID = R.string.leave_requests_add_comment_reject_title;
			commitButtonTextID = R.string.leave_requests_add_comment_reject_button_text;
		} else {
			dialogTitleID = R.string.leave_requests_add_comment_approve_title;
			commitButtonTextID = R.string.leave_requests_add_comment_approve_button_text;
		}
		CommentDialog commentDialog = new CommentDialog(this, this, getString(dialogTitleID), getString(commitButtonTextID),
				getString(R.string.leave_requests_add_comment_label));
		commentDialog.show();
	}

	// ************************************************************************
	// ********** Implementing CommentDialogListener **********
	// ************************************************************************

	@Override
	public void onCommentDialogReturn(boolean isOK, String comment) {
		// A cancelled dialog sends nothing, and the button can be pressed again.
		if (isOK) {
			AppContext.getPerformanceAgent().startInteractionStep(APPROVE_REJECT_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
			// The tag was set in processActions when the button was enabled.
			Action triggeredAction = (Action) clickedActionButton.getTag();
			triggeredAction.setComment(comment);
			ActionRequest actionRequest = new ActionRequest(leaveRequestItem, triggeredAction);
			// The outcome arrives in entityCustomRequestSuccess or entityCustomRequestError, and
			// each of them dismisses the waiting dialog shown next.
			EntityManager.getInstance().sendCustomRequest(actionRequest, null, this);
			showWaitingDialog(R.string.action_process_dlg_title);
		}
	}

	@Override
	public void entityCustomRequestSuccess(RequestBase request, Object result) {
		AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
		AppContext.getPerformanceAgent().stopInteractionStep();

		// The local item is dropped from the cache and the count is updated before any offline
		// state is recorded.
		handleItemUpdate(leaveRequestItem);
		if (AppContext.offlineMode) {
			int leaveRequestState = LeaveRequest.APPROVED_IN_OFFLINE;
			// Every action other than PREPARE_APPROVE is recorded as rejected.
			if(!"PREPARE_APPROVE".equals(((ActionRequest)request).getAction().getAction())){
				leaveRequestState = LeaveRequest.REJECTED_IN_OFFLINE;
			}
			// The state is keyed by the item's collection id, the same key under which it was just
			// removed from the cache.
			OfflineChanges.getInstance().putLeaveRequestState(leaveRequestItem.getCollectionItemId(), leaveRequestState);
		}
		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.successful_lr_action_msg), Toast.LENGTH_SHORT);
		toast.show();
		dismissWaitingDialog();
		// Closes the details screen once the action succeeds; the list has already been told the
		// item was deleted.
		finish();

	}

	private void handleItemUpdate(LeaveRequest leaveRequest) {
		Workspace workspace = (Workspace) AppContext.getWorkspace();
		// Lowers the workspace's leave request count by one for the handled request.
		workspace.setLeaveRequestCount(workspace.getLeaveRequestCount() - 1);
		CacheHandler.removeCollectionItem("LeaveRequestCollection", leaveRequest.getCollectionItemId());
		// The whole team calendar cache is cleared, since the handled request can change its
		// contents.
		CacheHandler.removeCollectionItems("TeamCalendarCollection", false);
		// Notify observers on the LeaveRequestCollection
		EntityManager.getInstance().fireCollectionChanged("LeaveRequestCollection", leaveRequest.getCollectionItemId(),
				ICollectionChangedHandler.ActionType.DELETED);

	}

}
