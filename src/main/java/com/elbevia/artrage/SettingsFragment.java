package com.elbevia.artrage;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.elbevia.artrage.playstore.R;

/**
 * The settings list that CustomPreferenceActivity shows: the preferences of res/xml/preferences.xml,
 * stored in the default shared preferences.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
