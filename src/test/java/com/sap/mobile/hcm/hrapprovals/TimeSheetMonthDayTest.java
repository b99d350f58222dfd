/*
 * Walks one employee's December time sheet: the month grid's colours and icons, month-wide and
 * per-entry decisions, a day load that fails and then succeeds, an entry's details, and the
 * editable day list. Each test opens the month from the splash screen through the home and
 * employee lists, then reads cells through cell(), which maps a day index onto the six-by-seven
 * grid. Decisions are sent through the app's dialogs, and their effect is checked by querying or
 * posting to the server directly over HTTP with get() and decide().
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mobile.meps.core.adapters.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Scanner;

import backend.ApprovalsServer;

/**
 * Jobs 10, 11, 12 and 15: the month of an employee (month view of the time sheet list), its day
 * list, an entry's details and the editable day list, on one employee's December 2026.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetMonthDayTest {
	/**
	 * Six week rows of seven cells each; cell() picks the row with index / 7.
	 */
	private static final int[] ROWS = { R.id.calendar_row1, R.id.calendar_row2, R.id.calendar_row3,
			R.id.calendar_row4, R.id.calendar_row5, R.id.calendar_row6 };
	/**
	 * The column within a row, chosen with index % 7.
	 */
	private static final int[] CELLS = { R.id.calendar_item_1, R.id.calendar_item_2, R.id.calendar_item_3,
			R.id.calendar_item_4, R.id.calendar_item_5, R.id.calendar_item_6, R.id.calendar_item_7 };
	/** Cells of December 2026; the grid starts on Monday, November 30. */
	private static final int NOV_30 = 0, DEC_1 = 1, DEC_2 = 2, DEC_3 = 3, DEC_4 = 4, DEC_5 = 5, DEC_31 = 31;

	private ApprovalsServer server;

	@Before
	public void startServer() throws Exception {
		// Runs after startServer and before any screen opens, so the time sheet list opens in
		// month view.
		server = TestSupport.startServer("/month_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("time_entries_preference", "month").commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void monthShowsDailyStatusesAndOpensTheDay() throws Exception {
		TimeSheetMonthlyCalendarActivity month = openMonth();
		assertEquals("December 2026", text(month, R.id.calendar_title));
		assertEquals(color(R.color.time_sheet_monthly_calendar_out_of_scope_bgcolor), background(month, NOV_30));
		assertEquals(color(R.color.time_sheet_monthly_calendar_maintained_correctly_bgcolor), background(month, DEC_1));
		assertEquals(R.drawable.calendar_entry_ok, icon(month, DEC_1));
		assertEquals(View.VISIBLE, cell(month, DEC_1).findViewById(R.id.calendar_item_today_dot).getVisibility());
		assertEquals(R.drawable.calendar_entry_rejected, icon(month, DEC_2));
		assertEquals(color(R.color.time_sheet_monthly_calendar_missing_hours_bgcolor), background(month, DEC_3));
		assertEquals(color(R.color.time_sheet_monthly_calendar_overtime_bgcolor), background(month, DEC_4));
		assertEquals(color(R.color.time_sheet_monthly_calendar_out_of_scope_bgcolor), background(month, DEC_5));
		// 0 is icon()'s value for a hidden icon.
		assertEquals(0, icon(month, DEC_3));
		month.onOptionsItemSelected(new RoboMenuItem(R.id.time_sheet_monthly_calendar_show_legend));
		// The legend dialog is the latest dialog, and its list holds seven entries.
		assertEquals(7, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.legend_list)).getAdapter().getCount());

		TimeSheetDailyListActivity day = openDay(month, DEC_3);
		assertEquals("Thu, Dec 3, 2026", text(day, R.id.current_day_label));
		assertEquals("2.00 hours missing", text(day, R.id.time_sheet_daily_status_label));
		assertEquals("Project work", row(day, 1).getTopLabelText());
	}

	@Test
	public void monthApproveAllDecidesTheReleasedEntriesOfTheMonth() throws Exception {
		TimeSheetMonthlyCalendarActivity month = openMonth();
		month.findViewById(R.id.approve_button).performClick();
		// -1 picks no reason and only presses the sending button.
		sendFromDialog(-1);
		// The month screen finishes once the decision succeeds, so the test waits on that.
		TestSupport.waitFor(month::isFinishing);
		// Reads the month back straight from the server for employee 00000101 over the December
		// range.
		String day = get("/TimeSheetCalendarViewCollection?$filter=EmployeeNumber%20EQ%20'00000101'%20AND%20StartDate%20EQ%20"
				+ "datetime'2026-12-01T00:00:00'%20AND%20EndDate%20EQ%20datetime'2026-12-31T00:00:00'");
		assertFalse(day.contains("\"ReleasedItem\":true"));
		// Counting through split: the number of parts minus one is the number of matches. For
		// example, three matches in the middle of the JSON give four parts.
		assertEquals(3, day.split("\"AllItemsApproved\":true").length - 1); // Dec 1, 3, 4; Dec 2 keeps its rejected entry
	}

	@Test
	public void refusedMonthDecisionReloadsTheMonthFromTheServer() throws Exception {
		TimeSheetMonthlyCalendarActivity month = openMonth();
		// These entries are decided directly on the server first. The month's rejection that
		// follows is then refused, and the month reloads to show the server's state.
		for (String counter : new String[] { "000002", "000004", "000005" }) {
			decide("EmployeeNumber=00000101&Counter=" + counter + "&Decision=PREPARE_APPROVE");
		}
		month.findViewById(R.id.reject_button).performClick();
		// Picks reason 0 before sending.
		sendFromDialog(0);
		// The reload is seen when Dec 4's icon turns to the OK drawable.
		TestSupport.waitFor(() -> icon(month, DEC_4) == R.drawable.calendar_entry_ok);
		assertFalse(month.isFinishing());
		assertEquals(View.GONE, month.findViewById(R.id.ll_footer).getVisibility());
	}

	@Test
	public void dayListApprovesTheSelectedEntry() throws Exception {
		final TimeSheetDailyListActivity day = openDay(openMonth(), DEC_2);
		assertEquals("Travel time", row(day, 3).getTopLabelText());
		// Long-pressing position 1 selects that entry and shows the footer; no row view is needed.
		list(day).getOnItemLongClickListener().onItemLongClick(list(day), null, 1, 1);
		assertEquals(View.VISIBLE, day.findViewById(R.id.ll_footer).getVisibility());
		day.findViewById(R.id.approve_button).performClick();
		sendFromDialog(-1);
		// Waits for the reloaded list, which now has three rows.
		TestSupport.waitFor(() -> list(day).getAdapter().getCount() == 3);
		assertEquals("Approved", row(day, 1).getBottomLeftLabelText());
		assertEquals(View.GONE, day.findViewById(R.id.ll_footer).getVisibility());
		assertTrue(get("/TimeSheetEntryDetailCollection(TimeEntryId='000002')").contains("\"Approved\""));
	}

	@Test
	public void aDayThatFailedToLoadLoadsOnTheNextRefresh() throws Exception {
		final TimeSheetDailyListActivity day = openDay(openMonth(), DEC_2);
		// The port is kept, so the restarted server answers at the URL the app already stored.
		int port = new URL(server.getServiceUrl()).getPort();
		server.stop();
		day.onOptionsItemSelected(new RoboMenuItem(R.id.time_sheet_daily_refresh));
		TestSupport.loaded(day);
		assertEquals(day.getString(com.sap.mobile.meps.core.R.string.error_title_network_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Reuses the last service, so the data and earlier decisions survive the restart.
		server = ApprovalsServer.start(TestSupport.service, port);
		// Changes the entry on the server, so only a load made after the restart can show
		// Approved.
		decide("EmployeeNumber=00000101&Counter=000002&Decision=PREPARE_APPROVE");
		day.onOptionsItemSelected(new RoboMenuItem(R.id.time_sheet_daily_refresh));
		TestSupport.waitFor(() -> "Approved".equals(row(day, 1).getBottomLeftLabelText()));
	}

	@Test
	public void detailsShowTheSelectedFieldsOfTheEntry() throws Exception {
		TimeSheetDailyListActivity day = openDay(openMonth(), DEC_2);
		list(day).getOnItemLongClickListener().onItemLongClick(list(day), null, 1, 1);
		// With a selection active, the click on position 3 opens that entry's details.
		list(day).performItemClick(null, 3, 3);
		final TimeSheetDetailActivity details = TestSupport.next(day, TimeSheetDetailActivity.class);
		final ListView fields = (ListView) details.findViewById(R.id.time_sheet_detail_list);
		TestSupport.waitFor(() -> fields.getAdapter() != null && fields.getAdapter().getCount() > 1);
		// A condition that is always true runs the main looper once more, so work queued after the
		// adapter appeared is done before reading texts.
		TestSupport.waitFor(() -> true);
		// The first three texts of the screen are skipped, and the next nine are compared.
		assertEquals(Arrays.asList("Wed, Dec 2, 2026", "Hours", "1.00", "Task", "Travel time", "Project", "ERP-7 Payroll",
				"Rejection Reason", "Wrong project or cost assignment"), TestSupport.texts(details).subList(3, 12));

		// back in the day list, which loads anew: the old selection's footer must not stay
		new android.app.Instrumentation().callActivityOnResume(day);
		TestSupport.loaded(day);
		assertEquals(View.GONE, day.findViewById(R.id.ll_footer).getVisibility());
	}

	@Test
	public void editableDayListRejectsTheCheckedEntryWithAReason() throws Exception {
		TimeSheetMonthlyCalendarActivity month = openMonth();
		TimeSheetDailyListActivity day = openDay(month, DEC_3);
		// This menu item finishes the day screen and starts the editable list.
		day.onOptionsItemSelected(new RoboMenuItem(R.id.custom));
		assertTrue(day.isFinishing());
		final EditableTimeSheetDailyListActivity editable = TestSupport.next(day, EditableTimeSheetDailyListActivity.class);
		TestSupport.waitFor(() -> list(editable).getAdapter().getCount() == 2);
		assertEquals("Thu, Dec 3, 2026", text(editable, R.id.current_day_label));
		// Reject stays disabled until an entry is checked.
		assertFalse(editable.findViewById(R.id.reject_button).isEnabled());
		list(editable).performItemClick(null, 1, 1);
		editable.findViewById(R.id.reject_button).performClick();
		// Sends with reason 1, whose text is then found in entry 000004 on the server.
		sendFromDialog(1);
		TestSupport.waitFor(editable::isFinishing);
		assertTrue(get("/TimeSheetEntryDetailCollection(TimeEntryId='000004')").contains("Wrong project or cost assignment"));
		// onPostResume is not public, so it is called through reflection.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(month, "onPostResume"); // back on the month, which reloads
		TestSupport.loaded(month);
		assertEquals("Rejected", row(openDay(month, DEC_3), 1).getBottomLeftLabelText()); // not the cached day
	}

	@Test
	public void previousAndNextDayStopAtTheEndsOfTheMonth() throws Exception {
		TimeSheetMonthlyCalendarActivity month = openMonth();
		final TimeSheetDailyListActivity first = openDay(month, DEC_1);
		assertEquals(View.INVISIBLE, first.findViewById(R.id.previous_day_button).getVisibility());
		first.findViewById(R.id.next_day_button).performClick();
		// Dec 2 has four rows; the wait ends once the next day has loaded.
		TestSupport.waitFor(() -> list(first).getAdapter().getCount() == 4);
		assertEquals("Wed, Dec 2, 2026", text(first, R.id.current_day_label));
		assertEquals(View.VISIBLE, first.findViewById(R.id.previous_day_button).getVisibility());
		TimeSheetDailyListActivity last = openDay(month, DEC_31);
		assertEquals(View.INVISIBLE, last.findViewById(R.id.next_day_button).getVisibility());
		assertEquals(View.VISIBLE, last.findViewById(R.id.previous_day_button).getVisibility());
	}

	/** Opens the month of the only employee from the time sheet list in month view. */
	private TimeSheetMonthlyCalendarActivity openMonth() throws Exception {
		// The splash button activates and logs on, then starts MainActivity.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.findViewById(R.id.splash_screen_activate_and_logon).performClick();
		MainActivity home = TestSupport.next(splash, MainActivity.class);
		final ListView entries = (ListView) home.findViewById(R.id.main_list);
		// Home item 1's middle label is filled only after its data loads, and clicking it earlier
		// would act on an empty item.
		TestSupport.waitFor(() -> ((ListItem) entries.getAdapter().getItem(1)).getMiddleLabelText() != null);
		entries.performItemClick(null, 1, 1);
		TimeSheetEmployeeListActivity list = TestSupport.next(home, TimeSheetEmployeeListActivity.class);
		final ListView rows = (ListView) list.findViewById(R.id.time_sheet_employee_list);
		// The employee is at position 1 of the two rows.
		TestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
		rows.performItemClick(null, 1, 1);
		final TimeSheetMonthlyCalendarActivity month = TestSupport.next(list, TimeSheetMonthlyCalendarActivity.class);
		// The footer becomes visible once the month has loaded.
		TestSupport.waitFor(() -> month.findViewById(R.id.ll_footer).getVisibility() == View.VISIBLE);
		return month;
	}

	private static TimeSheetDailyListActivity openDay(Activity month, int cell) throws Exception {
		cell(month, cell).performClick();
		final TimeSheetDailyListActivity day = TestSupport.next(month, TimeSheetDailyListActivity.class);
		TestSupport.waitFor(() -> day.findViewById(R.id.time_sheet_daily_status_label).getVisibility() == View.VISIBLE);
		return day;
	}

	/** In the latest dialog picks the reason (unless -1) and presses the button that sends. */
	private static void sendFromDialog(int reason) {
		// As TestSupport.sendingButton asserts, the app puts the sending action on the negative
		// button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (reason >= 0) {
			shadowOf(dialog).clickOnItem(reason);
		}
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	private String get(String path) throws Exception {
		// Appends $format=json with ? or &, depending on whether the path already has a query.
		try (InputStream in = new URL(server.getServiceUrl() + path + (path.contains("?") ? "&" : "?") + "$format=json").openStream()) {
			// The \A delimiter makes the whole stream a single token, read in one next().
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private void decide(String query) throws Exception {
		// The decision travels in the query string with an empty POST body; only a 200 status is
		// checked.
		HttpURLConnection post = (HttpURLConnection) new URL(server.getServiceUrl() + "/ApplyTimeSheetEntryDecision?" + query).openConnection();
		post.setRequestMethod("POST");
		assertEquals(200, post.getResponseCode());
	}

	static View cell(Activity month, int index) {
		// For example, index 9 is row 1 and column 2.
		return month.findViewById(ROWS[index / 7]).findViewById(CELLS[index % 7]);
	}

	private static int background(Activity month, int index) {
		// Expects a ColorDrawable background; any other kind throws a ClassCastException.
		return ((ColorDrawable) cell(month, index).getBackground()).getColor();
	}

	/** The resource of the cell's icon, 0 when hidden. */
	static int icon(Activity month, int index) {
		ImageView icon = (ImageView) cell(month, index).findViewById(R.id.calendar_item_icon);
		// Reports the resource the drawable was created from, so tests compare it to R.drawable
		// ids.
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ListView list(Activity day) {
		return (ListView) day.findViewById(R.id.time_sheet_daily_list);
	}

	private static ListItem row(Activity day, int position) {
		// getListItem lives on CompoundListAdapter, so the adapter is cast to it.
		return (ListItem) ((com.sap.mobile.meps.core.adapters.CompoundListAdapter<?>) list(day).getAdapter())
				.getListItem(position);
	}
}
