// Stand-in for the framework's application context: the app-wide objects (context, workspace,
// preferences, logger, performance agent), the app's home and launcher screens, and the offline
// mode switch.
package com.sap.mobile.meps.core;

import android.content.Context;
import android.util.Log;

import com.sap.mobile.lib.supportability.ISDMLogger;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.performance.android.lib.PerformanceAgent;

public class AppContext {
	/** Set when the user starts without a server; the data then comes from the app's demo data. */
	public static boolean offlineMode = false;

	private static Context appContext;
	private static WorkspaceBase workspace;
	private static PreferencesBase preferences;
	private static Class<?> homeActivity;
	private static Class<?> launcherActivity;
	private static final PerformanceAgent performanceAgent = new PerformanceAgent();
	private static final ISDMLogger logger = new ISDMLogger() {
		@Override
		public void d(String tag, String message) {
			Log.d(tag, message);
		}

		@Override
		public void i(String tag, String message) {
			Log.i(tag, message);
		}

		@Override
		public void e(String tag, String message) {
			Log.e(tag, message);
		}

		@Override
		public void p(String tag, String message) {
			Log.i(tag, message);
		}
	};

	public static void init(Context context, WorkspaceBase workspace, PreferencesBase preferences) {
		AppContext.appContext = context;
		AppContext.workspace = workspace;
		AppContext.preferences = preferences;
		offlineMode = false;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/** Works before init. */
	public static ISDMLogger getLogger() {
		return logger;
	}

	public static PerformanceAgent getPerformanceAgent() {
		return performanceAgent;
	}

	public static PreferencesBase getPreferences() {
		return preferences;
	}

	public static WorkspaceBase getWorkspace() {
		return workspace;
	}

	public static void setHomeActivity(Class<?> activity) {
		homeActivity = activity;
	}

	public static Class<?> getHomeActivity() {
		return homeActivity;
	}

	public static void setLauncherActivity(Class<?> activity) {
		launcherActivity = activity;
	}

	public static Class<?> getLauncherActivity() {
		return launcherActivity;
	}

	/** Drops all cached and persisted data and starts a new, empty workspace. */
	public static void resetAppData() {
		CacheHandler.clear();
		EntityManager.getInstance().reInit();
		try {
			workspace = workspace.getClass().newInstance();
		} catch (Exception e) {
			logger.e("AppContext", "cannot renew the workspace: " + e);
		}
	}

	/** The app can show its screens: the user chose offline mode or a server to log on to. */
	static boolean isAppConsistent() {
		try {
			return offlineMode || (preferences != null
					&& preferences.getStringPreference(EntityManager.SERVER_URL_PREFERENCE) != null);
		} catch (Exception e) {
			return false;
		}
	}
}
