/*
 * Shows the leave balances (time accounts) of one employee for one absence type, given by the
 * Parameters passed to the screen. Loading runs through refresh, which guards against overlapping
 * loads with isRefreshing, shows a progress dialog and starts performance timing, then queries
 * TimeAccountCollection with an employee and absence-type filter. Results come back through
 * entityQuerySuccess, which on the last result rebuilds the sorted list, puts the count in the
 * title, and closes the dialog and timing. Tapping a row opens the details screen for that
 * account, and the refresh menu item reloads from the server.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeAccountListItem;
import com.sap.mobile.hcm.hrapprovals.adapters.TimeAccountListItemAdapter;
import com.sap.mobile.hcm.hrapprovals.entities.TimeAccount;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityRequestStatus;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.IEntityQueryHandler;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.EntityBase;
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.DataEntriesComparator;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The screen is its own query handler, so every result and error of the queries it starts comes
 * back through the callbacks below.
 */
public class TimeAccountListActivity extends HRApprovalsActivityBase<TimeAccountListActivity.Parameters> implements IEntityQueryHandler
{
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";
	private static final String SCREEN_LOADING_INTERACTION_STEP = "Leave balances loading";

	public static class Parameters {

		private String employeeNumber;
		private String absenceTypeId;


		public Parameters(String employeeNumber, String absenceTypeId) {
			this.employeeNumber = employeeNumber;
			this.absenceTypeId = absenceTypeId;
		}

		public String getEmployeeNumber() {
			return employeeNumber;
		}

		public String getAbsenceTypeId() {
			return absenceTypeId;
		}
	}

	/**
	 * Recreated by each setupScreen call; refilled only in updateList.
	 */
	private TimeAccountListItemAdapter adapter;
	private ListView mainList;
	private TextView emptyView = null;
	/**
	 * True from the start of refresh until the last query result arrives or an error stops the
	 * query.
	 */
	private boolean isRefreshing = false;


	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState)
	{
		super.onCreateOnAppConsistent(savedInstanceState);

		setContentView(R.layout.time_accounts_list_screen);
		setupScreen();

		// The first load passes false, so it does not ask for a server load; the menu refresh
		// passes true.
		refresh(false);
	}


	@Override
	protected void refresh(boolean fromServer) {
		// A refresh asked for while a query is still running is dropped, even a server refresh
		// from the menu. The flag is cleared when the last query result arrives or an error stops
		// the query.
		if (!isRefreshing) {
			AppContext.getPerformanceAgent().startInteractionStep(SCREEN_LOADING_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME,
					IntervalsType.EndToEnd);
			// Detaching the empty label keeps "no entries" text from showing while the list is
			// blank during loading.
			mainList.setEmptyView(null);

			showWaitingDialog(R.string.progress_dlg_loading);
			isRefreshing = true;

			// The first flag carries fromServer, so a menu refresh asks for a server load.
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
			Parameters parameters = getParameter();

			FilterBuilder filter = new FilterBuilder();
			filter.addFilterParameterEQ("EmployeeNumber", parameters.getEmployeeNumber());
			filter.addFilterParameterEQ("AbsenceType", parameters.getAbsenceTypeId());

			// On a server refresh the cached items are dropped first, so only what the server
			// returns is shown.
			if (fromServer) {
				CacheHandler.removeCollectionItems("TimeAccountCollection", false);
			}

			EntityQuery query = new EntityQuery(
					EntityDescriptor.createForCollection("TimeAccountCollection",
										filter.toString(), TimeAccount.class),
					normalOptions);
			EntityManager.getInstance().query(query,this);
		}
	}

	private void setupScreen() {
		setTitleIcon(R.drawable.launcher_ab);

		// A negative count picks the title without a number.
		updateHeader(-1);

		// The views and the click listener are set up only once; the adapter below is replaced on
		// every call.
		if (mainList == null) {
			mainList = (ListView) findViewById(R.id.time_accounts_list);
			mainList.setItemsCanFocus(false);
			emptyView = (TextView) findViewById(R.id.time_accounts_empty_label);

			mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Each row's id is the account's collection item id, set in updateList, and it
					// becomes the parameter of the details screen.
					TimeAccountListItem item = (TimeAccountListItem) adapter.getItem(position);
					String timeAccountId = item.getItemId();

					startActivity(TimeAccountDetailsActivity.class, timeAccountId, false);
				}

			});
		}

		adapter = new TimeAccountListItemAdapter(this);
		// Automatic redraws are off so that updateList's adds don't each redraw the list; it calls
		// notifyDataSetChanged once at the end.
		adapter.setNotifyOnChange(false);
		mainList.setAdapter(adapter);

		mainList.setEmptyView(null);
	}

	private void updateHeader(int count) {
		int titleRes = count < 0 ? R.string.time_accounts_title:
				R.string.time_accounts_title_numbered;
		// The count is passed as a format argument even for the plain title, where String.format
		// ignores the extra argument.
		String title = getResources().getString(titleRes, count);
		setTitle(title);
	}

	private void updateList(DataCollection timeAccounts) {
		// The list is rebuilt from scratch, so accounts from an earlier load never remain.
		adapter.clear();

		List<TimeAccount> timeAccountsList = timeAccounts.getItems();

		DataEntriesComparator<TimeAccount> comparator = new DataEntriesComparator<TimeAccount>();
		// Newest end date first: an account ending in December comes before one ending in March.
		comparator.addSortFieldDescending("DeductionEndDate");
		Collections.sort(timeAccountsList, comparator);

		for (TimeAccount account : timeAccountsList) {
			TimeAccountListItem item = new TimeAccountListItem();

			item.setTopLabelText(account.getTimeAccountTypeName());

			Date date = account.getDeductionTo();
			item.setMiddleLabelText(String.format(getString(R.string.time_accounts_valid_until_string_format),
					Converter.toStringAsDate(date, CustomDateFormatter.getDefaultDaySpelledDateFormatter())));

			item.setBottomLeftLabelText(String.format(getString(R.string.time_accounts_entitlement_string_format),
					account.getFullEntitlementQuantitiy(), account.getTimeUnitName()));

			item.setAvailableBalance(account.getAvailableEntitlementQuantitiy());

			item.setItemId(account.getCollectionItemId());
			adapter.add(item);
		}
		// The empty label is attached only now, so it appears only when a finished load returned
		// no accounts.
		mainList.setEmptyView(emptyView);
		adapter.notifyDataSetChanged();
	}

	@Override
	public EntityManager.ProcessCode entityQueryError(EntityDescriptor id, EntityRequestStatus errorType,
			String errorStr, boolean isLast) {
		// The base class decides whether the query chain goes on or stops.
		EntityManager.ProcessCode code = super.entityQueryError(id, errorType, errorStr, isLast);
		// A chain that stops on the error never reaches the last result that clears the flag.
		if (code == EntityManager.ProcessCode.STOP) {
			isRefreshing = false;
		}
		return code;
	}

	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast,
			boolean isFromCache)
	{
		EntityDescriptor.EntityType entityType = id.getEntityType();
		String collectionId = id.getCollectionId();

		// Only the final TimeAccountCollection result fills the list; the header count then comes
		// from the adapter, so it matches the rows shown.
		if ((entityType == EntityDescriptor.EntityType.Collection)
				&& (collectionId.equals("TimeAccountCollection"))) {
			if (isLast)
			{
				updateList((DataCollection) entity);
				updateHeader(adapter.getCount());
			}
		}

		// Runs on the last result of any descriptor, so the dialog, the flag and the performance
		// timing are closed even when the collection check above did not match.
		if (isLast) {
			dismissWaitingDialog();
			isRefreshing = false;

			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.time_accounts_list_options_menu, menu);

		MAFUIFactory.getInstance().customizeOptionMenu(this, getResources());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.time_accounts_refresh:
			// Ignored while a load is still running, because of the isRefreshing guard in refresh.
			refresh(true);
			break;
		}

		return true;
	}

}
