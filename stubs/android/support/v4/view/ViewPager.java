// Stand-in for the Android support library's ViewPager: all pages stay attached, only the current one shows.
package android.support.v4.view;

import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float offset);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private Fragment[] pages;
    private int current;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    // Clamped to the pages; listeners hear of it only when the page changes, as with a real pager
    public void setCurrentItem(int item) {
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current) {
            return;
        }
        current = item;
        showCurrent();
        for (OnPageChangeListener listener : listeners) {
            listener.onPageSelected(item);
        }
    }

    // The pages are made once, when the main looper runs after the pager first joins the window
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pages == null) {
            post(this::populate);
        }
    }

    private void populate() {
        if (pages != null || adapter == null) {
            return;
        }
        pages = new Fragment[adapter.getCount()];
        FragmentTransaction transaction = adapter.fragmentManager.manager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = adapter.getItem(i);
            transaction.add(getId(), pages[i]);
        }
        transaction.commitNow();
        showCurrent();
    }

    private void showCurrent() {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length; i++) {
            pages[i].getView().setVisibility(i == current ? VISIBLE : GONE);
        }
    }
}
