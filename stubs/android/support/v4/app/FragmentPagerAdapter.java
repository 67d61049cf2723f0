// Stand-in for the Android support library's FragmentPagerAdapter: pages, titles and count.
package android.support.v4.app;

public abstract class FragmentPagerAdapter {
    public final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    // The page at a position
    public abstract Fragment getItem(int position);

    // The page's title
    public CharSequence getPageTitle(int position) {
        return null;
    }

    public abstract int getCount();
}
