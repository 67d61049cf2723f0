package es.syvivex.wificomm;

import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;

final class MainActivity$28 implements Runnable {
    final MainActivity this$0;

    MainActivity$28(MainActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Warns only when Wi-Fi is off while a network is set. The snackbar action records the
        // request and turns Wi-Fi on.
        if ((!this.this$0.wifiManager.isWifiEnabled()) && (this.this$0.currentNetwork != null)) {
            if (this.this$0.pagerAdapter.findCurrentCoordinator() != null) {
                Snackbar.a(this.this$0.pagerAdapter.findCurrentCoordinator(), R.string.wificomm_wifiWasDisabled).a(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        MainActivity$28.this.this$0.activatedWifi = true;
                        MainActivity$28.this.this$0.enableWifiIfNeeded();
                    }
                }).a();
            } else {
                // With no anchor view on the active page, the snackbar attaches to the pager's
                // root view.
                Snackbar.a(this.this$0.viewPager.getRootView(), R.string.wificomm_wifiWasDisabled).a(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        MainActivity$28.this.this$0.activatedWifi = true;
                        MainActivity$28.this.this$0.enableWifiIfNeeded();
                    }
                }).a();
            }
        }

        // Check the Wi-Fi state again after two seconds
        new Handler().postDelayed(new Runnable() {
            // This is posted on every run, whether or not a warning was shown. new Handler() binds
            // to the calling thread's Looper, so this must run on a thread that has one.
            @Override
            public final void run() {
                MainActivity$28.this.this$0.checkWifiState();
            }
        }, 2000L);
    }
}
