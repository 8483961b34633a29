/*
 * A settings screen built from the wapedia_preferences XML; its key constants are the preference
 * keys that WapediaConfig reads. The two checkbox summaries show a true or false text. onResume
 * sets them, and a change listener keeps them current, but it is registered only between onResume
 * and onPause. Any change heard while registered sets RESULT_OK for the calling activity.
 */
package com.fendelix.wapedia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.fendelix.wapedia.android.tools.WLog;

public class WapediaPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private CheckBoxPreference alwaysShowSearchbarPreference;
	private CheckBoxPreference showStatusbarPreference;
	
	public static final String KEY_ALWAYS_SHOW_SEARCHBAR = "always_show_searchbar";
	public static final String KEY_SHOW_STATUSBAR = "show_statusbar";
	public static final String KEY_FONT_SIZE = "font_size";
	public static final String KEY_THEME = "theme";
	public static final String KEY_IMAGE_SIZE = "image_size";
	public static final String KEY_PAGE_LENGTH = "page_length";
	public static final String KEY_DEFAULT_LANGUAGE = "default_language";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wapedia_preferences);
		
		// These keys must exist as checkbox preferences in the XML, or the casts and the later
		// setSummary calls fail.
		alwaysShowSearchbarPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_ALWAYS_SHOW_SEARCHBAR);
		showStatusbarPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_SHOW_STATUSBAR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshed here because changes made while paused were not heard; unset keys read as
		// false.
		alwaysShowSearchbarPreference.setSummary(getPreferenceScreen().getSharedPreferences().getBoolean(KEY_ALWAYS_SHOW_SEARCHBAR, false) ?
			getString(R.string.prefs_alwaysshowsearchbar_true) : getString(R.string.prefs_alwaysshowsearchbar_false));
		showStatusbarPreference.setSummary(getPreferenceScreen().getSharedPreferences().getBoolean(KEY_SHOW_STATUSBAR, false) ?
			getString(R.string.prefs_showstatusbar_true) : getString(R.string.prefs_showstatusbar_false));
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		WLog.v("WapediaPreferences", "changed preference: " + key);
		if (key.equals(KEY_ALWAYS_SHOW_SEARCHBAR)) {
			alwaysShowSearchbarPreference.setSummary(sharedPreferences.getBoolean(KEY_ALWAYS_SHOW_SEARCHBAR, false) ?
				getString(R.string.prefs_alwaysshowsearchbar_true) : getString(R.string.prefs_alwaysshowsearchbar_false));
		}
		if (key.equals(KEY_SHOW_STATUSBAR)) {
			showStatusbarPreference.setSummary(sharedPreferences.getBoolean(KEY_SHOW_STATUSBAR, false) ?
				getString(R.string.prefs_showstatusbar_true) : getString(R.string.prefs_showstatusbar_false));
		}
		// Set on every change heard, not only for the two keys above.
		setResult(RESULT_OK);
	}
}
