/*
 * Shows the preference screen inflated from res/xml/preferences. PreferenceFragment stores each
 * change in the app's default shared preferences.
 */
package ch.android.asapp.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ch.android.asapp.R;

/**
 * Shows the app settings: start section and shout alerts.
 */
public class SettingsSectionFragment extends PreferenceFragment {

	public static final SettingsSectionFragment newInstance() {

		SettingsSectionFragment f = new SettingsSectionFragment();
		Bundle bdl = new Bundle();
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
	}
}
