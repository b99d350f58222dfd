// Stand-in for the framework's preferences screen base: a PreferenceActivity on the app's default
// shared preferences (the store PreferencesBase reads) that listens to their changes while it
// exists.
package com.sap.mobile.meps.core.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.sap.mobile.meps.core.AppContext;

public class CorePreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		AppContext.getLogger().d("CorePreferencesActivity", "preference changed: " + key);
	}
}
