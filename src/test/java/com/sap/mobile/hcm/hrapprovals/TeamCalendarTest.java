/*
 * Drives the team calendar screen through the app's own screens under Robolectric, against a
 * server started before each test with a fixed today, and checks what a user would see. Each test
 * reaches the calendar from the home screen or from a leave request's details. It reads the screen
 * back through week(), which joins the title with the seven day-number labels, and rows(), which
 * draws each list row into a bitmap and turns one sampled pixel per day cell into a letter.
 * click() and confirm() always wait for the progress dialog to close, so every read sees a
 * finished load. The PlatformDialogs shadow makes managed dialogs prepare again on each show, so a
 * settings dialog opened a second time reflects the current settings.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mobile.meps.core.adapters.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import backend.ApprovalsServer;

/**
 * Job 7, the team calendar, on team_calendar_data.txt (today Wednesday 2026-12-09, CW 50). Rows read
 * "name cells", a cell as the user sees it: W working, N non-working, A approved, R requested,
 * S the selected request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TeamCalendarTest.PlatformDialogs.class)
public class TeamCalendarTest {
	/**
	 * Order matters: rows() appends one letter per id in this order, so the i-th letter of a row
	 * is the i-th day cell.
	 */
	private static final int[] DAYS = { R.id.team_calendar_list_item_day_1, R.id.team_calendar_list_item_day_2,
			R.id.team_calendar_list_item_day_3, R.id.team_calendar_list_item_day_4, R.id.team_calendar_list_item_day_5,
			R.id.team_calendar_list_item_day_6, R.id.team_calendar_list_item_day_7 };
	/**
	 * Read in this order by week(), one label per weekday after the title, so the string ends with
	 * the seven day numbers left to right.
	 */
	private static final int[] DAY_NUMBERS = { R.id.calendar_day_numbered_label1, R.id.calendar_day_numbered_label2,
			R.id.calendar_day_numbered_label3, R.id.calendar_day_numbered_label4, R.id.calendar_day_numbered_label5,
			R.id.calendar_day_numbered_label6, R.id.calendar_day_numbered_label7 };
	/**
	 * Stopped early in aFailedLoadKeepsTheWeekShown so that the next load fails.
	 */
	private ApprovalsServer server;

	@Before
	public void startServer() throws Exception {
		// GregorianCalendar months are zero-based, so 11 selects December. startServer also writes
		// the server URL into the preferences, so it must run before any screen is opened.
		server = TestSupport.startServer("/team_calendar_data.txt", new GregorianCalendar(2026, 11, 9).getTime());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void homeOpensTheCurrentWeekWithManagersApart() throws Exception {
		TeamCalendarActivity calendar = openFromHome();
		assertEquals("December 2026 CW 50: 7 8 9 10 11 12 13", week(calendar));
		// Managers and employees are separate ListViews. The row whose name reads Team comes first
		// in the managers' list.
		assertEquals("[Team RRAAANN, Me WWWWWNN, D. Lehmann WWWWWNN]", rows(calendar, R.id.team_calendar_manager_listview));
		// B. Okafor has nothing to show this week, and empty rows are hidden unless the settings say otherwise
		assertEquals("[P. Hart WWWAANN, E. Stone RRAWNNN]", rows(calendar, R.id.team_calendar_employee_listview));
		assertTrue(TestSupport.texts(calendar).contains(calendar.getString(R.string.team_calendar_legend_approved)));
		assertFalse(TestSupport.texts(calendar).contains(calendar.getString(R.string.team_calendar_legend_selected)));
	}

	@Test
	public void movingPastTheLoadedWeeksQueriesTheirRange() throws Exception {
		TeamCalendarActivity calendar = openFromHome();
		click(calendar, R.id.next_week_button);
		assertEquals("December 2026 CW 51: 14 15 16 17 18 19 20", week(calendar));
		click(calendar, R.id.next_week_button); // beyond the five weeks around CW 50
		assertEquals("December 2026 CW 52: 21 22 23 24 25 26 27", week(calendar));
		assertEquals("[P. Hart WWAWWNN]", rows(calendar, R.id.team_calendar_employee_listview));
		click(calendar, R.id.next_week_button); // inside the five weeks around CW 52, after the old ones
		assertEquals("December 2026 CW 53: 28 29 30 31 1 2 3", week(calendar));
		assertEquals("[P. Hart AAWWWNN]", rows(calendar, R.id.team_calendar_employee_listview));
		// Three steps back from CW 53 return to CW 50. The check confirms that its rows, loaded
		// first, still show the same after later ranges were loaded.
		for (int i = 0; i < 3; i++) {
			click(calendar, R.id.previous_week_button);
		}
		assertEquals("December 2026 CW 50: 7 8 9 10 11 12 13", week(calendar));
		assertEquals("[P. Hart WWWAANN, E. Stone RRAWNNN]", rows(calendar, R.id.team_calendar_employee_listview));
	}

	@Test
	public void aFailedLoadKeepsTheWeekShown() throws Exception {
		TeamCalendarActivity calendar = openFromHome();
		click(calendar, R.id.next_week_button);
		// Captured before the server stops, so the comparison is against what showed before the
		// failing load.
		String week = week(calendar), rows = rows(calendar, R.id.team_calendar_manager_listview);
		// The next step goes to CW 52. That week lies outside the weeks loaded with CW 50, so it
		// needs the server and the request fails.
		server.stop();
		click(calendar, R.id.next_week_button);
		// The failure surfaces as an alert dialog, while the week and rows stay as captured above.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(week, week(calendar));
		assertEquals(rows, rows(calendar, R.id.team_calendar_manager_listview));
	}

	@Test
	public void settingsHideAMemberOverlapsAndEmptyRows() throws Exception {
		TeamCalendarActivity calendar = openFromHome();
		Dialog settings = openSettings(calendar);
		// Before any change all five team members are counted as selected.
		assertEquals("5 selected", text(settings, R.id.team_calendar_settings_count_of_selected_team_members));
		// Each performClick toggles its checkbox. Per the assertions below, the first toggle drops
		// the Team row and the second brings back B. Okafor's all-working row.
		settings.findViewById(R.id.team_calendar_settings_overlap_checkbox).performClick();
		settings.findViewById(R.id.team_calendar_settings_hide_empty_rows_checkbox).performClick();
		confirm(calendar, settings);
		assertEquals("[Me WWWWWNN, D. Lehmann WWWWWNN]", rows(calendar, R.id.team_calendar_manager_listview));
		assertEquals("[P. Hart WWWAANN, E. Stone RRAWNNN, B. Okafor WWWWWNN]",
				rows(calendar, R.id.team_calendar_employee_listview));

		settings = openSettings(calendar);
		settings.findViewById(R.id.team_calendar_settings_show_selection_of_team_members).performClick();
		// The picker is the dialog shown last, opened by the click above.
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup members = (ViewGroup) picker.findViewById(R.id.itemPickerDialog_ll_container);
		// The name at child 2 is checked before clicking, so a change in member order fails here
		// instead of deselecting someone else.
		assertEquals("Paul Hart", text(members.getChildAt(2), R.id.itemPickerDialogListItem_tv));
		// Clicking toggles the member off. After the picker's button1 the count falls from 5 to 4.
		members.getChildAt(2).performClick();
		picker.findViewById(R.id.button1).performClick();
		assertEquals("4 selected", text(settings, R.id.team_calendar_settings_count_of_selected_team_members));
		confirm(calendar, settings);
		assertEquals("[E. Stone RRAWNNN, B. Okafor WWWWWNN]", rows(calendar, R.id.team_calendar_employee_listview));
	}

	@Test
	public void selectedModeMarksTheRequestsDays() throws Exception {
		MainActivity home = HomeScreenTest.logOn(server);
		TestSupport.tap(home, R.id.main_list, 0);
		LeaveRequestListActivity requests = TestSupport.next(home, LeaveRequestListActivity.class);
		final ListView list = (ListView) requests.findViewById(R.id.leave_request_list);
		// The request list fills asynchronously, so item 0 exists only once the adapter reports
		// rows.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("Eva Stone", ((ListItem) list.getAdapter().getItem(0)).getTopLabelText());
		TestSupport.tap(requests, R.id.leave_request_list, 0);
		LeaveRequestDetailsActivity details = TestSupport.next(requests, LeaveRequestDetailsActivity.class);
		// The button's listener is set only after the request has loaded. Clicking earlier would
		// do nothing.
		TestSupport.waitFor(() -> details.findViewById(R.id.show_team_calendar_button).hasOnClickListeners());
		details.findViewById(R.id.show_team_calendar_button).performClick();
		TeamCalendarActivity calendar = TestSupport.loaded(TestSupport.next(details, TeamCalendarActivity.class));

		assertEquals("December 2026 CW 50: 7 8 9 10 11 12 13", week(calendar));
		// E. Stone's two requested days, RR in the other tests, read SS here because her request
		// is the one that opened the calendar.
		assertEquals("[P. Hart WWWAANN, E. Stone SSAWNNN]", rows(calendar, R.id.team_calendar_employee_listview));
		assertTrue(TestSupport.texts(calendar).contains(calendar.getString(R.string.team_calendar_legend_selected)));
	}

	/**
	 * Position 2 of the home list is the entry that starts TeamCalendarActivity, which next()
	 * asserts.
	 */
	private TeamCalendarActivity openFromHome() throws Exception {
		MainActivity home = HomeScreenTest.logOn(server);
		TestSupport.tap(home, R.id.main_list, 2);
		return TestSupport.loaded(TestSupport.next(home, TeamCalendarActivity.class));
	}

	/**
	 * Every navigation click waits on loaded(), so the next read never sees a half-loaded week.
	 */
	private static void click(Activity activity, int buttonId) throws Exception {
		activity.findViewById(buttonId).performClick();
		TestSupport.loaded(activity);
	}

	/** The settings dialog, opened from the options menu (in the platform's bar: the screen has no frame). */
	private static Dialog openSettings(TeamCalendarActivity calendar) {
		// The options menu lives in the platform's action bar, so the bar must be showing for the
		// menu to exist.
		assertTrue(calendar.getActionBar().isShowing());
		// Calls the handler directly with a fake item instead of opening the menu. The dialog it
		// shows is then the latest one.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.team_calendar_show_options_dialog));
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals(calendar.getString(R.string.team_calendar_settings_dialog_title), text(settings, R.id.alertTitle));
		return settings;
	}

	private static void confirm(TeamCalendarActivity calendar, Dialog dialog) throws Exception {
		dialog.findViewById(R.id.button1).performClick();
		TestSupport.loaded(calendar);
	}

	/**
	 * Dialog is not a View, so it needs its own overload. Both fail with a ClassCastException if
	 * the id is not a TextView.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Title and day numbers. */
	private static String week(Activity activity) {
		// Looked up from the decor view, so labels are found wherever they sit in the window.
		StringBuilder week = new StringBuilder(text(activity.getWindow().getDecorView(), R.id.team_calendar_title)).append(':');
		for (int id : DAY_NUMBERS) {
			week.append(' ').append(text(activity.getWindow().getDecorView(), id));
		}
		return week.toString();
	}

	/** The rows of the list as drawn: name and the colour of each day cell (off the edges of its shapes). */
	private static String rows(Activity activity, int listId) {
		// Only laid-out children are read. Rows scrolled off the screen would be missing from the
		// result.
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The legend row has no name view and is skipped, so it never produces a cell string.
			if (row.findViewById(R.id.team_calendar_list_item_name) == null) {
				continue; // the legend
			}
			// Each row is drawn into its own bitmap, so pixel coordinates are relative to the row.
			Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(bitmap));
			StringBuilder cells = new StringBuilder(text(row, R.id.team_calendar_list_item_name)).append(' ');
			for (int id : DAYS) {
				View cell = row.findViewById(id);
				// The sample point is a third across and half down the cell, away from its edges.
				// For example, a cell at left 120, 60 wide and 40 high is sampled at (140, 20).
				// The y value uses only the cell's height, so it assumes the cell starts at the
				// row's top.
				cells.append(cell(activity, bitmap.getPixel(cell.getLeft() + cell.getWidth() / 3, cell.getHeight() / 2)));
			}
			rows.add(cells.toString());
		}
		return rows.toString();
	}

	/**
	 * Needs an exact colour match. Any other pixel, such as a blended edge, yields '?', which
	 * makes the string comparison fail. The first match wins, and index i maps to the i-th letter
	 * of "WNARS", so the requested fill at index 3 gives 'R'.
	 */
	private static char cell(Activity activity, int pixel) {
		int[] colours = { R.color.team_calendar_working_bg_color, R.color.team_calendar_non_working_bg_color,
				R.color.team_calendar_approved_fill, R.color.team_calendar_requested_fill, R.color.team_calendar_selected_edge };
		for (int i = 0; i < colours.length; i++) {
			if (activity.getColor(colours[i]) == pixel) {
				return "WNARS".charAt(i);
			}
		}
		return '?';
	}

	/**
	 * Managed dialogs as the platform shows them: onPrepareDialog(id, dialog, args) before every show
	 * (Robolectric's showDialog prepares a dialog only once, and without args through the two-argument
	 * onPrepareDialog, which the settings dialog does not override).
	 */
	@Implements(Activity.class)
	public static class PlatformDialogs extends ShadowActivity {
		/**
		 * The activity this shadow stands for, needed to call the real method on it.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct call runs the real Activity.showDialog instead of Robolectric's. This
			// takes the platform's path, which prepares the dialog with its args on every show.
			return Reflector.reflector(Platform.class, activity).showDialog(id, args);
		}

		/**
		 * Reflector interface through which the real showDialog is reached.
		 */
		@ForType(Activity.class)
		interface Platform {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}
}
