// Stand-in for the Android design library's Snackbar: a plain bar at the bottom of the nearest FrameLayout; a tap runs the action and removes it.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Snackbar {
    private static View shown; // one bar at a time, as the real manager does
    private final View view;
    private final int text;
    private View.OnClickListener action;

    private Snackbar(View view, int text) {
        this.view = view;
        this.text = text;
    }

    // Makes a bar for that view with that string resource
    public static Snackbar make(View view, int text) {
        return new Snackbar(view, text);
    }

    // Sets the action
    public Snackbar setAction(View.OnClickListener listener) {
        action = listener;
        return this;
    }

    // Shows the bar
    public void show() {
        View parent = view;
        while (!(parent instanceof FrameLayout) && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        final TextView bar = new TextView(view.getContext());
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(0xFF323232);
        bar.setOnClickListener(v -> {
            ((ViewGroup) bar.getParent()).removeView(bar);
            if (action != null) {
                action.onClick(v);
            }
        });
        if (shown != null && shown.getParent() != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
        shown = bar;
        ((ViewGroup) parent).addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
