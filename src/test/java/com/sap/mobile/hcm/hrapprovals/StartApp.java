/*
 * One long walk through the app, where each step opens the next screen from the one before and
 * records it. The walk covers log-on, home, settings, leave requests with time accounts and the
 * team calendar, time sheets by week and by month, and then offline mode. Native graphics and the
 * fixed 360x640 dp size give every screenshot real pixels at the same size. The finally block
 * stops the server even if a step fails. The month-view preference is switched on and back off, so
 * the steps after it see the week view again.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import backend.ApprovalsServer;
import backend.ApprovalsService;

/**
 * The start: launches the app from its launcher screen against the back-end stand-in (on a free
 * loopback port with the demo data), logs on and goes through the screens as a user would,
 * writing a screenshot of each screen to the folder "screenshots" and printing its texts. Run
 * with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	/**
	 * Incremented before each use, so the screenshot names start at 01 and sort in the order the
	 * screens were visited.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick any free port. The server's today is the current date,
		// unlike the fixed day in the tests. The path is relative, so the run must start in the
		// module's folder.
		ApprovalsServer server = ApprovalsServer.start(new ApprovalsService(new InputStreamReader(
				new FileInputStream("src/main/assets/demo_data.txt"), StandardCharsets.UTF_8), new Date()), 0);
		try {
			SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			((EditText) splash.findViewById(R.id.core_login_sup_server_url)).setText(server.getServiceUrl());
			show(splash, "splash");
			splash.findViewById(R.id.splash_screen_activate_and_logon).performClick();

			final MainActivity home = TestSupport.next(splash, MainActivity.class);
			// Home counts as loaded once the time sheet entry shows a count.
			TestSupport.waitFor(() -> HomeScreenTest.entry(home, 1).getMiddleLabelText() != null);
			show(home, "home");

			home.onOptionsItemSelected(new RoboMenuItem(R.id.main_show_preferences));
			// The started intent is used only to build the settings screen for its screenshot. No
			// result is handed back to home.
			Intent settings = shadowOf(home).getNextStartedActivity();
			show(Robolectric.buildActivity(HRApprovalsPreferencesActivity.class, settings).setup().get(), "settings");

			LeaveRequestListActivity leaveRequests = open(home, R.id.main_list, 0, LeaveRequestListActivity.class, "leave-requests");
			LeaveRequestDetailsActivity details = open(leaveRequests, R.id.leave_request_list, 0,
					LeaveRequestDetailsActivity.class, "leave-request");
			// The time accounts open from a button, not from a list row, so they are captured with
			// next and show instead of open.
			details.findViewById(R.id.show_time_accounts_button).performClick();
			TimeAccountListActivity accounts = TestSupport.next(details, TimeAccountListActivity.class);
			show(accounts, "time-accounts");
			open(accounts, R.id.time_accounts_list, 0, TimeAccountDetailsActivity.class, "time-account");
			// The details screen is still in memory, so its team calendar button can be used after
			// the time accounts were opened.
			details.findViewById(R.id.show_team_calendar_button).performClick();
			show(TestSupport.next(details, TeamCalendarActivity.class), "team-calendar-of-request");

			TimeSheetEmployeeListActivity timeSheets = open(home, R.id.main_list, 1, TimeSheetEmployeeListActivity.class, "time-sheets");
			TimeSheetWeeklyListActivity week = open(timeSheets, R.id.time_sheet_employee_list, 1, TimeSheetWeeklyListActivity.class, "week");
			TimeSheetDailyListActivity day = open(week, R.id.time_sheet_weekly_list, 0, TimeSheetDailyListActivity.class, "day");
			open(day, R.id.time_sheet_daily_list, 1, TimeSheetDetailActivity.class, "time-entry");
			((HRApprovalsPreferences) com.sap.mobile.meps.core.AppContext.getPreferences()).setViewByMonth(true);
			timeSheets = open(home, R.id.main_list, 1, TimeSheetEmployeeListActivity.class, "time-sheets-by-month");
			open(timeSheets, R.id.time_sheet_employee_list, 1, TimeSheetMonthlyCalendarActivity.class, "month");
			((HRApprovalsPreferences) com.sap.mobile.meps.core.AppContext.getPreferences()).setViewByMonth(false);

			open(home, R.id.main_list, 2, TeamCalendarActivity.class, "team-calendar");

			// offline mode, on the app's demo data
			splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			splash.findViewById(R.id.splash_screen_offline_mode).performClick();
			final MainActivity offlineHome = TestSupport.next(splash, MainActivity.class);
			TestSupport.waitFor(() -> HomeScreenTest.entry(offlineHome, 1).getMiddleLabelText() != null);
			show(offlineHome, "offline-home");
			open(offlineHome, R.id.main_list, 0, LeaveRequestListActivity.class, "offline-leave-requests");
			open(offlineHome, R.id.main_list, 2, TeamCalendarActivity.class, "offline-team-calendar");
		} finally {
			server.stop();
		}
	}

	/** Taps the row of the list and shows the screen that it opens. */
	private <A extends Activity> A open(Activity from, int listId, int row, Class<A> screen, String name) throws Exception {
		TestSupport.tap(from, listId, row);
		A next = TestSupport.next(from, screen);
		// The screen is shown before it is returned, so its screenshot always matches the order of
		// the walk.
		show(next, name);
		return next;
	}

	private void show(Activity activity, String name) throws Exception {
		// Waits for the screen to load, then waits once more on a condition that is already true,
		// before the screenshot is taken.
		TestSupport.loaded(activity);
		TestSupport.waitFor(() -> true);
		// For example, the third screen named "settings" is written as "03-settings", and the
		// printed line adds ".png".
		String file = String.format("%02d-%s", ++shot, name);
		TestSupport.screenshot(activity, file);
		System.out.println("== " + file + ".png: " + activity.getClass().getSimpleName());
		// Prints every text on the screen, indented under its file name.
		for (String text : TestSupport.texts(activity)) {
			System.out.println("   " + text);
		}
	}
}
