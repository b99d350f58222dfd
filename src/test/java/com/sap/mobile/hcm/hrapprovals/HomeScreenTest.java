/*
 * Robolectric tests of logging on and of the home screen, each run against a new ApprovalsServer
 * loaded from test_data.txt. startServer and stopServer bracket every test. The static helpers
 * logOn and entry are shared with the other screen tests, so every flow starts at the same log-on.
 * The decide helper changes the server's data over plain HTTP, which lets a test put the app's
 * cached counts out of date before it refreshes.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.sap.mobile.meps.core.adapters.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

import backend.ApprovalsServer;

/** Jobs 1 and 2: log on from the launcher, then the home screen with the pending counts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private ApprovalsServer server;

	@Before
	public void startServer() throws Exception {
		// GregorianCalendar months start at zero, so 11 is December and the server's today is
		// Wednesday 2026-12-09. The dates and counts that the tests compare depend on this fixed
		// day.
		server = TestSupport.startServer("/test_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Fails unless the splash screen's URL field already holds this server's service URL. Clicking
	 * the log-on button must finish the splash screen. The home screen is returned only after
	 * TestSupport.loaded has run on it.
	 */
	static MainActivity logOn(ApprovalsServer server) throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		EditText url = (EditText) splash.findViewById(R.id.core_login_sup_server_url);
		assertEquals(server.getServiceUrl(), url.getText().toString());
		splash.findViewById(R.id.splash_screen_activate_and_logon).performClick();
		assertTrue(splash.isFinishing());
		return TestSupport.loaded(TestSupport.next(splash, MainActivity.class));
	}

	/**
	 * Reads the adapter's item instead of a child view, so it works for positions that are not
	 * laid out on screen.
	 */
	static ListItem entry(MainActivity home, int position) {
		return (ListItem) ((ListView) home.findViewById(R.id.main_list)).getAdapter().getItem(position);
	}

	@Test
	public void logOnShowsTheWeekCountsOfTheServer() throws Exception {
		MainActivity home = logOn(server);
		// Three entries: leave requests at 0, time sheets at 1 and the team calendar at 2. Only
		// the calendar entry is checked by its title, because it shows no count.
		assertEquals(3, ((ListView) home.findViewById(R.id.main_list)).getAdapter().getCount());
		assertEquals("2 pending", entry(home, 0).getMiddleLabelText());
		assertEquals("2 pending", entry(home, 1).getMiddleLabelText());
		assertEquals(home.getString(R.string.main_team_calendar_list_item), entry(home, 2).getTopLabelText());
		assertTrue(entry(home, 0).isEnabled() && entry(home, 1).isEnabled() && entry(home, 2).isEnabled());
	}

	@Test
	public void refreshFromTheMenuReloadsAndDisablesAnEntryWithoutCount() throws Exception {
		final MainActivity home = logOn(server);
		// Approves both pending leave requests at the server. Entry 0 should then reload with no
		// count, while time sheets stay at 2 pending.
		decide("0001", "1");
		decide("0002", "3");

		home.onOptionsItemSelected(new RoboMenuItem(R.id.main_refresh_all_item));
		// The reload runs in the background. The condition re-reads the adapter on every poll
		// instead of keeping one item.
		TestSupport.waitFor(() -> entry(home, 0).getMiddleLabelText() == null);
		assertFalse(entry(home, 0).isEnabled());
		assertEquals("2 pending", entry(home, 1).getMiddleLabelText());
		assertTrue(entry(home, 1).isEnabled());
	}

	@Test
	public void unreachableServerShowsTheErrorAndLeavesCountsEmpty() throws Exception {
		// With the server stopped, its service URL points at a closed port, so logging on has to
		// go down the network error path.
		server.stop();
		MainActivity home = logOnToNetworkError(server.getServiceUrl());
		// Exactly one non-progress dialog must be shown. The error is reported once, and the
		// loading dialog does not count.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
		assertNull(entry(home, 0).getMiddleLabelText());
		assertFalse(entry(home, 0).isEnabled());
		// Puts a running server back in the field, so the @After step has one to stop.
		server = TestSupport.startServer("/test_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
	}

	@Test
	public void switchingBetweenAServerAndOfflineModeShowsEachOnesData() throws Exception {
		// The server's data has 2 pending leave requests and the offline demo data has 6. Logging
		// on again after offline mode has to show 2 again, so the two sources never mix.
		assertEquals("Leave requests (2)", OfflineTest.open(logOn(server), 0, LeaveRequestListActivity.class).getTitle());
		assertEquals("Leave requests (6)", OfflineTest.open(OfflineTest.startOffline(), 0, LeaveRequestListActivity.class).getTitle());
		assertEquals("Leave requests (2)", OfflineTest.open(logOn(server), 0, LeaveRequestListActivity.class).getTitle());
	}

	@Test
	public void malformedServiceUrlShowsTheNetworkError() throws Exception {
		// Stripping the scheme makes the URL malformed. That error path must also close the
		// progress dialog, which the next line checks.
		logOnToNetworkError(server.getServiceUrl().replace("http://", ""));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** Logs on to the URL and waits for the network error that the home screen shows. */
	private static MainActivity logOnToNetworkError(String url) throws Exception {
		// Builds a new splash screen and overwrites its preset URL with the given one.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		((EditText) splash.findViewById(R.id.core_login_sup_server_url)).setText(url);
		splash.findViewById(R.id.splash_screen_activate_and_logon).performClick();
		MainActivity home = TestSupport.next(splash, MainActivity.class);
		// ProgressDialog is a subclass of AlertDialog, so the latest alert dialog may be the
		// loading dialog. The wait ends only once a different alert dialog has been shown.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(home.getString(com.sap.mobile.meps.core.R.string.error_title_network_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		return home;
	}

	/** Approves a leave request at the server, as another approver would. */
	private void decide(String requestId, String version) throws Exception {
		// Version has to match the server's current version of the request. An empty Comment is
		// sent, and anything other than HTTP 200 fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getServiceUrl() + "/ApplyLeaveDecision?RequestId="
				+ requestId + "&Version=" + version + "&Decision=PREPARE_APPROVE&Comment=").openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
	}
}
