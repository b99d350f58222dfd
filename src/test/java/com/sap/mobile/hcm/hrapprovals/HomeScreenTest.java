package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.util.GregorianCalendar;

import backend.ApprovalsServer;

/** Jobs 1 and 2: log on from the launcher, then the home screen with its counts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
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
	public void logOnLeadsToHomeWithThreeEntries() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		EditText url = (EditText) splash.findViewById(R.id.core_login_sup_server_url);
		assertEquals(server.getServiceUrl(), url.getText().toString());
		splash.findViewById(R.id.splash_screen_activate_and_logon).performClick();
		assertTrue(splash.isFinishing());

		final MainActivity home = TestSupport.next(splash, MainActivity.class);
		final ListView list = (ListView) home.findViewById(R.id.main_list);
		TestSupport.waitFor(() -> ((ListItem) list.getAdapter().getItem(0)).getMiddleLabelText() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.main_team_calendar_list_item),
				((ListItem) list.getAdapter().getItem(2)).getTopLabelText());
	}
}
