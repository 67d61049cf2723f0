package es.syvivex.wificomm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * SectionsPagerAdapter returns this page for any position outside 0 to 3. It inflates
 * activity_main.
 */
public final class MainFragment extends android.support.v4.b.j
{
	@Override
	public final View a(LayoutInflater inflater, ViewGroup container)
	{
		J = true;
		View rootView = inflater.inflate(R.layout.activity_main, container, false);
		return rootView;
	}

	@Override
	public final void o()
	{
		super.o();
	}
}
