// Stand-in for the Android support library's ViewPager: all pages stay attached, only the current one shows.
package android.support.v4.view;

import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.b.j;
import android.support.v4.b.t;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends FrameLayout {
    // Page change listener: a(position, offset) scrolled, b(position) selected, a(state) scroll state
    public interface f {
        void a(int position, float offset);
        void b(int position);
        void a(int state);
    }

    private final ArrayList<f> listeners = new ArrayList<>();
    private t adapter;
    private j[] pages;
    private int current;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(f listener) {
        listeners.add(listener);
    }

    public void setAdapter(t adapter) {
        this.adapter = adapter;
    }

    public t getAdapter() {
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
        for (f listener : listeners) {
            listener.b(item);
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
        pages = new j[adapter.getCount()];
        FragmentTransaction transaction = adapter.fragmentManager.manager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = adapter.a(i);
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
            pages[i].P.setVisibility(i == current ? VISIBLE : GONE);
        }
    }
}
