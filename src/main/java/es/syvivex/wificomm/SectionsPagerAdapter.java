/*
 * Supplies the four pager pages. getItem creates the fragment for a position, gives it the
 * activity, and records it both here and on MainActivity, so that PageChangeListener and
 * findCurrentCoordinator can reach it. Page titles and the coordinator lookup follow the same
 * numbering.
 */
package es.syvivex.wificomm;

import android.support.design.widget.CoordinatorLayout;

public final class SectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
	WifilistFragment wifiListFragment;
	ConnectionFragment connectionFragment;
	CameraFragment cameraFragment;
	APDataFragment dataFragment;
	MainActivity activity;
	String tag = "SectionsPagerAdapter";

	public SectionsPagerAdapter(android.support.v4.app.FragmentManager fm, MainActivity mainActivity)
	{
		super(fm);
		activity = mainActivity;
	}

	@Override
	public final android.support.v4.app.Fragment getItem(int position)
	{
		// MainFragment is returned for any position outside 0 to 3.
		android.support.v4.app.Fragment fragment = new MainFragment();

		if (position == 0)
		{
			wifiListFragment = new WifilistFragment();
			wifiListFragment.activity = activity;
			fragment = wifiListFragment;
			activity.wifiListFragment = wifiListFragment;
		}
		else if (position == 3)
		{
			cameraFragment = new CameraFragment();
			cameraFragment.activity = activity;
			fragment = cameraFragment;
			activity.cameraFragment = cameraFragment;
		}
		else if (position == 1)
		{
			connectionFragment = new ConnectionFragment();
			connectionFragment.activity = activity;
			fragment = connectionFragment;
			activity.connectionFragment = connectionFragment;
		}
		if (position == 2)
		{
			dataFragment = new APDataFragment();
			dataFragment.activity = activity;
			fragment = dataFragment;
			activity.dataFragment = dataFragment;
		}

		return fragment;
	}

	@Override
	public final int getCount()
	{
		// Positions 0 to 3 are the Wi-Fi list, network users, network data and QR scanner pages,
		// matching getPageTitle.
		return 4;
	}

	final CoordinatorLayout findCurrentCoordinator()
	{
		// The QR scanner page (3) has no case, so it yields null like any out-of-range position.
		int currentItem = activity.viewPager.getCurrentItem();
		CoordinatorLayout out = null;

		switch (currentItem)
		{
			case 0:
				// The fragment field must already be set by getItem. getView is null before the
				// fragment's view is created or after it is destroyed, and then null is returned.
				if (wifiListFragment.getView() != null)
				{
					out = wifiListFragment.getView().findViewById(R.id.wifilist_coordinator);
				}
				break;
			case 1:
				if (connectionFragment.getView() != null)
				{
					out = connectionFragment.getView().findViewById(R.id.connection_coordinator);
				}
				break;
			case 2:
				if (dataFragment.getView() != null)
				{
					out = dataFragment.getView().findViewById(R.id.apdata_coordinator);
				}
				break;
		}

		return out;
	}

	@Override
	public final CharSequence getPageTitle(int position)
	{
		// A position outside 0 to 3 returns null.
		String out = null;
		switch (position)
		{
			case 0:
				out = activity.getResources().getString(R.string.wificomm_wiflist_title);
				break;
			case 1:
				out =  activity.getResources().getString(R.string.wificomm_network_users);
				break;
			case 2:
				out =  activity.getResources().getString(R.string.wificomm_network_data);
				break;
			case 3:
				out =  activity.getResources().getString(R.string.wificomm_QR_scanner);
				break;
		}

		return out;
	}
}
