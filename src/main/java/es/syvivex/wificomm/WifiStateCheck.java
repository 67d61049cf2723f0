/*
 * Watches Wi-Fi for MainActivity. If Wi-Fi is off while the activity still has a current network,
 * it shows a snackbar whose action sets activatedWifi and asks the activity to enable Wi-Fi. Every
 * run, whatever the state, then schedules the activity's checkWifiState two seconds later.
 */
package es.syvivex.wificomm;

import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;

final class WifiStateCheck implements Runnable {
    final MainActivity activity;

    WifiStateCheck(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if ((!this.activity.wifiManager.isWifiEnabled()) && (this.activity.currentNetwork != null)) {
            // The snackbar is anchored on the current page's coordinator when one is found.
            // Otherwise it falls back to the pager's root view.
            if (this.activity.pagerAdapter.findCurrentCoordinator() != null) {
                Snackbar.make(this.activity.pagerAdapter.findCurrentCoordinator(), R.string.wificomm_wifiWasDisabled).setAction(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        WifiStateCheck.this.activity.activatedWifi = true;
                        WifiStateCheck.this.activity.enableWifiIfNeeded();
                    }
                }).show();
            } else {
                Snackbar.make(this.activity.viewPager.getRootView(), R.string.wificomm_wifiWasDisabled).setAction(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        WifiStateCheck.this.activity.activatedWifi = true;
                        WifiStateCheck.this.activity.enableWifiIfNeeded();
                    }
                }).show();
            }
        }

        // Check the Wi-Fi state again after two seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                WifiStateCheck.this.activity.checkWifiState();
            }
        }, 2000L);
    }
}
