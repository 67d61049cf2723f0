/*
 * Keeps MainActivity in step with the pager. On each page selection it closes the floating
 * buttons, copies fragment references from the adapter, runs the camera only while the QR scanner
 * page (3) is showing, and reloads the selected page's data.
 */
package es.syvivex.wificomm;

import android.support.v4.view.ViewPager;

public final class PageChangeListener implements ViewPager.OnPageChangeListener
{
	String tag = "PageChangerListener";
	MainActivity activity;

	public PageChangeListener(MainActivity main)
	{
		activity = main;
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset)
	{

	}

	@Override
	public final void onPageSelected(int position)
	{
		activity.collapseFabs();

		// The adapter creates fragments lazily in getItem, so the references are copied again on
		// every selection. The null checks keep the activity's earlier reference when the adapter
		// has none yet.
		if (activity.pagerAdapter.connectionFragment != null)
			activity.connectionFragment = activity.pagerAdapter.connectionFragment;
		if (activity.pagerAdapter.cameraFragment != null)
			activity.cameraFragment = activity.pagerAdapter.cameraFragment;

		activity.wifiListFragment = activity.pagerAdapter.wifiListFragment;
		if (activity.pagerAdapter.dataFragment != null)
			activity.dataFragment = activity.pagerAdapter.dataFragment;

		if ((position != 3) & (activity.cameraFragment != null)) activity.cameraFragment.stopCamera();

		if (position == 3 && activity.cameraFragment != null) activity.cameraFragment.startCamera();

		if (position == 2 && activity.dataFragment != null)
		{
			activity.dataFragment.updateApState();
			activity.dataFragment.activity = activity;
		}

		if (position == 1) activity.setupUserListView();
		if (position == 0) activity.setupWifiListView();
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{

	}
}
