package es.syvivex.wificomm;

import android.support.v4.view.ViewPager;

public final class PageChangeListener implements ViewPager.f
{
	String tag = "PageChangerListener";
	MainActivity activity;

	public PageChangeListener(MainActivity main)
	{
		activity = main;
	}

	@Override
	public final void a(int position, float positionOffset)
	{

	}

	@Override
	public final void b(int position)
	{
		activity.updateFragments();

		// Each reference is copied only when the adapter has created it; otherwise the activity
		// keeps its earlier one. wifiListFragment is copied even when null.
		if (activity.sectionsPagerAdapter.connectionFragment != null)
			activity.connectionFragment = activity.sectionsPagerAdapter.connectionFragment;
		if (activity.sectionsPagerAdapter.peerFragment != null)
			activity.peerFragment = activity.sectionsPagerAdapter.peerFragment;

		activity.wifiListFragment = activity.sectionsPagerAdapter.wifiListFragment;
		if (activity.sectionsPagerAdapter.dataFragment != null)
			activity.dataFragment = activity.sectionsPagerAdapter.dataFragment;

		// Page 3 holds the CameraFragment, so the camera runs only while that page is selected and
		// is stopped on every other page.
		if ((position != 3) & (activity.peerFragment != null)) activity.peerFragment.stopCamera();

		if (position == 3 && activity.peerFragment != null) activity.peerFragment.startCamera();

		if (position == 2 && activity.dataFragment != null)
		{
			activity.dataFragment.updateApState();
			activity.dataFragment.activity = activity;
		}

		if (position == 1) activity.showConnectionPage();
		if (position == 0) activity.showWifiListPage();
	}

	@Override
	public final void a(int state)
	{

	}
}
