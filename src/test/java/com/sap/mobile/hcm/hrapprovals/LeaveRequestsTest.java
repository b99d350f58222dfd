/*
 * Tests of deciding leave requests through the list, the details screen and the editable list, run
 * against a new server for each test. Each test checks both the screens and the server's stored
 * records. A decision always goes the same way: a row is selected by long press or checked,
 * approve or reject is pressed, TestSupport.comment answers the comment dialog, and the test waits
 * for the screens to reload. The helpers at the end reach into TestSupport.service by reflection:
 * from data to leaveRequests, then to the id, status, comment and version fields. Renaming any of
 * those fields breaks the lookups.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sap.mobile.hcm.hrapprovals.dialogs.CommentDialog;
import com.sap.mobile.meps.core.adapters.IListItem;
import com.sap.mobile.meps.core.data.CacheHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import backend.ApprovalsServer;

/**
 * Jobs 4, 5 and 13: the leave request list, a request's details and the editable list, deciding
 * with a comment. In the test data Eva Stone's request 0002 (changed yesterday, 13:00-17:00 next
 * Thursday) comes before Paul Hart's 0001 (changed two days ago, next Monday to Wednesday).
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveRequestsTest {
	private ApprovalsServer server;

	@Before
	public void startServer() throws Exception {
		// Dates in the rows are relative to Wednesday Dec 9. Next Thursday is Dec 17, next Monday
		// to Wednesday is Dec 14-16, and yesterday is Tuesday Dec 8.
		server = TestSupport.startServer("/test_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void listApprovesTheSelectedRequestAndRefreshes() throws Exception {
		final LeaveRequestListActivity list = openList(server);
		assertEquals("Leave requests (2)", list.getTitle());
		IListItem eva = row(list, 0);
		// A row's four labels are the requester, the date or range, the leave type and the
		// last-changed date.
		assertEquals(Arrays.asList("Eva Stone", "Thu, Dec 17, 2026", "Time off in lieu", "Tue, Dec 8, 2026"),
				Arrays.asList(eva.getTopLabelText(), eva.getMiddleLabelText(), eva.getBottomLeftLabelText(),
						eva.getBottomRightLabelText()));
		assertNotNull(eva.getLeftIcon());
		assertEquals("Mon, Dec 14, 2026 - Wed, Dec 16, 2026", row(list, 1).getMiddleLabelText());
		// The footer with the approve and reject buttons stays hidden until a row is selected.
		assertFalse(footerShown(list));

		// A long press on position 1 selects request 0001 and shows the footer.
		TestSupport.longPress(list, R.id.leave_request_list, 1);
		assertTrue(footerShown(list) && list.findViewById(R.id.approve_button).isEnabled());
		list.findViewById(R.id.approve_button).performClick();
		TestSupport.comment("Enjoy your trip");
		// The decision and the reload run asynchronously, so the test polls until the row count
		// drops from 2 to 1.
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("Eva Stone", row(list, 0).getTopLabelText());
		assertEquals("Leave requests (1)", list.getTitle());
		assertFalse(footerShown(list));
		assertEquals(list.getString(R.string.successful_lr_action_msg), ShadowToast.getTextOfLatestToast());
		// Reads the server's own record by reflection, to prove that the status and the comment
		// reached it.
		assertEquals("A", stored("0001", "status"));
		assertEquals("Enjoy your trip", stored("0001", "comment"));

		// Version 3 is the server's current version of 0002. The menu refresh then has to drop the
		// last row and show the empty label.
		decideElsewhere(server, "0002", 3);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.leave_requests_refresh));
		TestSupport.waitFor(() -> rows(list).getCount() == 0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.leave_request_empty_label).getVisibility());
	}

	@Test
	public void detailsRejectWithACommentAndOpenTheTeamCalendarOfTheRange() throws Exception {
		final LeaveRequestListActivity list = openList(server);
		LeaveRequestDetailsActivity details = openDetails(list, 0);
		// containsAll ignores order and any other texts on the screen. A time range of 13:00-17:00
		// should show as "4.00 hours".
		assertTrue(TestSupport.texts(details).containsAll(Arrays.asList("Time off in lieu",
				"From: Thu, Dec 17, 2026 13:00", "To: Thu, Dec 17, 2026 17:00", "DETAILS", "Requested By", "Eva Stone",
				"Duration", "4.00 hours", "Last Changed", "Tue, Dec 8, 2026 16:40", "NOTE", "Dentist")));
		details.findViewById(R.id.notes_value).performClick();
		assertEquals(Integer.valueOf(1003), shadowOf(details).getLastShownDialogId());

		details.findViewById(R.id.show_team_calendar_button).performClick();
		// The team calendar opens with the request's range. For a one-day request, the start and
		// end are both the 17th.
		TeamCalendarActivity.Parameters range = TestSupport.next(details, TeamCalendarActivity.class).getParameter();
		assertEquals("00000102", range.getEmployeeNumber());
		assertEquals(17, range.getStartDate().get(Calendar.DAY_OF_MONTH));
		assertEquals(17, range.getEndDate().get(Calendar.DAY_OF_MONTH));

		details.findViewById(R.id.reject_button).performClick();
		TestSupport.comment("Please take Friday instead");
		// Rejecting from the details screen finishes it. The list underneath has already reloaded
		// to the one remaining request.
		TestSupport.waitFor(() -> details.isFinishing());
		assertEquals(1, rows(list).getCount());
		assertEquals("Paul Hart", row(list, 0).getTopLabelText());
		assertEquals("R", stored("0002", "status"));
		assertEquals("Please take Friday instead", stored("0002", "comment"));
	}

	@Test
	public void detailsAndEditableListOpenWithTheButtonsDisabledWhenNoActionsAreCached() throws Exception {
		LeaveRequestListActivity list = openList(server);
		// Clears the cached actions after openList has waited for them. Screens opened afterwards
		// find no actions, so they still show the request but keep both decision buttons disabled.
		CacheHandler.removeCollectionItems("ActionCollection", false);
		LeaveRequestDetailsActivity details = openDetails(list, 0);
		assertTrue(TestSupport.texts(details).contains("Eva Stone"));
		assertFalse(details.findViewById(R.id.approve_button).isEnabled());
		assertFalse(details.findViewById(R.id.reject_button).isEnabled());
		// The menu item R.id.custom opens the editable list.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.custom));
		EditableLeaveRequestListActivity editable = TestSupport.next(list, EditableLeaveRequestListActivity.class);
		assertFalse(editable.findViewById(R.id.approve_button).isEnabled());
	}

	@Test
	public void editableListApprovesTheCheckedRequest() throws Exception {
		final LeaveRequestListActivity list = openList(server);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.custom));
		final EditableLeaveRequestListActivity editable = TestSupport.next(list, EditableLeaveRequestListActivity.class);
		ListView rows = (ListView) editable.findViewById(R.id.leave_request_list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Paul Hart", ((IListItem) rows.getAdapter().getItem(1)).getTopLabelText());
		// Approve stays disabled until a row is checked.
		assertFalse(editable.findViewById(R.id.approve_button).isEnabled());

		// The click goes to the laid-out child at position 1. Only that row's checkbox may turn
		// on, and both buttons become enabled.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		TestSupport.waitFor(() -> ((CheckBox) rows.getChildAt(1).findViewById(R.id.list_item_checkbox)).isChecked());
		assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.list_item_checkbox)).isChecked());
		assertTrue(editable.findViewById(R.id.approve_button).isEnabled());
		assertTrue(editable.findViewById(R.id.reject_button).isEnabled());
		editable.findViewById(R.id.approve_button).performClick();
		// An empty comment is accepted, and the decision still goes through.
		TestSupport.comment("");
		TestSupport.waitFor(() -> editable.isFinishing());
		// The editable list reports success with successful_action_msg, not the
		// successful_lr_action_msg of the plain list.
		assertEquals(editable.getString(R.string.successful_action_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("A", stored("0001", "status"));
		assertEquals(1, rows(list).getCount());
		assertEquals("Eva Stone", row(list, 0).getTopLabelText());
	}

	@Test
	public void aCommentWithAmpersandEqualsAndSpacesReachesTheServerUnchanged() throws Exception {
		LeaveRequestListActivity list = openList(server);
		TestSupport.longPress(list, R.id.leave_request_list, 0);
		list.findViewById(R.id.reject_button).performClick();
		// The comment holds &, =, +, %, ?, a colon and a double space. Each must survive encoding
		// and reach the server byte for byte.
		TestSupport.comment("Sorry & thanks: a=b  c+d 100% ?x");
		TestSupport.waitFor(() -> "R".equals(stored("0002", "status")));
		assertEquals("Sorry & thanks: a=b  c+d 100% ?x", stored("0002", "comment"));
	}

	@Test
	public void aStaleVersionIsRefusedAndTheReloadedListDecidesWithTheNewVersion() throws Exception {
		final LeaveRequestListActivity list = openList(server);
		// Keeps the item instance, so the wait below can tell when the list has been rebuilt with
		// new items.
		final IListItem before = row(list, 0);
		set("0002", "version", 2); // the requester changed the request meanwhile
		TestSupport.longPress(list, R.id.leave_request_list, 0);
		list.findViewById(R.id.approve_button).performClick();
		TestSupport.comment("");
		// The wait ends when row 0 is a new object, meaning the list has reloaded, and the approve
		// button's tag is set again.
		TestSupport.waitFor(() -> row(list, 0) != before && list.findViewById(R.id.approve_button).getTag() != null);
		Dialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(error instanceof ProgressDialog);
		// The refusal shows the client error title. The request stays pending, both rows remain
		// and the footer is hidden.
		assertEquals(list.getString(com.sap.mobile.meps.core.R.string.error_title_client_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("P", stored("0002", "status"));
		assertEquals(2, rows(list).getCount());
		assertFalse(footerShown(list));

		// The second attempt uses the reloaded version 2, so the server accepts it and the request
		// becomes "A".
		TestSupport.longPress(list, R.id.leave_request_list, 0);
		list.findViewById(R.id.approve_button).performClick();
		TestSupport.comment("");
		TestSupport.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("A", stored("0002", "status"));
	}

	/** Logs on and opens the home screen's first entry; returns the list once rows and actions are in. */
	static LeaveRequestListActivity openList(ApprovalsServer server) throws Exception {
		MainActivity home = HomeScreenTest.logOn(server);
		((ListView) home.findViewById(R.id.main_list)).performItemClick(null, 0, 0);
		final LeaveRequestListActivity list = TestSupport.next(home, LeaveRequestListActivity.class);
		// The list is ready only when it has rows and the approve button carries a tag. The tag is
		// the signal that the actions have loaded.
		TestSupport.waitFor(() -> rows(list).getCount() > 0 && list.findViewById(R.id.approve_button).getTag() != null);
		return list;
	}

	/** Taps the row; returns the details screen once the request is shown. */
	static LeaveRequestDetailsActivity openDetails(LeaveRequestListActivity list, int position) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.leave_request_list);
		// getChildAt counts only the laid-out children, so the position must be visible on screen.
		rows.performItemClick(rows.getChildAt(position), position, position);
		final LeaveRequestDetailsActivity details = TestSupport.next(list, LeaveRequestDetailsActivity.class);
		// The "DETAILS" heading appears only once the request has loaded.
		TestSupport.waitFor(() -> TestSupport.texts(details).contains("DETAILS"));
		return details;
	}

	static ListAdapter rows(LeaveRequestListActivity list) {
		return ((ListView) list.findViewById(R.id.leave_request_list)).getAdapter();
	}

	static IListItem row(LeaveRequestListActivity list, int position) {
		return (IListItem) rows(list).getItem(position);
	}

	private static boolean footerShown(LeaveRequestListActivity list) {
		return list.findViewById(R.id.ll_footer).getVisibility() == View.VISIBLE;
	}

	/** Another approver rejects the request at the server. */
	static void decideElsewhere(ApprovalsServer server, String requestId, int version) throws Exception {
		// Fails unless the server answers 200, so the version passed must be the current one.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getServiceUrl() + "/ApplyLeaveDecision?RequestId="
				+ requestId + "&Version=" + version + "&Decision=PREPARE_REJECT&Comment=").openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
	}

	/** A field of the server's record of the leave request. */
	static Object stored(String requestId, String name) throws Exception {
		// record is called twice, and each call scans the server's list again.
		return field(record(requestId), name).get(record(requestId));
	}

	private static void set(String requestId, String name, int value) throws Exception {
		// setInt works only if the field is an int.
		field(record(requestId), name).setInt(record(requestId), value);
	}

	/**
	 * Matches the id with equals. If no request matches, it throws AssertionError, which fails the
	 * calling test.
	 */
	private static Object record(String requestId) throws Exception {
		Object data = field(TestSupport.service, "data").get(TestSupport.service);
		for (Object request : (List<?>) field(data, "leaveRequests").get(data)) {
			if (requestId.equals(field(request, "id").get(request))) {
				return request;
			}
		}
		throw new AssertionError("no leave request " + requestId);
	}

	private static Field field(Object object, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones. setAccessible then opens private fields for reading and writing.
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
