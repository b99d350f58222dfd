// Stand-in for the framework's sign-in screen. It is a plain stand-in with no credential check:
// it shows the app's splash art and name, a field for the OData service URL (kept in the
// preferences) and two buttons: Log on, which starts the app's starting screen against that
// server, and Offline mode, which starts it on the app's demo data.
package com.sap.mobile.meps.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.PreferencesBase;
import com.sap.mobile.meps.core.R;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityManager;

public class SplashActivityBase extends Activity {
	/** Where the cached data came from: the service URL, or "offline". */
	private static final String DATA_SOURCE_PREFERENCE = "data_source";
	private int splashDrawable;
	private int appNameString;
	private int iconDrawable;
	private int loginTitleDrawable;
	private int loginFooterDrawable;
	private Class<?> startingActivity;

	public void setAppResources(String appId, int splashDrawable, int appNameString, int iconDrawable,
			int loginTitleDrawable, int loginFooterDrawable) {
		this.splashDrawable = splashDrawable;
		this.appNameString = appNameString;
		this.iconDrawable = iconDrawable;
		this.loginTitleDrawable = loginTitleDrawable;
		this.loginFooterDrawable = loginFooterDrawable;
	}

	public void setStartingActivity(Class<?> activity) {
		startingActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		((ImageView) findViewById(R.id.core_login_title_img)).setImageResource(loginTitleDrawable);
		((ImageView) findViewById(R.id.icon)).setImageResource(iconDrawable);
		((TextView) findViewById(R.id.splash_screen_welcome)).setText(appNameString);
		((ImageView) findViewById(R.id.core_vault_pwd_title_img)).setImageResource(splashDrawable);
		((ImageView) findViewById(R.id.core_login_footer_img)).setImageResource(loginFooterDrawable);

		final PreferencesBase preferences = (PreferencesBase) AppContext.getPreferences();
		final EditText serverUrl = (EditText) findViewById(R.id.core_login_sup_server_url);
		try {
			serverUrl.setText(preferences.getStringPreference(EntityManager.SERVER_URL_PREFERENCE));
		} catch (Exception e) {
			AppContext.getLogger().e("SplashActivityBase", "cannot read the server URL: " + e);
		}
		findViewById(R.id.splash_screen_activate_and_logon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = serverUrl.getText().toString().trim().replaceAll("/+$", "");
				if (url.length() == 0) {
					serverUrl.setError(getString(R.string.core_login_error_message_enter_all_connection_settings));
					return;
				}
				try {
					preferences.setStringPreference(EntityManager.SERVER_URL_PREFERENCE, url);
				} catch (Exception e) {
					AppContext.getLogger().e("SplashActivityBase", "cannot keep the server URL: " + e);
					return;
				}
				AppContext.offlineMode = false;
				start(preferences, url);
			}
		});
		findViewById(R.id.splash_screen_offline_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.offlineMode = true;
				start(preferences, "offline");
			}
		});
	}

	private void start(PreferencesBase preferences, String dataSource) {
		try {
			if (!dataSource.equals(preferences.getStringPreference(DATA_SOURCE_PREFERENCE))) {
				CacheHandler.clear(); // its keys do not tell the sources apart
				preferences.setStringPreference(DATA_SOURCE_PREFERENCE, dataSource);
			}
		} catch (Exception e) {
			AppContext.getLogger().e("SplashActivityBase", "cannot keep the data source: " + e);
		}
		startActivity(new Intent(this, startingActivity));
		finish();
	}
}
