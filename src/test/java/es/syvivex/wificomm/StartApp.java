/*
 * Starts the app once and idles for 1000 ms before reading the screen. It then prints the tab
 * titles, the SSID of each Wi-Fi list adapter item and the visible text of every dialog still
 * showing. Finally it draws the activity's decor view into a bitmap and saves it as a PNG.
 */
package es.syvivex.wificomm;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric, prints what the screen shows and writes a screenshot
 * to target/screenshot.png. Left out of the test run; `mvn -B test -Dtest=StartApp` picks it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.idleFor(1000);
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("Tab: " + ((TextView) tabs.getChildAt(i)).getText());
        }
        ListView list = activity.findViewById(R.id.wifiList_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is cast to WifiItem; an item of another type throws
            // ClassCastException.
            System.out.println("Wi-Fi list row: " + ((WifiItem) list.getAdapter().getItem(i)).ssid);
        }
        // Robolectric's shown-dialog log also keeps dialogs that have been dismissed, so only
        // those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if there is no target
        // directory there, FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Recurses depth first. A TextView is treated as a leaf and adds its text plus a space only
     * when VISIBLE. Other view groups are walked whatever their visibility, and their children's
     * texts are joined in child order.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
