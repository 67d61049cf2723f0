package es.syvivex.wificomm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows SettingsFragment, which edits the default shared preferences.
 */
public final class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
