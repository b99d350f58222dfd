/*
 * Tests of the settings screen, each run against a new server after logging on. openSettings
 * starts the screen from home's menu. leave finishes the screen and hands its result code back to
 * home. Home reloads only when that code is REFRESH_NEEDED, so the tests check both the code and
 * what home does with it.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.sap.maf.uicontrols.view.MAFDialog;
import com.sap.mobile.meps.core.data.CacheHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

import backend.ApprovalsServer;

/** Job 3: the settings screen, opened from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ApprovalsServer server;
	private MainActivity home;

	@Before
	public void logOn() throws Exception {
		server = TestSupport.startServer("/test_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
		home = HomeScreenTest.logOn(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private HRApprovalsPreferencesActivity openSettings() {
		home.onOptionsItemSelected(new RoboMenuItem(R.id.main_show_preferences));
		// Peeks first to keep the intent, then takes the same start to check its request code.
		Intent intent = shadowOf(home).peekNextStartedActivityForResult().intent;
		assertEquals(8, shadowOf(home).getNextStartedActivityForResult().requestCode);
		return Robolectric.buildActivity(HRApprovalsPreferencesActivity.class, intent).setup().get();
	}

	private void leave(HRApprovalsPreferencesActivity settings) {
		settings.finish();
		// Sends the settings screen's result code back to home, with null data, as returning from
		// the screen would.
		shadowOf(home).receiveResult(new Intent(home, HRApprovalsPreferencesActivity.class),
				shadowOf(settings).getResultCode(), null);
	}

	@Test
	public void switchingToMonthShowsTheMonthCountsOnHome() throws Exception {
		HRApprovalsPreferencesActivity settings = openSettings();
		((ListPreference) settings.findPreference("time_entries_preference")).setValue("month");
		leave(settings);
		TestSupport.waitFor(() -> "4 pending".equals(HomeScreenTest.entry(home, 1).getMiddleLabelText()));
		assertEquals("2 pending", HomeScreenTest.entry(home, 0).getMiddleLabelText());
	}

	@Test
	public void leavingWithoutChangeReloadsNothing() throws Exception {
		HRApprovalsPreferencesActivity settings = openSettings();
		// NO_REFRESH_NEEDED is already the result as soon as the screen opens.
		assertEquals(HRApprovalsPreferencesActivity.NO_REFRESH_NEEDED, shadowOf(settings).getResultCode());
		android.app.Dialog lastDialog = ShadowDialog.getLatestDialog();
		leave(settings);
		// The latest dialog is unchanged, so no loading dialog was opened.
		assertSame("no loading dialog", lastDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void resetHappensOnlyAfterConfirmation() throws Exception {
		HRApprovalsPreferencesActivity settings = openSettings();
		Preference reset = settings.findPreference("reset_app_data");

		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		((MAFDialog) ShadowDialog.getLatestDialog()).findViewById(com.sap.mobile.meps.core.R.id.button2).performClick();
		assertNotNull(CacheHandler.getMetadata());
		assertEquals(HRApprovalsPreferencesActivity.NO_REFRESH_NEEDED, shadowOf(settings).getResultCode());

		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		((MAFDialog) ShadowDialog.getLatestDialog()).findViewById(com.sap.mobile.meps.core.R.id.button1).performClick();
		assertNull(CacheHandler.getMetadata());
		assertEquals(0, ((Workspace) com.sap.mobile.meps.core.AppContext.getWorkspace()).getLeaveRequestCount());
		assertEquals(settings.getString(R.string.preferences_app_data_reset), reset.getSummary());
		assertEquals(HRApprovalsPreferencesActivity.REFRESH_NEEDED, shadowOf(settings).getResultCode());
	}
}
