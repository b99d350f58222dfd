/*
 * Shared helpers for the screen tests. It starts the server on a data file and points the app at
 * it, runs the main looper until a condition holds, follows the screen an activity started last,
 * and reads or presses views and dialogs. The static service keeps the service started last, so a
 * test can start a server again on the same data and state after stopping it. All waiting goes
 * through waitFor, which both runs queued main-thread work and polls, since server answers arrive
 * from another thread.
 */
package com.sap.mobile.hcm.hrapprovals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mobile.hcm.hrapprovals.dialogs.CommentDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import backend.ApprovalsServer;
import backend.ApprovalsService;

/**
 * Runs the app's screens under Robolectric against the back-end stand-in, started in-process on a
 * free loopback port with a test's data file.
 */
final class TestSupport {

	/** The service of the server started last (tests read what it stored). */
	static ApprovalsService service;

	/**
	 * Only static helpers, never instantiated.
	 */
	private TestSupport() {
	}

	/**
	 * Starts the server on the data file (a test resource) and logs the app on to it; the app's
	 * today is the server's.
	 */
	static ApprovalsServer startServer(String dataResource, Date today) throws Exception {
		// A path starting with a slash is resolved from the classpath root, so the data files are
		// test resources at the top level.
		return startServer(new InputStreamReader(TestSupport.class.getResourceAsStream(dataResource),
				StandardCharsets.UTF_8), today);
	}

	static ApprovalsServer startServer(Reader data, Date today) throws Exception {
		// Publishes today as yyyy-MM-dd in a system property, set before the service is built and
		// before any screen reads it.
		System.setProperty("app.today", new java.text.SimpleDateFormat("yyyy-MM-dd").format(today));
		service = new ApprovalsService(data, today);
		ApprovalsServer server = ApprovalsServer.start(service, 0);
		// commit() writes synchronously, so the URL is stored before the first screen reads its
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("server_url", server.getServiceUrl()).commit();
		return server;
	}

	/** Runs the main looper until the condition holds (server answers come from another thread). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives the condition 15 seconds, then fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs the work queued on the main looper, so callbacks posted from the
			// server thread are handled. The condition is checked only after that.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("condition not met in time");
	}

	/** Starts the screen that the activity started last, as the system would. */
	@SuppressWarnings("unchecked")
	static <A extends Activity> A next(Activity from, Class<A> expected) {
		// getNextStartedActivity consumes the intent, so each start can be followed only once, and
		// a second call sees the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		if (!intent.getComponent().getClassName().equals(expected.getName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		// setup() takes the screen through create, start and resume, as the system would.
		ActivityController<A> controller = Robolectric.buildActivity(expected, intent);
		return controller.setup().get();
	}

	/**
	 * Draws the screen (needs @GraphicsMode(NATIVE) on the test) into a PNG file of the folder
	 * "screenshots" (or the system property screenshots.dir).
	 */
	static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max keeps each side at least 1, because createBitmap rejects a zero width or height
		// when the view was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screenshots.dir", "screenshots"));
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Selects a row of the list as a user does: a long press. */
	static void longPress(Activity screen, int listId, int position) throws Exception {
		final ListView list = (ListView) screen.findViewById(listId);
		// The position doubles as a child index, which holds while the list is scrolled to the
		// top.
		waitFor(() -> list.getChildCount() > position);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	/** Taps a row of the list. */
	static void tap(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// Converts an adapter position into a child index. For example, with first visible
		// position 3, position 5 is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** Waits until no waiting dialog shows; returns the screen. */
	static <A extends Activity> A loaded(A screen) throws Exception {
		// Only the latest dialog is checked. The wait ends once it is not a ProgressDialog or is
		// no longer showing.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		return screen;
	}

	/**
	 * The button of the shown confirmation or reason dialog that sends the decision: the app puts
	 * the action on the negative button; it bears the label, the other one "Cancel".
	 */
	static View sendingButton(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Asserts both labels before returning, so a swapped layout fails here instead of sending
		// the wrong decision.
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(label, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	}

	/** Types the comment into the open comment dialog and commits it. */
	static void comment(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails fast if the latest dialog is not a CommentDialog.
		assertTrue(dialog instanceof CommentDialog);
		((EditText) dialog.findViewById(R.id.comment_dialog_comment_editText)).setText(text);
		dialog.findViewById(R.id.button1).performClick();
	}

	/** The texts of all visible TextViews of the screen, in layout order. */
	static List<String> texts(Activity activity) {
		List<String> result = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), result);
		return result;
	}

	private static void collect(View view, List<String> out) {
		// Invisible or gone views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, so the list holds only texts a user can read.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
