/*
 * Tests the time account screens reached from a leave request's details: the account rows' labels
 * and available balance, a refresh after the request is decided on the server, and one account's
 * detail fields. Each test starts its own server because the data files differ, so there is no
 * @Before. The @After method stops whichever server the test started.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.sap.mobile.hcm.hrapprovals.adapters.TimeAccountListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import backend.ApprovalsServer;

/** Job 6: the requester's time accounts for the request's absence type, and one account's details. */
@RunWith(RobolectricTestRunner.class)
public class TimeAccountsTest {
	private ApprovalsServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void accountsOfTheRequesterRefreshAndOpenAnAccountsSelectedFields() throws Exception {
		server = TestSupport.startServer("/test_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
		// Request 1 is the one lasting 3.00 days, per the check in openAccounts.
		final TimeAccountListActivity accounts = openAccounts(1);
		assertEquals("Time accounts (2)", accounts.getTitle());
		TimeAccountListItem current = account(accounts, 0);
		assertEquals(Arrays.asList("Annual leave", "Valid until Wed, Mar 31, 2027", "Entitlement: 30.0 Days"),
				Arrays.asList(current.getTopLabelText(), current.getMiddleLabelText(), current.getBottomLeftLabelText()));
		assertEquals(15f, current.getAvailableBalance(), 0f); // 30 - 10 used - 2 approved - 3 requested
		assertEquals("Annual leave (previous year)", account(accounts, 1).getTopLabelText());

		// Deciding request 0001 on the server is what the refresh should pick up. Available rises
		// from 15 to 18, since its 3 requested days no longer count.
		LeaveRequestsTest.decideElsewhere(server, "0001", 1);
		accounts.onOptionsItemSelected(new RoboMenuItem(R.id.time_accounts_refresh));
		// The refresh is asynchronous, so the test polls for the new balance instead of asserting
		// at once.
		TestSupport.waitFor(() -> account(accounts, 0).getAvailableBalance() == 18f);

		// The details show two decimals (18.00) where the list item holds a float (18f).
		assertEquals(Arrays.asList("Time Account=Annual leave", "Deductible Until=Wed, Mar 31, 2027",
				"Entitlement=30.00 Days", "Available=18.00 Days"), details(accounts, 0));
	}

	@Test
	public void withoutFieldSelectionTheDetailsShowTheFixedFieldsInDisplayOrder() throws Exception {
		server = TestSupport.startServer("/time_account_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
		TimeAccountListActivity accounts = openAccounts(0);
		assertEquals(Arrays.asList("Time Account=Annual leave", "Deductible From=Thu, Jan 1, 2026",
				"Deductible Until=Wed, Mar 31, 2027", "Valid From=Thu, Jan 1, 2026", "Valid To=Thu, Dec 31, 2026",
				"Unit=Days", "Entitlement=30.00 Days", "Used=10.50 Days", "Requested=1.00 Days", "Approved=0.00 Days",
				"Planned=1.00 Days", "Available=18.50 Days"), details(accounts, 0));
	}

	/** From the leave request list, the request's details (checks its start and duration) and its time accounts button. */
	private TimeAccountListActivity openAccounts(int request) throws Exception {
		LeaveRequestListActivity list = LeaveRequestsTest.openList(server);
		LeaveRequestDetailsActivity details = LeaveRequestsTest.openDetails(list, request);
		// The index selects the expected duration: 1 expects 3.00 days and 0 expects 1.00 day.
		// Both requests start on the same day.
		assertTrue(TestSupport.texts(details).containsAll(Arrays.asList("From: Mon, Dec 14, 2026", // all day: no time
				request == 1 ? "3.00 days" : "1.00 day")));
		details.findViewById(R.id.show_time_accounts_button).performClick();
		final TimeAccountListActivity accounts = TestSupport.next(details, TimeAccountListActivity.class);
		// The screen starts empty and fills once the server answers.
		TestSupport.waitFor(() -> rows(accounts).getCount() > 0);
		return accounts;
	}

	private static ListAdapter rows(TimeAccountListActivity accounts) {
		return ((ListView) accounts.findViewById(R.id.time_accounts_list)).getAdapter();
	}

	private static TimeAccountListItem account(TimeAccountListActivity accounts, int position) {
		return (TimeAccountListItem) rows(accounts).getItem(position);
	}

	/** Taps the account; its details' rows as "label=value". */
	private static List<String> details(TimeAccountListActivity accounts, int position) throws Exception {
		ListView rows = (ListView) accounts.findViewById(R.id.time_accounts_list);
		// The position doubles as the child index, which holds while the list is at its top.
		rows.performItemClick(rows.getChildAt(position), position, position);
		TimeAccountDetailsActivity details = TestSupport.next(accounts, TimeAccountDetailsActivity.class);
		final ListView fields = (ListView) details.findViewById(R.id.time_account_details_list_view);
		// The adapter is set only after the account's fields arrive.
		TestSupport.waitFor(() -> fields.getAdapter() != null);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			TimeAccountDetailsActivity.DisplayableTimeAccountField field =
					(TimeAccountDetailsActivity.DisplayableTimeAccountField) fields.getAdapter().getItem(i);
			result.add(field.getLabel() + "=" + field.getValue());
		}
		return result;
	}
}
