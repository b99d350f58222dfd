package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetEmployeeListItem;
import com.sap.mobile.meps.core.ActivityBase;
import com.sap.mobile.meps.core.adapters.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import backend.ApprovalsServer;

/**
 * Jobs 8, 9 and 14: the time sheets by employee and period, the week of an employee and the editable
 * list, against the test data (released weeks of Eva Stone and Paul Hart in the week before today).
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetsTest {
	private ApprovalsServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer("/test_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void approveAndRejectWeeksFromTheList() throws Exception {
		ActivityController<TimeSheetEmployeeListActivity> list = openList();
		TimeSheetEmployeeListActivity screen = list.get();
		assertEquals("[Time sheets (2), Week 49, 2026, Eva Stone: Week 49, 2026, Paul Hart: Week 49, 2026]", rows(screen));
		assertFalse(screen.findViewById(R.id.ll_footer).isShown());

		TestSupport.longPress(screen, R.id.time_sheet_employee_list, 1); // Eva Stone
		assertTrue(screen.findViewById(R.id.approve_button).isShown());
		screen.findViewById(R.id.approve_button).performClick();
		TestSupport.sendingButton("Approve").performClick();
		waitForRows(screen, "[Time sheets (1), Week 49, 2026, Paul Hart: Week 49, 2026]");
		assertFalse(screen.findViewById(R.id.ll_footer).isShown());

		TestSupport.longPress(screen, R.id.time_sheet_employee_list, 1); // Paul Hart
		screen.findViewById(R.id.reject_button).performClick();
		TestSupport.sendingButton("Reject").performClick();
		waitForRows(screen, "[Time sheets (0)]");
		String entries = get("TimeSheetDailyViewCollection");
		assertTrue(entries.contains("\"RejectionDescription\":\"Hours exceed the agreed plan\""));
	}

	@Test
	public void rejectTheWeekWithTheChosenReason() throws Exception {
		ActivityController<TimeSheetEmployeeListActivity> list = openList();
		final TimeSheetEmployeeListActivity listScreen = list.get();
		TestSupport.longPress(listScreen, R.id.time_sheet_employee_list, 2); // Paul Hart selected; the selection does not outlive the list's reload
		ListView employees = (ListView) listScreen.findViewById(R.id.time_sheet_employee_list);
		employees.performItemClick(null, 1, 1); // Eva Stone
		final TimeSheetWeeklyListActivity week = TestSupport.next(listScreen, TimeSheetWeeklyListActivity.class);
		final ListView days = (ListView) week.findViewById(R.id.time_sheet_weekly_list);
		TestSupport.waitFor(() -> days.getAdapter().getCount() == 7 && week.findViewById(R.id.ll_footer).isShown());
		assertEquals("Eva Stone (7)", week.getTitle());
		assertEquals("Mon, Nov 30, 2026 - Sun, Dec 6, 2026", text(week, R.id.section_right_title));
		assertEquals("[Thursday, 2.00 hours missing]", texts(days.getChildAt(3)).subList(1, 3).toString());
		shadowOf(days).populateItems();
		assertEquals(Color.WHITE, border(days.getChildAt(0))); // Monday: Eva works Monday to Thursday
		assertEquals(Color.parseColor("#f7f7f7"), border(days.getChildAt(4)));
		View reused = days.getAdapter().getView(0, days.getChildAt(4), days); // Friday's row shows Monday
		assertNull(reused.getBackground());
		assertEquals(0, reused.findViewById(R.id.top_label).getPaddingTop());

		week.findViewById(R.id.reject_button).performClick();
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		reasons.getListView().performItemClick(null, 1, 1);
		TestSupport.sendingButton("Reject").performClick();
		TestSupport.waitFor(() -> !week.findViewById(R.id.ll_footer).isShown()
				&& get("TimeSheetDailyViewCollection").contains("Wrong project or cost assignment"));
		assertFalse(get("TimeSheetDailyViewCollection").contains("Hours exceed"));
		assertTrue(get("TimeSheetCalendarViewCollection?$filter=EmployeeNumber%20EQ%20'00000102'%20AND%20StartDate%20EQ%20"
				+ "datetime'2026-12-03T00:00:00'").contains("\"RejectedItem\":true"));

		days.performItemClick(null, 3, 3);
		assertEquals(TimeSheetDailyListActivity.class.getName(),
				shadowOf(week).getNextStartedActivity().getComponent().getClassName());

		week.finish(); // back to the list: it loads again without the decided week
		list.pause().resume().postResume();
		waitForRows(listScreen, "[Time sheets (1), Week 49, 2026, Paul Hart: Week 49, 2026]");
		assertFalse(listScreen.findViewById(R.id.ll_footer).isShown());
	}

	@Test
	public void editableListApprovesTheCheckedWeek() throws Exception {
		ActivityController<TimeSheetEmployeeListActivity> list = openList();
		TimeSheetEmployeeListActivity listScreen = list.get();
		listScreen.onOptionsItemSelected(new RoboMenuItem(R.id.custom));
		final EditableTimeSheetEmployeeListActivity edit = TestSupport.next(listScreen,
				EditableTimeSheetEmployeeListActivity.class);
		ListView rows = (ListView) edit.findViewById(R.id.time_sheet_employee_list);
		assertEquals("[Time sheets (2), Week 49, 2026, Eva Stone: Week 49, 2026, Paul Hart: Week 49, 2026]", rows(edit));
		assertFalse(edit.findViewById(R.id.approve_button).isEnabled());

		rows.performItemClick(rows.getChildAt(2), 2, 2); // Paul Hart
		assertTrue(edit.findViewById(R.id.approve_button).isEnabled());
		assertTrue(edit.findViewById(R.id.reject_button).isEnabled());
		edit.findViewById(R.id.approve_button).performClick();
		TestSupport.sendingButton("Approve").performClick();
		TestSupport.waitFor(() -> edit.isFinishing());
		assertFalse(get("TimeSheetEmployeeListViewCollection").contains("00000101"));

		list.pause().resume().postResume();
		waitForRows(listScreen, "[Time sheets (1), Week 49, 2026, Eva Stone: Week 49, 2026]");
	}

	@Test
	public void groupingSwitchesBetweenPeriodAndNameSectionsAndARowOpensTheMonth() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("time_entries_preference", "month").commit();
		post("ApplyTimeSheetMonthDecision?EmployeeNumber=00000102&StartDate=datetime'2026-12-01T00:00:00'"
				+ "&EndDate=datetime'2026-12-31T00:00:00'&Decision=PREPARE_APPROVE");
		TimeSheetEmployeeListActivity screen = openList().get();
		assertEquals("[Time sheets (3), December 2026, Paul Hart: December 2026, "
				+ "November 2026, Eva Stone: November 2026, Paul Hart: November 2026]", rows(screen));

		TestSupport.longPress(screen, R.id.time_sheet_employee_list, 1);
		server.stop(); // the new grouping needs no query
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.time_sheet_employee_grouping));
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.itemPickerDialog_ll_container);
		choices.getChildAt(1).performClick(); // Employee name
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertEquals("[Time sheets (3), Eva Stone, Eva Stone: November 2026, "
				+ "Paul Hart, Paul Hart: December 2026, Paul Hart: November 2026]", rows(screen));
		assertFalse(screen.findViewById(R.id.ll_footer).isShown()); // the selection has gone with the old sections

		ListView employees = (ListView) screen.findViewById(R.id.time_sheet_employee_list);
		employees.performItemClick(null, 3, 3); // Paul Hart, December 2026
		Intent month = shadowOf(screen).getNextStartedActivity();
		assertEquals(TimeSheetMonthlyCalendarActivity.class.getName(), month.getComponent().getClassName());
		Field handedOver = ActivityBase.class.getDeclaredField("parameters");
		handedOver.setAccessible(true);
		TimeSheetEmployeeListItem item = (TimeSheetEmployeeListItem) ((Map<?, ?>) handedOver.get(null))
				.get(month.getIntExtra("meps.parameter", 0));
		assertEquals("Paul Hart: December 2026", item.getTopLabelText() + ": " + item.getMiddleLabelText());
	}

	@Test
	public void aDecisionRefusedByTheServerReloadsTheList() throws Exception {
		TimeSheetEmployeeListActivity screen = openList().get();
		// someone else approves Eva's week meanwhile
		post("ApplyTimeSheetPeriodDecision?EmployeeNumber=00000102&StartDate=datetime'2026-11-30T00:00:00'"
				+ "&EndDate=datetime'2026-12-06T00:00:00'&Decision=PREPARE_APPROVE");
		TestSupport.longPress(screen, R.id.time_sheet_employee_list, 1);
		screen.findViewById(R.id.approve_button).performClick();
		TestSupport.sendingButton("Approve").performClick();
		waitForRows(screen, "[Time sheets (1), Week 49, 2026, Paul Hart: Week 49, 2026]");
		assertFalse(screen.findViewById(R.id.ll_footer).isShown());
	}

	@Test
	public void rejectWithoutRejectionReasonsSendsNothing() throws Exception {
		server.stop();
		String data = new String(getClass().getResourceAsStream("/test_data.txt").readAllBytes(), StandardCharsets.UTF_8);
		server = TestSupport.startServer(new StringReader(data.replaceAll("(?m)^0[12]\t.*\n", "")),
				new GregorianCalendar(2026, 11, 9).getTime());
		TimeSheetEmployeeListActivity screen = openList().get();
		TestSupport.longPress(screen, R.id.time_sheet_employee_list, 1);
		screen.findViewById(R.id.reject_button).performClick();
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		TestSupport.sendingButton("Reject").performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(get("TimeSheetEmployeeListViewCollection").contains("00000102"));
	}

	@Test
	public void withoutDecisionActionsTheButtonsStayDisabled() throws Exception {
		server.stop();
		String data = new String(getClass().getResourceAsStream("/test_data.txt").readAllBytes(), StandardCharsets.UTF_8);
		server = TestSupport.startServer(new StringReader(data.replaceAll("(?m)^TimeSheet\\w+\tPREPARE_.*\n", "")),
				new GregorianCalendar(2026, 11, 9).getTime());
		TimeSheetEmployeeListActivity screen = openList().get();
		TestSupport.longPress(screen, R.id.time_sheet_employee_list, 1);
		assertTrue(screen.findViewById(R.id.ll_footer).isShown());
		assertDisabled(screen);

		((ListView) screen.findViewById(R.id.time_sheet_employee_list)).performItemClick(null, 1, 1);
		final TimeSheetWeeklyListActivity week = TestSupport.loaded(TestSupport.next(screen, TimeSheetWeeklyListActivity.class));
		assertTrue(week.findViewById(R.id.ll_footer).isShown());
		assertDisabled(week);

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("time_entries_preference", "month").commit();
		screen = openList().get();
		((ListView) screen.findViewById(R.id.time_sheet_employee_list)).performItemClick(null, 1, 1);
		TimeSheetMonthlyCalendarActivity month = TestSupport.loaded(TestSupport.next(screen, TimeSheetMonthlyCalendarActivity.class));
		assertTrue(month.findViewById(R.id.ll_footer).isShown());
		assertDisabled(month);
	}

	private static void assertDisabled(Activity screen) {
		assertFalse(screen.findViewById(R.id.approve_button).isEnabled());
		assertFalse(screen.findViewById(R.id.reject_button).isEnabled());
	}

	/** Home screen, then its time sheet entry: the list of the test data's released periods. */
	private ActivityController<TimeSheetEmployeeListActivity> openList() throws Exception {
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView entries = (ListView) home.findViewById(R.id.main_list);
		TestSupport.waitFor(() -> ((ListItem) entries.getAdapter().getItem(1)).getMiddleLabelText() != null);
		entries.performItemClick(null, 1, 1);
		ActivityController<TimeSheetEmployeeListActivity> list = Robolectric.buildActivity(
				TimeSheetEmployeeListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		final ListView rows = (ListView) list.get().findViewById(R.id.time_sheet_employee_list);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(rows).populateItems();
		return list;
	}

	/** The title and the texts of the list's rows: section headers, the rows' names and periods. */
	private static String rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.time_sheet_employee_list);
		shadowOf(list).populateItems();
		List<String> result = new ArrayList<String>();
		result.add(screen.getTitle().toString());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView header = (TextView) row.findViewById(R.id.section_left_title);
			result.add(header != null ? header.getText().toString() : ((TextView) row.findViewById(R.id.top_label)).getText()
					+ ": " + ((TextView) row.findViewById(R.id.middle_label)).getText());
		}
		return result.toString();
	}

	private static int border(View day) {
		return ((GradientDrawable) day.findViewById(R.id.time_sheet_weekly_day_number).getBackground()).getColor()
				.getDefaultColor();
	}

	private static void waitForRows(final Activity screen, final String expected) throws Exception {
		TestSupport.waitFor(() -> expected.equals(rows(screen)));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		if (view instanceof TextView) {
			result.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}

	private String get(String path) throws Exception {
		return call("GET", path + (path.contains("?") ? "&" : "?") + "$format=json");
	}

	private void post(String path) throws Exception {
		call("POST", path);
	}

	private String call(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getServiceUrl() + "/" + path).openConnection();
		connection.setRequestMethod(method);
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
