// Stand-in for the Android support library's Toolbar, on the framework's Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

public class Toolbar extends android.widget.Toolbar {
    // Menu item click listener
    public interface c {
        boolean a(MenuItem item);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuItemClickListener(c listener) {
        super.setOnMenuItemClickListener(listener::a);
    }
}
