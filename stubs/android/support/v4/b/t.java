// Stand-in for the Android support library's FragmentPagerAdapter (obfuscated name): pages, titles and count.
package android.support.v4.b;

public abstract class t {
    public final o fragmentManager;

    public t(o fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    // The page at a position
    public abstract j a(int position);

    // The page's title
    public CharSequence b(int position) {
        return null;
    }

    public abstract int getCount();
}
