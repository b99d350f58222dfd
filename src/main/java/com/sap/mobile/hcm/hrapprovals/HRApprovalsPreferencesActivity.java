/*
 * Runs the settings screen: it loads preferences from the XML resource and offers a reset of app
 * data behind a confirmation dialog. The activity result tells the caller whether to refresh.
 * onCreate sets it to NO_REFRESH_NEEDED first. A confirmed reset or any preference change then
 * raises it to REFRESH_NEEDED, and nothing in this class lowers it again.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.sap.maf.uicontrols.view.MAFDialog;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.activities.CorePreferencesActivity;

public class HRApprovalsPreferencesActivity extends CorePreferencesActivity {
	private static final String TAG = "HRApprovalsPreferencesActivity";

	/**
	 * Result codes handed back to the caller through setResult.
	 */
	public static final int NO_REFRESH_NEEDED = 0;
	public static final int REFRESH_NEEDED = 1;

	private static final String RESET_APP_DATA_KEY = "reset_app_data";
	public static final String GROUPBY_NAME_PREFERENCE_VALUE = "name";
	public static final String GROUPBY_PERIOD_PREFERENCE_VALUE = "period";
	public static final String WEEKLY_VIEW_PREFERENCE_VALUE = "week";
	public static final String MONTHLY_VIEW_PREFERENCE_VALUE = "month";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The key must match a preference declared in R.xml.preferences.
		final Preference resetAppPreference = findPreference(RESET_APP_DATA_KEY);
		resetAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MAFDialog confirmationDialog = new MAFDialog(HRApprovalsPreferencesActivity.this);
				confirmationDialog.setMessage(getString(R.string.preferences_confirmation_message));
				confirmationDialog.setTitle(getString(R.string.preferences_confirmation_title));
				confirmationDialog.setPositiveButton(getString(R.string.preferences_confirmation_positive), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppContext.resetAppData();
						// In offline mode the locally recorded offline changes are cleared as
						// well, so they are dropped together with the app data.
						if (AppContext.offlineMode) {
							OfflineChanges.getInstance().clear();
						}
						resetAppPreference.setSummary(getString(R.string.preferences_app_data_reset));
						AppContext.getLogger().d(TAG, "Application data reset from preferences screen");

						setResult(REFRESH_NEEDED);
					}
				});
				// A null listener means cancelling only closes the dialog, and the result stays as
				// it was.
				confirmationDialog.setNegativeButton(getString(R.string.preferences_confirmation_negative), null);
				confirmationDialog.show();
				return true;
			}
		});

		// Sets the default result before the user does anything. Later callbacks can only override
		// it.
		setResult(NO_REFRESH_NEEDED);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Any changed preference is treated as needing a refresh, whatever the key.
		setResult(REFRESH_NEEDED);
	}
}
