// Stand-in for the framework's preferences: typed access to the app's default shared
// preferences, the same store that the preferences screen writes.
package com.sap.mobile.meps.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.supportability.ISDMLogger;

import java.util.Locale;

public class PreferencesBase {
	private static final String LANGUAGE_KEY = "meps_language";
	private final SharedPreferences preferences;
	private final ISDMLogger logger;

	public PreferencesBase(Context context, ISDMLogger logger) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.logger = logger;
	}

	public boolean containsPreference(String key) throws SDMPreferencesException {
		return preferences.contains(key);
	}

	public String getStringPreference(String key) throws SDMPreferencesException {
		try {
			return preferences.getString(key, null);
		} catch (ClassCastException e) {
			throw failure(key, e);
		}
	}

	public boolean getBooleanPreference(String key) throws SDMPreferencesException {
		try {
			return preferences.getBoolean(key, false);
		} catch (ClassCastException e) {
			throw failure(key, e);
		}
	}

	public long getLongPreference(String key) throws SDMPreferencesException {
		try {
			return preferences.getLong(key, 0);
		} catch (ClassCastException e) {
			throw failure(key, e);
		}
	}

	public void setStringPreference(String key, String value) throws SDMPreferencesException {
		write(preferences.edit().putString(key, value), key);
	}

	public void setBooleanPreference(String key, boolean value) throws SDMPreferencesException {
		write(preferences.edit().putBoolean(key, value), key);
	}

	public void setLongPreference(String key, long value) throws SDMPreferencesException {
		write(preferences.edit().putLong(key, value), key);
	}

	/** Whether the device language differs from the one seen at the previous call. */
	public boolean hasLanguageChanged() {
		String language = Locale.getDefault().toString();
		String last = preferences.getString(LANGUAGE_KEY, null);
		preferences.edit().putString(LANGUAGE_KEY, language).commit();
		return last != null && !last.equals(language);
	}

	private void write(SharedPreferences.Editor editor, String key) throws SDMPreferencesException {
		if (!editor.commit()) {
			throw failure(key, null);
		}
	}

	private SDMPreferencesException failure(String key, Throwable cause) {
		logger.e("PreferencesBase", "preference " + key + " failed");
		return new SDMPreferencesException("preference " + key, cause);
	}
}
