package de.lanraro.qpic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen in the old PreferenceActivity style. It writes the default SharedPreferences,
 * which MainActivity.loadPref reads when this screen returns.
 */
public class OldstyleUserSettingsActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
