/*
 * Plain page whose view is the activity_main layout, inflated without attaching it to the
 * container. SectionsPagerAdapter returns it for any position that has no fragment of its own.
 */
package es.syvivex.wificomm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class MainFragment extends android.support.v4.app.Fragment
{
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		J = true;
		return inflater.inflate(R.layout.activity_main, container, false);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}
}
