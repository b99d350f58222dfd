/*
 * Tests of offline mode, started from the splash screen's offline button with no server running.
 * Decisions made offline change what the screens show but not the demo data, and resetting the app
 * data from settings removes them. startOffline and open are static because HomeScreenTest reuses
 * them. The last test uses the OfflineChanges singleton directly and clears it afterwards, so its
 * entry does not remain.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.widget.ListView;

import com.sap.maf.uicontrols.view.MAFDialog;
import com.sap.mobile.meps.core.adapters.IListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Job 16: offline mode on the app's demo data (around DateAndTime.OFFLINE_TODAY, Wednesday
 * 2026-12-09); decisions are kept in OfflineChanges, the data itself does not change.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	/** Rows of the demo data's time sheet list (week view): Ben Okafor, Jonas Weber, Laura Schmidt. */
	private static final int BEN = 1, LAURA = 3;

	@Test
	public void decisionsAreShownOfflineAndResetBringsTheDataBack() throws Exception {
		MainActivity home = startOffline();
		LeaveRequestListActivity leaveRequests = open(home, 0, LeaveRequestListActivity.class);
		assertEquals("Leave requests (6)", leaveRequests.getTitle());
		TestSupport.longPress(leaveRequests, R.id.leave_request_list, 0);
		leaveRequests.findViewById(R.id.approve_button).performClick();
		TestSupport.comment("Fine");
		// The title drops from 6 to 5 once the approval is recorded offline.
		TestSupport.waitFor(() -> "Leave requests (5)".equals(leaveRequests.getTitle().toString()));

		TimeSheetEmployeeListActivity timeSheets = open(home, 1, TimeSheetEmployeeListActivity.class);
		TestSupport.longPress(timeSheets, R.id.time_sheet_employee_list, BEN);
		timeSheets.findViewById(R.id.approve_button).performClick();
		// Time-sheet decisions are confirmed in a dialog whose sending button is labelled
		// "Approve".
		TestSupport.sendingButton("Approve").performClick();
		TestSupport.loaded(timeSheets);
		assertNotNull(dayOfWeek(timeSheets, BEN, 0).getMiddleIcon()); // Monday's entries approved offline

		home.onOptionsItemSelected(new RoboMenuItem(R.id.main_show_preferences));
		HRApprovalsPreferencesActivity settings = Robolectric.buildActivity(HRApprovalsPreferencesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		Preference reset = settings.findPreference("reset_app_data");
		// Calls the preference's click listener directly. button1 confirms the reset dialog, as in
		// SettingsTest.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		((MAFDialog) ShadowDialog.getLatestDialog()).findViewById(com.sap.mobile.meps.core.R.id.button1).performClick();

		// After the reset, 6 leave requests are back and Monday's approval icon is gone.
		assertEquals("Leave requests (6)", open(home, 0, LeaveRequestListActivity.class).getTitle());
		assertNull(dayOfWeek(open(home, 1, TimeSheetEmployeeListActivity.class), BEN, 0).getMiddleIcon());
	}

	@Test
	public void anEntryRejectedOfflineChangesItsDayInTheWeekAndTheMonth() throws Exception {
		MainActivity home = startOffline();
		TimeSheetEmployeeListActivity timeSheets = open(home, 1, TimeSheetEmployeeListActivity.class);
		TestSupport.tap(timeSheets, R.id.time_sheet_employee_list, LAURA);
		ActivityController<TimeSheetWeeklyListActivity> weekScreen = Robolectric.buildActivity(
				TimeSheetWeeklyListActivity.class, shadowOf(timeSheets).getNextStartedActivity()).setup();
		TimeSheetWeeklyListActivity week = TestSupport.loaded(weekScreen.get());
		assertEquals("2.50 hours missing", day(week, 2).getMiddleLabelText()); // Wednesday: 5.50 of 8 hours

		TestSupport.tap(week, R.id.time_sheet_weekly_list, 2);
		TimeSheetDailyListActivity day = TestSupport.loaded(TestSupport.next(week, TimeSheetDailyListActivity.class));
		TestSupport.longPress(day, R.id.time_sheet_daily_list, 1);
		day.findViewById(R.id.reject_button).performClick();
		// Picks the first item in the rejection dialog's list before sending.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.sendingButton("Reject").performClick();
		TestSupport.loaded(day);
		day.finish();
		// The day screen is finished by hand, and the week screen goes through pause and resume so
		// that it loads again.
		weekScreen.pause().resume().postResume();
		TestSupport.loaded(week);
		// The missing hours go from 2.50 to 8.00, so none of Wednesday's 5.50 hours count any
		// more.
		assertEquals("8.00 hours missing", day(week, 2).getMiddleLabelText());

		((HRApprovalsPreferences) com.sap.mobile.meps.core.AppContext.getPreferences()).setViewByMonth(true);
		timeSheets = open(home, 1, TimeSheetEmployeeListActivity.class); // December 2026: Ben, Jonas, Laura
		TestSupport.tap(timeSheets, R.id.time_sheet_employee_list, LAURA);
		TimeSheetMonthlyCalendarActivity month = TestSupport.loaded(TestSupport.next(timeSheets,
				TimeSheetMonthlyCalendarActivity.class));
		assertEquals(R.drawable.calendar_entry_rejected, TimeSheetMonthDayTest.icon(month, 2)); // Wed, Dec 2
	}

	@Test
	public void aDaysOfflineStateIsFoundAtAnyTimeOfThatDay() throws Exception {
		startOffline();
		// Midnight at the start of 2026-12-09, because month 11 is December.
		Date midnight = new GregorianCalendar(2026, 11, 9).getTime();
		OfflineChanges.getInstance().putFullDayApprovedOrRejectedState("00000101", midnight, 2);
		// The lookup is made 10 hours and 250 ms after the stored midnight and still returns 2.
		// The state belongs to the day, not to the exact time.
		assertEquals(2, OfflineChanges.getInstance().getFullDayApprovedOrRejectedState("00000101",
				new Date(midnight.getTime() + 10 * 3600 * 1000 + 250)));
		OfflineChanges.getInstance().clear();
	}

	static MainActivity startOffline() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.findViewById(R.id.splash_screen_offline_mode).performClick();
		final MainActivity home = TestSupport.next(splash, MainActivity.class);
		// Offline start-up is done once the time sheet entry on home shows a count.
		TestSupport.waitFor(() -> HomeScreenTest.entry(home, 1).getMiddleLabelText() != null);
		return home;
	}

	static <A extends android.app.Activity> A open(MainActivity home, int entry, Class<A> screen) throws Exception {
		TestSupport.tap(home, R.id.main_list, entry);
		// Taps the home entry and waits until the screen it opens has loaded.
		return TestSupport.loaded(TestSupport.next(home, screen));
	}

	/** Opens the employee's week from the time sheet list and returns the day's row. */
	private static IListItem dayOfWeek(TimeSheetEmployeeListActivity timeSheets, int employee, int day) throws Exception {
		TestSupport.tap(timeSheets, R.id.time_sheet_employee_list, employee);
		return day(TestSupport.loaded(TestSupport.next(timeSheets, TimeSheetWeeklyListActivity.class)), day);
	}

	private static IListItem day(TimeSheetWeeklyListActivity week, int day) {
		return (IListItem) ((ListView) week.findViewById(R.id.time_sheet_weekly_list)).getAdapter().getItem(day);
	}
}
