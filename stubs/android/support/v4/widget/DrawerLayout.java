// Stand-in for the Android support library's DrawerLayout: the drawer child is VISIBLE when open, GONE when closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Starts closed
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        b();
    }

    // The drawer child whose layout_gravity is at that edge
    public View a(int gravity) {
        int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if ((Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == edge) {
                return child;
            }
        }
        return null;
    }

    // Is that drawer open
    public static boolean f(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    // Opens the drawer
    public void a() {
        a(Gravity.LEFT).setVisibility(VISIBLE);
    }

    // Closes the drawer
    public void b() {
        a(Gravity.LEFT).setVisibility(GONE);
    }
}
