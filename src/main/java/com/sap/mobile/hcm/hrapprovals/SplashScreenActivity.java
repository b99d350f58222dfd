/*
 * Sets the splash screen's app identifier, images and title, and names MainActivity as the
 * activity to start next. All of this happens before the base splash activity's onCreate runs.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.os.Bundle;

import com.sap.mobile.meps.core.activities.SplashActivityBase;

/**
 * A simple SplashScreen implementation
 * 
 */
public class SplashScreenActivity extends SplashActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setAppResources("com.sap.meps.hcmapproval",
				R.drawable.spalsh_screen,
				R.string.app_name,
				R.drawable.icon,
				R.drawable.login_title,
				R.drawable.login_footer
				);
		
		setStartingActivity(MainActivity.class);
		super.onCreate(savedInstanceState);
	}
}
