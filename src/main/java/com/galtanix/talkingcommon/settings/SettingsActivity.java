/*
 * Builds the settings screen from the settings XML preference resource when the activity is
 * created.
 */
package com.galtanix.talkingcommon.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galtanix.talkingsmileyclassic.R;

/**
 * The settings screen, with the keys SettingsReader reads.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated in PreferenceActivity, and this annotation silences
	 * that warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
