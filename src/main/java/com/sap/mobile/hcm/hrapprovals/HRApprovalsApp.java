/*
 * Initializes shared app state when the process starts. It builds the preferences and hands them,
 * with a new Workspace, to AppContext, then registers the home and launcher activities and loads
 * the data cache. Last, it loads the base MAF style from a raw resource under one name and
 * activates that same name.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.app.Application;

import com.sap.maf.uicontrols.MAFSkinManager;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.data.CacheHandler;

public class HRApprovalsApp extends Application {
	public static final String APP_ID = "com.sap.meps.hcmapproval";
	private static final String TAG = "HRApprovalsApp";
	private static final String BASE_MAF_STYLE = "base";

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.getLogger().d(TAG, "onCreate");

		HRApprovalsPreferences preferences = new HRApprovalsPreferences(
				getApplicationContext(), AppContext.getLogger());
		AppContext.init(getApplicationContext(), new Workspace(), preferences);

		AppContext.setHomeActivity(MainActivity.class);
		AppContext.setLauncherActivity(SplashScreenActivity.class);
		
		CacheHandler.loadCache();

		// load MAF skin
		MAFSkinManager.getInstance(this).loadStyle(BASE_MAF_STYLE,
				getResources().openRawResource(R.raw.styles_meps));
		MAFSkinManager.getInstance(this).setActiveStyle(BASE_MAF_STYLE);

	}

}
