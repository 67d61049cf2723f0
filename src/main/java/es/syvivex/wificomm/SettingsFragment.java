/*
 * Settings screen built from R.xml.preferences when the fragment is created; PreferenceFragment
 * stores the values in the default shared preferences.
 */
package es.syvivex.wificomm;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public final class SettingsFragment extends PreferenceFragment
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
