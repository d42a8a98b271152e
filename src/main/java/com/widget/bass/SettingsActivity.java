/*
 * Shows a preference screen inflated from R.xml.settings, letting the user edit the values stored
 * by its preferences.
 */
package com.widget.bass;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Edits land in the default SharedPreferences that MainActivity.onResume reads.
		addPreferencesFromResource(R.xml.settings);
	}
}
